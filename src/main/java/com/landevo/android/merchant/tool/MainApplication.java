/*
 * Application subclass that holds app-wide state in static fields: configuration read in onCreate,
 * the session filled by login, merchant profile data and location. onCreate builds one controller
 * per API area from the base URL in resources plus a path segment, then initialises the image
 * loader, so all of these exist before any activity runs. The fields are plain static variables,
 * written and read from both the UI thread and worker threads such as the login thread.
 */
package com.landevo.android.merchant.tool;

import android.app.Application;
import android.provider.Settings;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.tool.api.metadata.Region;
import com.landevo.android.merchant.tool.api.order.ComplaintController;
import com.landevo.android.merchant.tool.api.order.OrderController;
import com.landevo.android.merchant.tool.api.payment.AccountController;
import com.landevo.android.merchant.tool.api.payment.SettlementController;
import com.landevo.android.merchant.tool.api.price.CalculatorController;
import com.landevo.android.merchant.tool.api.user.CommonController;
import com.landevo.android.merchant.tool.api.user.InfoController;
import com.landevo.android.merchant.tool.api.user.LoginController;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 全局数据和接口
 */
public class MainApplication extends Application {

    /**
     * Read from resources in onCreate; every controller URL starts with it.
     */
    public static String baseUrl;
    public static String deviceId;
    /**
     * Null until the key request started at launch returns; Login checks it before encrypting.
     */
    public static String publicKey;
    public static String accessToken;
    public static String merchantId;
    public static String merchantName;
    public static String mobile;
    public static String address;
    public static String contact;
    public static String contactNo;
    public static String cityCode;
    public static String provinceCode;
    public static String bizRegionCode;
    public static String bizRegionName;
    public static String stepType;
    // 微信支付
    public static String appid;
    public static String partnerid;
    public static String JpushRegistrationId;
    public static double latitude;
    public static double longitude;
    /**
     * The login worker thread sets this to true on success.
     */
    public static boolean wetherLogin = false;
    public static boolean autoOrderEnabled = false;
    // 0 无, 1 REGD, 2 TBAP, 3 ACTV, 4 RSTD, 5 RJCT
    public static int wetherCompleteInfo = 0;

    public static LoginController loginController;
    public static CommonController commonControllerAPI;
    public static InfoController infoController;
    public static Region regionController;
    public static OrderController orderController;
    public static ComplaintController complaintController;
    public static AccountController accountController;
    public static SettlementController settlementController;
    public static CalculatorController calculatorController;

    @Override
    public void onCreate() {
        super.onCreate();
        baseUrl = getString(R.string.base_url);
        // The ANDROID_ID setting, sent as the device id with login and with the public key
        // request.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        appid = getString(R.string.wechat_appid);
        partnerid = getString(R.string.wechat_partnerid);

        // The three user-area controllers share the /user prefix, and the two payment controllers
        // share /payment.
        loginController = new LoginController(baseUrl + "/user");
        commonControllerAPI = new CommonController(baseUrl + "/user");
        infoController = new InfoController(baseUrl + "/user");
        regionController = new Region(baseUrl + "/metadata");
        orderController = new OrderController(baseUrl + "/order");
        complaintController = new ComplaintController(baseUrl + "/complaint");
        accountController = new AccountController(baseUrl + "/payment");
        settlementController = new SettlementController(baseUrl + "/payment");
        calculatorController = new CalculatorController(baseUrl + "/price");

        // 图片加载
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
