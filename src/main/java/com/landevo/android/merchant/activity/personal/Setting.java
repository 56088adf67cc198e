/*
 * Settings screen with an auto-order switch, links to web pages and the profile screen, and
 * logout. Toggling the switch sends the new value to infoController on a background thread, and
 * the result comes back through activityHandler to handle(). There, setAutoOrderEnableText updates
 * both the label and the global MainApplication.autoOrderEnabled, and the listener checks that
 * global to tell user taps from the code resetting the box. Code 123943, also handled there,
 * deletes the stored login row, clears the session globals and finishes the screen.
 */
package com.landevo.android.merchant.activity.personal;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.activity.info.ShowWebInfo;
import com.landevo.android.merchant.data.constant.MessageWhat;
import com.landevo.android.merchant.dialog.ExitConfrimDialog;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.database.Sqlite;
import com.landevo.android.merchant.tool.handler.ActivityHandler;

import pl.droidsonroids.gif.GifImageView;

public class Setting extends AbstractActivity implements View.OnClickListener {
    View back;
    /**
     * Opens the same local SQLite helper that the logout branch of handle() writes through.
     */
    private Sqlite dbHelper = new Sqlite(this);
    View exit;
    GifImageView indicatorView;
    CheckBox autoOrderEnable;
    TextView  autoOrderEnableText;
    ActivityHandler activityHandler = new ActivityHandler(this);
    ExitConfrimDialog exitConfrimDialog;
    View accountSecurity,userInstruction,law,aboutUs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        showStatusBar();
        int statusBarHeight = getStatusBarHeight();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) head.getLayoutParams();
        linearParams.height = statusBarHeight;
        head.setLayoutParams(linearParams); //使设置好的布局参数应用到控件

        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        autoOrderEnableText = (TextView) findViewById(R.id.autoOrderEnableText);
        autoOrderEnable = (CheckBox) findViewById(R.id.autoOrderEnable);
        // The box and label start from the global value, so this call writes back the same value
        // it reads.
        autoOrderEnable.setChecked(MainApplication.autoOrderEnabled);
        setAutoOrderEnableText(MainApplication.autoOrderEnabled);
        autoOrderEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
                // A box set back after a failed change already shows the confirmed state.
                if (b == MainApplication.autoOrderEnabled) return;
                // The GIF stays visible until handle() gets a success or failure result.
                indicatorView.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // b is the state the user asked for; the global still holds the old value
                        // until handle() runs.
                        boolean response = MainApplication.infoController.changeStatueOfAutoOrder(b);
                        // The bundle carries the state the label and box should show: the previous
                        // value when the server call fails, the requested one when it succeeds.
                        if (!response) {
                            Message message = new Message();
                            message.what = MessageWhat.AUTO_ORDER_ENABLE_STATUS_CHANGE_FAILED;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("status", !b);
                            message.setData(bundle);
                            activityHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = MessageWhat.AUTO_ORDER_ENABLE_STATUS_CHANGE_SUCCEED;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("status", b);
                            message.setData(bundle);
                            activityHandler.sendMessage(message);
                        }
                    }
                }).

                        start();
            }
        });
        accountSecurity = findViewById(R.id.accountSecurity);
        accountSecurity.setOnClickListener(this);
        userInstruction = findViewById(R.id.userInstruction);
        userInstruction.setOnClickListener(this);
        law = findViewById(R.id.law);
        law.setOnClickListener(this);
        aboutUs = findViewById(R.id.aboutUs);
        aboutUs.setOnClickListener(this);

        exit = findViewById(R.id.exit);
        exit.setOnClickListener(this);

        indicatorView = (GifImageView) findViewById(R.id.indicator);

        // The dialog is given this screen's activityHandler.
        exitConfrimDialog = new ExitConfrimDialog(this, activityHandler);
    }


    /**
     * The GIF shown before opening a web page is still visible on return, so it is hidden here.
     */
    public void onResume() {
        super.onResume();
        if (indicatorView.getVisibility() == View.VISIBLE) {
            indicatorView.setVisibility(View.GONE);
        }
    }


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.exit:
                exitConfrimDialog.show();
                break;
            case R.id.law:
                // Shows the indicator while ShowWebInfo starts; onResume hides it again.
                indicatorView.setVisibility(View.VISIBLE);
                Intent intent = new Intent(this, ShowWebInfo.class);
                intent.putExtra("url", MainApplication.baseUrl + "/privacy/protocol_saler.html");
                intent.putExtra("name", "隐私政策");
                startActivity(intent);
                break;
            case R.id.userInstruction:
                indicatorView.setVisibility(View.VISIBLE);
                Intent intentUserInstruction = new Intent(this, ShowWebInfo.class);
                intentUserInstruction.putExtra("url", MainApplication.baseUrl + "/privacy/user_guide.html");
                intentUserInstruction.putExtra("name", "用户指南");
                startActivity(intentUserInstruction);
                break;
            case R.id.aboutUs:
                indicatorView.setVisibility(View.VISIBLE);
                Intent intentAboutUs = new Intent(this, ShowWebInfo.class);
                intentAboutUs.putExtra("url", MainApplication.baseUrl + "/privacy/aboutus.html");
                intentAboutUs.putExtra("name", "关于我们");
                startActivity(intentAboutUs);
                break;
            case R.id.accountSecurity:
                Intent intent1 = new Intent(this, PersonalInfo.class);
                startActivity(intent1);
                break;
            default:
                break;
        }
    }

    public void handle(Message message) {
        switch (message.what) {
            case MessageWhat.AUTO_ORDER_ENABLE_STATUS_CHANGE_FAILED:
                indicatorView.setVisibility(View.GONE);
                // The global is set back to the old value before the box is rechecked, so the
                // listener sees a match and returns early instead of sending another request.
                // Reversing these two steps would send a new change to the server.
                setAutoOrderEnable(message);
                autoOrderEnable.setChecked(message.getData().getBoolean("status"));
                Toast.makeText(Setting.this, "修改失败", Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.AUTO_ORDER_ENABLE_STATUS_CHANGE_SUCCEED:
                indicatorView.setVisibility(View.GONE);
                // On success the box already shows the new state, so only the label and the global
                // are updated.
                setAutoOrderEnable(message);
                Toast.makeText(Setting.this, "修改成功", Toast.LENGTH_SHORT).show();
                break;
            // Logout: the stored row for the current id and token is deleted, then the session
            // globals are cleared, then the screen closes.
            case 123943:
                indicatorView.setVisibility(View.VISIBLE);
                try {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    String sql = "delete from merchant where userId = ? and accessToken = ?";
                    db.execSQL(sql, new Object[]{MainApplication.merchantId, MainApplication.accessToken});
                    db.close();
                    // These globals are cleared only after the delete succeeds; if it throws, they
                    // keep their values.
                    MainApplication.merchantId = null;
                    MainApplication.accessToken = null;
                    MainApplication.wetherLogin = false;
                    MainApplication.wetherCompleteInfo = 0;
                    finish();
                } catch (Throwable e) {
                    indicatorView.setVisibility(View.GONE);
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The only place in this screen that writes MainApplication.autoOrderEnabled, so the label and
     * the global always change together.
     */
    private void setAutoOrderEnableText(boolean status){
            Log.i("yuding","status "+status);
            MainApplication.autoOrderEnabled = status;
            if (status){
                autoOrderEnableText.setText("开启自动发单(当前已开启)");
            }
            else
            { autoOrderEnableText.setText("开启自动发单(当前已关闭)"); }
    }

    /**
     * Reads the "status" flag from a result message: the old value after a failure, the new one
     * after a success.
     */
    private void setAutoOrderEnable(Message message){
        Log.i("yuding","Message: "+message.toString()+" "+message.getData().toString());
        boolean status = message.getData().getBoolean("status");
        Log.i("yuding","status=1 "+status);
        setAutoOrderEnableText(status);
    }
}
