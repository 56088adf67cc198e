/*
 * Collects or edits a merchant's registration details: shop name, contact, phone, city and
 * district, street address, ID code, four photos and agreement to a protocol. Network work runs on
 * background threads, each of which reports back by sending a numeric code through
 * activityHandler, and handle() switches on that code to update the screen. onCreate binds the
 * views, starts loading the city list and, when MainApplication.wetherCompleteInfo is neither 0
 * nor 1, also loads the stored merchant info. Choosing a city resets the district, and choosing a
 * district fetches that city's districts before its picker is shown. postData validates the form
 * and uploads everything, and the reply status is written back into
 * MainApplication.wetherCompleteInfo.
 */
package com.landevo.android.merchant.activity.registration;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.data.CityData;
import com.landevo.android.merchant.data.MerchantInfoData;
import com.landevo.android.merchant.dialog.CompleteInfoProtocolDialog;
import com.landevo.android.merchant.popupwindow.ShopImagePopupWindow;
import com.landevo.android.merchant.tool.IDCardValidate;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.handler.ActivityHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class CompleteInfo extends AbstractActivity implements View.OnClickListener {
    private EditText name;
    private EditText contactPerson;
    private EditText phone;
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    private View add1;
    private View add2;
    private View add3;
    private View add4;
    private View chooseCity;
    private View chooseDist;
    private TextView city;
    private TextView dist;
    private EditText addressDetail;
    private EditText idCode;
    private CheckBox checkboxAgree;
    private View submit;
    View readProtocol;
    private TextView headName;
    private View showExample1;
    private View showExample2;
    private View showExample3;
    private View showExample4;
    GifImageView indicatorView;
    private View back;

    /**
     * The protocol dialog is given activityHandler, and handle() answers codes 123456 and 123457
     * by ticking or unticking checkboxAgree; the popup shows the example for the showExample1
     * view.
     */
    CompleteInfoProtocolDialog completeInfoProtocolDialog;
    ShopImagePopupWindow shopImagePopupWindow;

    final int SHOP_IMAGE = 1;

    /**
     * Content URIs picked from the gallery for img1 to img4. onActivityResult sets them only after
     * the image stream opens, and postData refuses to submit until all four are set.
     */
    private Uri img1Uri = null;
    private Uri img2Uri = null;
    private Uri img3Uri = null;
    private Uri img4Uri = null;

    /* The data of merchant's information */
    MerchantInfoData merchantInfoData = null;

    /* Picker */
    private static final List<String> cityOptions1Items = new ArrayList<>();
    /**
     * Names shown in the two pickers. They are static, so every instance of this screen shares
     * them. Index i of cityOptions1Items matches index i of cityDataLinkedList, and the same holds
     * for the district lists; the select listeners depend on that.
     */
    private static final List<String> distOptions1Items = new ArrayList<>();
    OptionsPickerView cityOptions;
    OptionsPickerView distOptions;

    /**
     * Filled by getCities on a background thread, in the same order as cityOptions1Items.
     */
    LinkedList<CityData> cityDataLinkedList = new LinkedList<>();
    /**
     * Set either by the city picker or by getMerchantInfo from the stored cityCode. postData reads
     * code and parentCode from it.
     */
    CityData selectedCityData = null;

    LinkedList<CityData> distDataLinkedList = new LinkedList<>();
    /**
     * Set only by the district picker. postData takes the submitted longitude and latitude from
     * it, so it must be chosen even in edit mode.
     */
    CityData selectedDistData = null;

    /**
     * The background threads in this class never touch views themselves; they send numbered
     * messages here and handle() does the view work.
     */
    ActivityHandler activityHandler = new ActivityHandler(this);

    /* Head part */
    RelativeLayout head;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_info);

        showStatusBar();

        head = (RelativeLayout) findViewById(R.id.head_layout);
        // The head layout is resized to exactly the status bar height, which assumes its parent is
        // a LinearLayout, because the cast would fail otherwise.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        Log.i("YUDING", "" + getStatusBarHeight());
        head.setLayoutParams(params);

        headName = (TextView) findViewById(R.id.headName);

        // Values other than 0 and 1 switch the screen into edit mode: the title changes and the
        // stored info is fetched so that it can prefill the form.
        if(MainApplication.wetherCompleteInfo != 1 && MainApplication.wetherCompleteInfo != 0){
            headName.setText("修改商家信息");
            getMerchantInfo();
        }

        submit = findViewById(R.id.submit);
        submit.setOnClickListener(this);

        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        name = (EditText) findViewById(R.id.name);
        name.requestFocus();
        contactPerson = (EditText) findViewById(R.id.contactPerson);
        phone = (EditText) findViewById(R.id.phone);
        checkboxAgree = (CheckBox) findViewById(R.id.checkboxAgree);

        // This call must come before any picker is shown, because it builds both pickers and
        // starts filling the city list.
        initPicker();

        add1 = findViewById(R.id.add1);
        add2 = findViewById(R.id.add2);
        add3 = findViewById(R.id.add3);
        add4 = findViewById(R.id.add4);
        add1.setOnClickListener(this);
        add2.setOnClickListener(this);
        add3.setOnClickListener(this);
        add4.setOnClickListener(this);
        img1 = (ImageView) findViewById(R.id.img1);
        img2 = (ImageView) findViewById(R.id.img2);
        img3 = (ImageView) findViewById(R.id.img3);
        img4 = (ImageView) findViewById(R.id.img4);

        showExample1 = findViewById(R.id.showExample1);
        showExample1.setOnClickListener(this);

        shopImagePopupWindow = new ShopImagePopupWindow(this, R.layout.shop_image_popup_window);


        readProtocol = findViewById(R.id.protocol);
        readProtocol.setOnClickListener(this);
        completeInfoProtocolDialog = new CompleteInfoProtocolDialog(this, activityHandler);
        // Because the dialog is not cancelable, it can be closed only through its own controls.
        completeInfoProtocolDialog.setCancelable(false);

        indicatorView = (GifImageView) findViewById(R.id.indicator);
    }

    private void initPicker(){

        chooseCity = findViewById(R.id.chooseCity);
        chooseCity.setOnClickListener(this);
        city = (TextView) findViewById(R.id.city);
        chooseDist = findViewById(R.id.chooseDist);
        chooseDist.setOnClickListener(this);
        dist = (TextView) findViewById(R.id.dist);
        addressDetail = (EditText) findViewById(R.id.addressDetail);

        idCode = (EditText) findViewById(R.id.idCode);
        // The static list may still hold names left by an earlier instance, so it is emptied
        // before the picker is built and refilled by getCities.
        cityOptions1Items.clear();
        cityOptions = new OptionsPickerView.Builder(CompleteInfo.this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // getCities fills the list in the background, so this guard ignores a confirm made
                // while the list is still empty.
                if(cityOptions1Items.size() > 0) {
                    String s = cityOptions1Items.get(options1);
                    city.setText(s);

                    // The same index picks the CityData, which works only because getCities adds
                    // to both lists together.
                    selectedCityData = cityDataLinkedList.get(options1);

                    // A new city makes any district list and selection stale. Clearing the dist
                    // text makes postData reject the form until a district of the new city is
                    // picked.
                    distOptions1Items.clear();
                    distDataLinkedList.clear();
                    dist.setText("");
                }
            }
        }).setSubCalSize(20).setSubmitColor(Color.BLUE)
        .setCancelColor(Color.BLUE) .setTextColorCenter(Color.BLACK)
        .build();
        // The picker is handed the list while it is still empty; getCities adds the names after
        // this point.
        cityOptions.setPicker(cityOptions1Items);
        distOptions1Items.clear();

        distOptions = new OptionsPickerView.Builder(CompleteInfo.this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                if(distOptions1Items.size() > 0) {
                    String s = distOptions1Items.get(options1);
                    dist.setText(s);

                    // The same index picks the CityData from distDataLinkedList, which
                    // getDistricts fills in step with distOptions1Items.
                    selectedDistData = distDataLinkedList.get(options1);
                }
            }
        }).setSubCalSize(20).setSubmitColor(Color.BLUE)
                .setCancelColor(Color.BLUE) .setTextColorCenter(Color.BLACK)
                .build();
        distOptions.setPicker(distOptions1Items);
        // Loading starts only after both pickers exist, so the city list fills in while the user
        // works on the rest of the form.
        getCities();
    }

    /**
     * Loads the stored merchant info and its city on a background thread. Once the info arrives
     * it sends 203849 so handle() can fill the form, even if a field could not be read.
     */
    private void getMerchantInfo(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request blocks, so it runs off the main thread. A null reply sends no
                // message, and the form then stays empty.
                JSONObject res = MainApplication.infoController.getMerchantInfo(MainApplication.merchantId, MainApplication.accessToken);
                if(res != null){
                    try {
                        merchantInfoData = new MerchantInfoData();

                        // Each key is copied only when it is present, so a missing key leaves that
                        // MerchantInfoData field at its default. A JSONException stops the copying
                        // at that point, and the message is still sent.
                        if(res.has("id")){
                            merchantInfoData.id = res.getString("id");
                        }
                        if(res.has("username")){
                            merchantInfoData.username = res.getString("username");
                        }
                        if(res.has("checkStatus")){
                            merchantInfoData.checkStatus = res.getString("checkStatus");
                        }
                        if(res.has("mobile")){
                            merchantInfoData.mobile = res.getString("mobile");
                        }
                        if(res.has("provinceCode")){
                            merchantInfoData.provinceCode = res.getString("provinceCode");
                        }
                        if(res.has("cityCode")){
                            merchantInfoData.cityCode = res.getString("cityCode");
                        }
                        if(res.has("regionCode")){
                            merchantInfoData.regionCode = res.getString("regionCode");
                        }
                        if(res.has("shopName")){
                            merchantInfoData.shopName = res.getString("shopName");
                        }
                        if(res.has("contact")){
                            merchantInfoData.contact = res.getString("contact");
                        }
                        if(res.has("contactNo")){
                            merchantInfoData.contactNo = res.getString("contactNo");
                        }
                        if(res.has("address")){
                            merchantInfoData.address = res.getString("address");
                        }
                        if(res.has("logo")){
                            merchantInfoData.logo = res.getString("logo");
                        }
                        if(res.has("licensePic")){
                            merchantInfoData.licensePic = res.getString("licensePic");
                        }
                        if(res.has("hygLicensePic")){
                            merchantInfoData.hygLicensePic = res.getString("hygLicensePic");
                        }
                        if(res.has("livePic")){
                            merchantInfoData.livePic = res.getString("livePic");
                        }
                        if(res.has("longitude")){
                            merchantInfoData.longitude= res.getString("longitude");
                        }
                        if(res.has("latitude")){
                            merchantInfoData.latitude= res.getString("latitude");
                        }
                        if(res.has("readContract")){
                            merchantInfoData.readContract = res.getBoolean("readContract");
                        }
                        if(res.has("offlineContract")){
                            merchantInfoData.offlineContract = res.getBoolean("offlineContract");
                        }
                        if(res.has("idCode")){
                            merchantInfoData.idCode = res.getString("idCode");
                        }
                        if(res.has("autoOrderEnabled")){
                            merchantInfoData.autoOrderEnabled = res.getBoolean("autoOrderEnabled");
                        }

                        // The stored city code is looked up again so that the city name and a
                        // CityData can be rebuilt. Only the first entry of the reply is used.
                        JSONArray city_array = MainApplication.regionController.getCity(merchantInfoData.cityCode);
                        if(city_array != null){
                            if(city_array.length() > 0) {
                                JSONObject object = city_array.getJSONObject(0);

                                if(city_array.getJSONObject(0).has("name")){
                                    merchantInfoData.cityName = city_array.getJSONObject(0).getString("name");
                                }

                                // These fields are parsed the same way getCities parses them, so
                                // this selectedCityData matches what the city picker would have
                                // set.
                                CityData cityData = new CityData();
                                cityData.abbrev = object.getString("abbrev");
                                cityData.address = object.getString("address");
                                cityData.code = object.getString("code");
                                cityData.id = object.getString("id");
                                cityData.latitude = object.getDouble("latitude");
                                cityData.longitude = object.getDouble("longitude");
                                cityData.maintainer = object.getString("maintainer");
                                cityData.name = object.getString("name");
                                cityData.parentCode = object.getString("parentCode");
                                cityData.parentName = object.getString("parentName");
                                cityData.pinyin = object.getString("pinyin");
                                cityData.radius = object.getDouble("radius");
                                cityData.status = object.getString("status");
                                cityData.type = object.getString("type");

                                // Setting this lets an edit be submitted without choosing the city
                                // again. No district is rebuilt here, so selectedDistData stays
                                // null until one is picked.
                                selectedCityData = cityData;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // merchant info loaded
                    Message message = new Message();
                    message.what = 203849;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Reads every field on the main thread and checks, in order: that all four images were picked,
     * that no field is empty, that the agreement is ticked and a city and district are selected,
     * that the ID code is valid and that the phone is a phone number. Only then does it show the
     * indicator and upload on a new thread. Each failed check shows a toast and sends nothing.
     */
    public void postData(){
        final String _name = name.getText().toString();
        final String _contactPerson = contactPerson.getText().toString();
        final String _phone = phone.getText().toString();

        final String _city = city.getText().toString();
        final String _dist = dist.getText().toString();
        final String _addressDetail = addressDetail.getText().toString();

        final String _idCode = idCode.getText().toString();

        ContentResolver cr = this.getContentResolver();
        try {
            // The images shown in edit mode come from URLs and leave these URIs null, so an edit
            // must pick all four photos again before it can be submitted.
            if(img1Uri != null && img2Uri != null){
                if(img3Uri !=null & img4Uri != null){
                    img1.setDrawingCacheEnabled(true);
                    // Each full bitmap is loaded from its content URI. An IOException from any of
                    // the four ends up in the outer catch, which only logs it.
                    final Bitmap bitmap1 = MediaStore.Images.Media.getBitmap(cr, img1Uri);
                    img1.setDrawingCacheEnabled(false);

                    img2.setDrawingCacheEnabled(true);
                    final Bitmap bitmap2 = MediaStore.Images.Media.getBitmap(cr, img2Uri);
                    img2.setDrawingCacheEnabled(false);

                    img3.setDrawingCacheEnabled(true);
                    final Bitmap bitmap3 = MediaStore.Images.Media.getBitmap(cr, img3Uri);
                    img3.setDrawingCacheEnabled(false);

                    img4.setDrawingCacheEnabled(true);
                    final Bitmap bitmap4 = MediaStore.Images.Media.getBitmap(cr, img4Uri);
                    img4.setDrawingCacheEnabled(false);

                    // The dist text is cleared whenever a new city is chosen, so a district from
                    // an earlier city fails this check even though selectedDistData still holds
                    // it.
                    if(_name.equals("") || _contactPerson.equals("") || _phone.equals("")
                            || _city.equals("") || _dist.equals("") || _addressDetail.equals("")
                            || bitmap1 == null || bitmap2 == null || bitmap3 == null || bitmap4 == null
                            || checkboxAgree.isChecked() == false || selectedCityData == null || selectedDistData == null){
                        Toast.makeText(this, "有信息未填", Toast.LENGTH_SHORT).show();
                    }else{
                        try {
                            // The ID is validated before the phone check, so a ParseException
                            // thrown here ends the method before the phone is looked at. An empty
                            // result means the ID passed; any other text is shown as the error.
                            String idCheckInfo = IDCardValidate.IDCardValidate(_idCode);
                            if(!Tools.isPhoneNumber(_phone)){
                                Toast.makeText(this, "无效手机号", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if(idCheckInfo.equals("")) {
                                indicatorView.setVisibility(View.VISIBLE);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The arguments are positional. The images go in the order
                                        // bitmap3, bitmap2, bitmap4, bitmap1, each as Base64, and
                                        // the coordinates come from the district as strings while
                                        // both codes come from the city.
                                        String  res[] = MainApplication.infoController.setMerchantInfo(
                                                _addressDetail, _contactPerson, _phone, _name,
                                                Tools.getImageBase64(bitmap3), Tools.getImageBase64(bitmap2), Tools.getImageBase64(bitmap4), Tools.getImageBase64(bitmap1),
                                                ""+selectedDistData.longitude, ""+selectedDistData.latitude, selectedCityData.code, selectedCityData.parentCode, _idCode);

                                        // A non-null res[0] is a status code. For example, "TBAP"
                                        // sets wetherCompleteInfo to 2 and "RJCT" sets it to 5. An
                                        // unknown code leaves the value unchanged but still counts
                                        // as success and sends 403423.
                                        if(res != null && res[0] != null){
                                            switch (res[0]){
                                                case "REGD":
                                                    MainApplication.wetherCompleteInfo = 1;
                                                    break;
                                                case "TBAP":
                                                    MainApplication.wetherCompleteInfo = 2;
                                                    break;
                                                case "ACTV":
                                                    MainApplication.wetherCompleteInfo = 3;
                                                    break;
                                                case "RSTD":
                                                    MainApplication.wetherCompleteInfo = 4;
                                                    break;
                                                case "RJCT":
                                                    MainApplication.wetherCompleteInfo = 5;
                                                    break;
                                            }

                                            // update succeeded
                                            Message message = new Message();
                                            message.what = 403423;
                                            activityHandler.sendMessage(message);
                                        }else if (res != null && res[0] == null) {
                                            // update failed with a server message
                                            Message message = new Message();
                                            Bundle bundle = new Bundle();
                                            // With no status, res[1] carries the text that
                                            // handle() shows in a toast for code 403425.
                                            bundle.putString("msg", res[1]);
                                            message.setData(bundle);
                                            message.what = 403425;
                                            activityHandler.sendMessage(message);
                                        }else {
                                            // update failed
                                            Message message = new Message();
                                            message.what = 403424;
                                            activityHandler.sendMessage(message);
                                        }
                                    }
                                }).start();
                            }else{
                                Toast.makeText(this, idCheckInfo, Toast.LENGTH_SHORT).show();
                            }
                        } catch (ParseException e) {
                            // No message is sent on this path, and the indicator has not been
                            // shown yet, so the screen stays usable.
                            e.printStackTrace();
                            return;
                        }
                    }
                }else{
                    Toast.makeText(this, "请从本机选择相应照片", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(this, "请从本机选择相应照片", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses every city the region service returns, adding the name to the picker list and the
     * CityData to cityDataLinkedList. It sends no message, because the city picker is only shown
     * when the user taps it.
     */
    private void getCities(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray cities = MainApplication.regionController.getCities();
                if(cities != null){
                    for(int i=0; i<cities.length(); i++){
                        try {
                            JSONObject object = cities.getJSONObject(i);

                            CityData cityData = new CityData();
                            cityData.abbrev = object.getString("abbrev");
                            cityData.address = object.getString("address");
                            cityData.code = object.getString("code");
                            cityData.id = object.getString("id");
                            cityData.latitude = object.getDouble("latitude");
                            cityData.longitude = object.getDouble("longitude");
                            cityData.maintainer = object.getString("maintainer");
                            cityData.name = object.getString("name");
                            cityData.parentCode = object.getString("parentCode");
                            cityData.parentName = object.getString("parentName");
                            cityData.pinyin = object.getString("pinyin");
                            cityData.radius = object.getDouble("radius");
                            cityData.status = object.getString("status");
                            cityData.type = object.getString("type");

                            // Both adds run after every getString and getDouble has succeeded, so
                            // an entry that fails to parse is skipped from both lists and their
                            // indexes stay aligned.
                            cityOptions1Items.add(object.getString("name"));
                            cityDataLinkedList.add(cityData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
    /**
     * Called from onClick after both district lists are cleared. When the reply is non-null, the
     * lists are filled and 123458 is sent, so the picker opens only once its names are in place. A
     * null reply sends nothing, so the picker never opens.
     */
    private void getDistricts(final String cityCode){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray districts = MainApplication.regionController.getDistricts(cityCode);
                if(districts != null){
                    for(int i=0; i<districts.length(); i++){
                        try {
                            JSONObject object = districts.getJSONObject(i);

                            CityData cityData = new CityData();
                            cityData.abbrev = object.getString("abbrev");
                            cityData.address = object.getString("address");
                            cityData.code = object.getString("code");
                            cityData.id = object.getString("id");
                            cityData.latitude = object.getDouble("latitude");
                            cityData.longitude = object.getDouble("longitude");
                            cityData.maintainer = object.getString("maintainer");
                            cityData.name = object.getString("name");
                            cityData.parentCode = object.getString("parentCode");
                            cityData.parentName = object.getString("parentName");
                            cityData.pinyin = object.getString("pinyin");

                            // A JSON null comes back from getString as the text "null", and
                            // getDouble would throw on it. That would drop the whole district, so
                            // radius simply keeps its default in that case.
                            if(!object.getString("radius").equals("null")){
                                cityData.radius = object.getDouble("radius");
                            }

                            cityData.status = object.getString("status");
                            cityData.type = object.getString("type");

                            distOptions1Items.add(object.getString("name"));
                            distDataLinkedList.add(cityData);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // districts loaded, show the picker
                    Message message = new Message();
                    message.what = 123458;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        // Each add view asks for a gallery image with its own request code, 1 to 4, and
        // onActivityResult uses that code to route the result to img1 to img4.
        switch(view.getId()){
            case R.id.chooseCity:
                Tools.hideKeyboard(CompleteInfo.this);
                cityOptions.show();
                break;
            case R.id.chooseDist:
                Tools.hideKeyboard(CompleteInfo.this);
                // The districts depend on the selected city's code, so the user must choose a city
                // first. Each tap fetches the list again from scratch.
                if(selectedCityData != null){
                    distOptions1Items.clear();
                    distDataLinkedList.clear();
                    getDistricts(selectedCityData.code);
                }else{
                    Toast.makeText(this, "请先选择所在城市", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.submit:
                postData();
                break;
            case R.id.protocol:
                // The indicator stays visible until the dialog's answer comes back to handle() as
                // 123456 or 123457.
                indicatorView.setVisibility(View.VISIBLE);
                completeInfoProtocolDialog.show();
                break;
            case R.id.add1:
                Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent1, 1);
                break;
            case R.id.add2:
                Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent2, 2);
                break;
            case R.id.add3:
                Intent intent3 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent3, 3);
                break;
            case R.id.add4:
                Intent intent4 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent4, 4);
                break;
            case R.id.showExample1:
                shopImagePopupWindow.show(view);
                break;
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what){
            // 123456 and 123457 are the two protocol answers: the first ticks the agree box and
            // the second unticks it.
            case 123456:
                indicatorView.setVisibility(View.GONE);
                checkboxAgree.setChecked(true);
                break;
            case 123457:
                indicatorView.setVisibility(View.GONE);
                checkboxAgree.setChecked(false);
                break;
            // 403423 means the upload succeeded. The screen moves to RegConfirm and finishes, so
            // back navigation does not return to the form.
            case 403423:
                indicatorView.setVisibility(View.GONE);
                Intent intent = new Intent(CompleteInfo.this, RegConfirm.class);
                startActivity(intent);
                finish();
                break;
            case 403425:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(CompleteInfo.this, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
                break;
            case 403424:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(CompleteInfo.this, "信息更新失败", Toast.LENGTH_SHORT).show();
                break;
            // getDistricts sends 123458 only after both district lists are filled, so the picker
            // shows the new names.
            case 123458:
                distOptions.show();
                break;
            case 203849:
                // This prefills the edit form from the stored info. The district text is not set,
                // so the user still has to pick a district.
                name.setText(merchantInfoData.shopName);
                contactPerson.setText(merchantInfoData.contact);
                phone.setText(merchantInfoData.contactNo);
                addressDetail.setText(merchantInfoData.address);
                checkboxAgree.setChecked(merchantInfoData.readContract);
                idCode.setText(merchantInfoData.idCode);
                city.setText(merchantInfoData.cityName);

                // The stored images are shown from their URLs in the order logo, licensePic,
                // hygLicensePic, livePic, matching img1 to img4.
                ImageLoader.getInstance().displayImage(merchantInfoData.logo, img1);
                ImageLoader.getInstance().displayImage(merchantInfoData.licensePic, img2);
                ImageLoader.getInstance().displayImage(merchantInfoData.hygLicensePic, img3);
                ImageLoader.getInstance().displayImage(merchantInfoData.livePic, img4);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored, so an earlier URI for that slot is kept.
        if (resultCode == RESULT_OK)
        {
            Uri uri = data.getData();
            String img_path = uri.getPath();
            ContentResolver cr = this.getContentResolver();

            try {
                // The stream is opened and decoded only to prove the image is readable. The
                // decoded bitmap is thrown away, and if the open fails the URI is not stored.
                InputStream in = cr.openInputStream(uri);
                BitmapFactory.decodeStream(in);
                in.close();
                switch(requestCode){
                    case 1:
                        ImageLoader.getInstance().displayImage("content://media"+img_path, img1);
                        img1Uri = uri;
                        break;
                    case 2:
                        ImageLoader.getInstance().displayImage("content://media"+img_path, img2);
                        img2Uri = uri;
                        break;
                    case 3:
                        ImageLoader.getInstance().displayImage("content://media"+img_path, img3);
                        img3Uri = uri;
                        break;
                    case 4:
                        ImageLoader.getInstance().displayImage("content://media"+img_path, img4);
                        img4Uri = uri;
                        break;
                }
            } catch (IOException e) {
                // A failed open leaves both the slot's image and its URI unchanged, so postData
                // still treats that photo as missing.
                Log.e("Exception", e.getMessage(),e);
            }
        }
    }
}
