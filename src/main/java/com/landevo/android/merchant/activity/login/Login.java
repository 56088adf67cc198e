/*
 * Password login screen. A text watcher enables the login button only for a valid phone number and
 * a non-empty password. A click then hashes and RSA-encrypts the password on a worker thread and
 * calls the login API. The thread reports success or failure to activityHandler as a message code,
 * and handle then stores the token and merchant id in the local merchant table and opens Delivery
 * in a fresh task, or shows a toast. Logging in needs the public key fetched at launch; without it
 * a click only shows a network hint.
 */
package com.landevo.android.merchant.activity.login;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.activity.registration.Register;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.database.Sqlite;
import com.landevo.android.merchant.tool.handler.ActivityHandler;

import pl.droidsonroids.gif.GifImageView;

/**
 * 密码登录页面
 */
public class Login extends AbstractActivity implements View.OnClickListener {
    GifImageView indicatorView;
    private EditText inputPhone;
    private EditText inputPwd;
    private TextView login;
    /**
     * Kept in step with the button style by the text watcher; clicks on login are ignored while it
     * is false.
     */
    private boolean clickable = false;
    /**
     * Routes the messages sent from the login thread to this activity's handle method.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        // Sizes the head spacer to the status bar so content is not drawn under the translucent
        // bar.
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        initUI();

        // Assigned after initUI; login() uses it and can only run from a click, after onCreate has
        // finished.
        indicatorView = (GifImageView) findViewById(R.id.indicator);
    }

    //UI界面初始化
    public void initUI() {
        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        View loginWithSms = findViewById(R.id.login_with_sms);
        loginWithSms.setOnClickListener(this);
        View newuser_reg = findViewById(R.id.newuser_reg);
        newuser_reg.setOnClickListener(this);
        login = (TextView) findViewById(R.id.login);
        login.setOnClickListener(this);
        login.setTextColor(Color.WHITE);

        // One watcher is attached to both fields, so editing either one rechecks both.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // The button is active only with a valid number and a non-empty password.
                if (Tools.isPhoneNumber(inputPhone.getText().toString()) && !inputPwd.getText().toString().equals("")) {
                    login.setTextColor(Color.parseColor("#333333"));
                    login.setBackgroundResource(R.drawable.input_background_has_input);
                    clickable = true;
                } else {
                    login.setBackgroundResource(R.drawable.color_rect_background);
                    login.setTextColor(Color.WHITE);
                    clickable = false;
                }
            }
        };
        inputPhone = (EditText) findViewById(R.id.inputPhone);
        inputPhone.addTextChangedListener(watcher);
        inputPwd = (EditText) findViewById(R.id.inputPwd);
        inputPwd.addTextChangedListener(watcher);
    }

    private void login() {
        indicatorView.setVisibility(View.VISIBLE);
        // The field text is read here on the UI thread before the worker starts, so the thread
        // works on a fixed copy.
        final String phoneNumber = inputPhone.getText().toString();
        final String password = inputPwd.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The password is sent the way Register stores it: the md5 hex, RSA-encrypted.
                String pwd = Tools.encryptDataByPublicKey(Tools.md5(password).getBytes(), Tools.getPubKey(MainApplication.publicKey));
                // A successful result holds the access token at index 0 and the merchant id at
                // index 1; null means the login failed.
                String[] result = MainApplication.loginController.login(phoneNumber, pwd, "PASSWORD", MainApplication.deviceId, "MERCHANT");
                if (result != null) {
                    // These statics are written on the worker thread before the message is sent;
                    // handle reads them when it stores the session.
                    MainApplication.wetherLogin = true;
                    MainApplication.accessToken = result[0];
                    MainApplication.merchantId = result[1];
                    Message message = new Message();
                    // login succeeded
                    message.what = 493459;
                    activityHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    // login failed
                    message.what = 493460;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.login:
                if (clickable) {
                    // publicKey is filled asynchronously at launch and stays null until that
                    // request returns a key.
                    if (MainApplication.publicKey != null) {
                        login();
                    } else {
                        Toast.makeText(Login.this, "网络问题，请关闭重试", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.login_with_sms:
                Intent intent = new Intent(getApplicationContext(), LoginPhone.class);
                startActivity(intent);
                // Switching to SMS login or to registration finishes this screen, so back does not
                // return here.
                finish();
                break;
            case R.id.newuser_reg:
                Intent intent2 = new Intent(getApplicationContext(), Register.class);
                startActivity(intent2);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            case 493459:
                Sqlite dbHelper = new Sqlite(getApplicationContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String sql = "insert into merchant(userId,accessToken) values(?,?)";
                // Adds one row per successful login with the merchant id and token, passed as
                // bound arguments.
                db.execSQL(sql, new Object[]{MainApplication.merchantId, MainApplication.accessToken});
                db.close();
                indicatorView.setVisibility(View.GONE);
                Intent intent = new Intent(this, Delivery.class);
                // Clearing the task removes this screen and any earlier ones, so Delivery becomes
                // the root of a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            case 493460:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(this, "登录失败，请检查手机号和密码", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}
