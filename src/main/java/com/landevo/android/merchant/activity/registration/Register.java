/*
 * Runs a merchant sign-up through panels shown one at a time: phone number plus image captcha, a
 * six-box SMS code, a password, and finally a success panel that opens Login. Each network call
 * runs on a new background thread. The thread posts a numbered Message through activityHandler,
 * and handle switches panels, shows toasts and hides the loading GIF. The steps share fields
 * written by those threads (captcha hash, phoneNumber, userId), so they must run in order:
 * getCaptcha, getSms, register, then setPassword. A 60-second countdown thread decides when the
 * resend link appears.
 */
package com.landevo.android.merchant.activity.registration;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.activity.login.Login;
import com.landevo.android.merchant.activity.login.LoginPhone;
import com.landevo.android.merchant.dialog.RegProtocol;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.handler.ActivityHandler;

import pl.droidsonroids.gif.GifImageView;

/**
 * 注册页面
 */
public class Register extends AbstractActivity implements View.OnClickListener {

    private View back;

    /**
     * Toggles masking of pwd2 only; pwd1 keeps whatever transformation the layout gives it.
     */
    private ImageView eye;
    private EditText pwd1;
    private EditText pwd2;
    private EditText inputPhone;
    private EditText inputImageCode;
    /**
     * Six one-character boxes whose texts are joined in order, code1 first, to form the SMS code
     * in register().
     */
    private EditText code1;
    private EditText code2;
    private EditText code3;
    private EditText code4;
    private EditText code5;
    private EditText code6;
    private TextView confirm;
    private TextView confirmPWD;
    /**
     * Step panels: getCode (phone and captcha), setPWD, succeed and inputCode (SMS boxes). handle
     * makes one of them visible and hides the others.
     */
    View getCode;
    View setPWD;
    View succeed;
    View inputCode;
    View confirmSucceed;
    TextView resendSms;
    private ImageView imageCode;

    /**
     * Agreement dialog shown at start. It receives activityHandler, and handle finishes the
     * activity on message 1234.
     */
    RegProtocol regProtocol;
    TextView timer;
    TextView sendHint;
    GifImageView indicatorView;

    /**
     * Recomputed by the inputPhone and inputImageCode watchers; when false, a confirm click does
     * nothing.
     */
    private boolean confirmClickable = false;
    /**
     * True only while pwd1 and pwd2 are equal and non-empty; kept by both password watchers.
     */
    private boolean setPWDClickable = false;
    /**
     * Set from inputPhone inside getSms, so register and setPassword use the number the SMS was
     * sent to, even if the field is edited later.
     */
    private String phoneNumber = null;
    /**
     * Result of the register call. It is later passed to setPassword, so the password step depends
     * on a completed register step.
     */
    private String userId = null;
    /**
     * First element of the captcha response. It is compared for equality with Tools.md5 of the
     * lowercased captcha entry.
     */
    private String oriImageCode;
    /**
     * Lowercased captcha text from the last confirm click; getSms encrypts it and sends it with
     * the SMS request.
     */
    private String inputedImageCode;

    /**
     * False means pwd2 is masked.
     */
    boolean eyeWetherOpen = false;
    /**
     * Built only in handle's 33456 case, after an SMS is sent; the code-box listeners call it.
     */
    private LoginPhone.CodeInputHelper codeInputHelper;

    /**
     * Seconds left before resending is allowed. The countdown thread decrements it and handle's
     * 340933 case displays it.
     */
    int intTimer = 60;
    /**
     * Worker threads send their result codes here; the codes are the ones handle switches on.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);


    /**
     * 初始化界面并获取图形验证码
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        showStatusBar();
        // Makes the header as tall as the status bar. The cast needs a LinearLayout parent,
        // otherwise ClassCastException is thrown.
        RelativeLayout relativeLayout= (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams layoutParams= ( LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
        layoutParams.height = getStatusBarHeight();
        relativeLayout.setLayoutParams(layoutParams);
         // initUI must run before the captcha result arrives, because handle's 12456 case draws
         // into imageCode, which initUI assigns.
         initUI();
        // Requests the captcha at once; the image comes back as message 12456.
        getCaptcha();
        //加载指示
        indicatorView = (GifImageView) findViewById(R.id.indicator);

    }

    /**
     * UI初始化
     */
    public void initUI(){
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        eye = (ImageView) findViewById(R.id.eye);
        eye.setOnClickListener(this);
        timer = (TextView) findViewById(R.id.timer);
        sendHint = (TextView) findViewById(R.id.sendHint);
        resendSms = (TextView) findViewById(R.id.resendSms);
        resendSms.setOnClickListener(this);

        imageCode = (ImageView) findViewById(R.id.imageCode);
        imageCode.setOnClickListener(this);
        inputImageCode = (EditText) findViewById(R.id.inputImageCode);
        // Uses the same rule as the inputPhone watcher, so editing either field re-evaluates both
        // conditions.
        inputImageCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enabling needs a phone that Tools.isPhoneNumber accepts and any non-empty
                // captcha text. inputPhone and confirm are assigned later in initUI, so this only
                // works because watchers fire on user edits after initUI returns.
                if (Tools.isPhoneNumber(inputPhone.getText().toString()) && !inputImageCode.getText().toString().equals("")){
                    // Enabled look is dark grey text (ARGB 0xFF333333) on the has-input
                    // background; disabled is white text on the colour background.
                    confirm.setTextColor(0xFF333333);
                    confirm.setBackgroundResource(R.drawable.input_background_has_input);
                    confirmClickable = true;
                }else {
                    confirm.setBackgroundResource(R.drawable.color_rect_background);
                    confirm.setTextColor(0xFFFFFFFF);
                    confirmClickable = false;
                }
            }
        });
        inputCode = findViewById(R.id.inputCode);
        code1 = (EditText) findViewById(R.id.code1);
        code1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text is skipped, so clearing a box through setText("") is never counted as
                // input.
                String str = code1.getText().toString();
                if(!str.equals("")){
                    codeInputHelper.input();

                }
            }
        });
        code2 = (EditText) findViewById(R.id.code2);
        // On release of the delete key this clears code2 and the box before it, then calls
        // codeInputHelper.delete(). Returning false leaves the key event unconsumed, so normal
        // EditText handling still runs.
        code2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(i == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_UP){
                    if(!code2.getText().toString().equals(""))
                        code2.setText("");
                    // The previous box is cleared whether or not code2 had text, so one delete on
                    // box 2 can erase two digits.
                    code1.setText("");
                    codeInputHelper.delete();
                }
                return false;
            }
        });
        code2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String str = code2.getText().toString();
                if(!str.equals("")){
                    codeInputHelper.input();
                }
            }
        });
        code3 = (EditText) findViewById(R.id.code3);
        // Same delete rule as code2: clears code3 and code2.
        code3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(i == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_UP){
                    if(!code3.getText().toString().equals(""))
                        code3.setText("");
                    code2.setText("");
                    codeInputHelper.delete();
                }
                return false;
            }
        });
        code3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = code3.getText().toString();
                if(!str.equals("")){
                    codeInputHelper.input();
                }
            }
        });
        code4 = (EditText) findViewById(R.id.code4);
        // Same delete rule: clears code4 and code3.
        code4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(i == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_UP){
                    if(!code4.getText().toString().equals(""))
                        code4.setText("");
                    code3.setText("");
                    codeInputHelper.delete();
                }
                return false;
            }
        });
        code4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = code4.getText().toString();
                if(!str.equals("")){
                    codeInputHelper.input();

                }
            }
        });
        code5 = (EditText) findViewById(R.id.code5);
        // Same delete rule: clears code5 and code4.
        code5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(i == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_UP){
                    if(!code5.getText().toString().equals(""))
                        code5.setText("");
                    code4.setText("");
                    codeInputHelper.delete();
                }
                return false;
            }
        });
        code5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = code5.getText().toString();
                if(!str.equals("")){
                    codeInputHelper.input();

                }
            }
        });
        code6 = (EditText) findViewById(R.id.code6);
        code6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Unlike boxes 2 to 5, a delete on a filled code6 clears only code6 and does not
                // call delete(). Only when code6 is already empty are code5 cleared and delete()
                // called.
                if(i == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_UP){
                    if(!code6.getText().toString().equals(""))
                        code6.setText("");
                    else {
                        code5.setText("");
                        codeInputHelper.delete();
                    }
                }
                return false;
            }
        });
        code6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filling the sixth box submits the code at once, with no button. register() runs
                // only if MainApplication.publicKey has been obtained; otherwise a network-problem
                // toast is shown.
                String str = code6.getText().toString();
                if(!str.equals("")){
                    if(MainApplication.publicKey != null){
                        register();
                    }else {
                        Toast.makeText(Register.this,"网络问题，请关闭重试",Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        // The agreement dialog is created here and made non-cancelable, so back presses and
        // outside taps cannot dismiss it.
        regProtocol = new RegProtocol(Register.this,"提交评论",activityHandler);
        regProtocol.setCancelable(false);
        regProtocol.show();

        confirm = (TextView) findViewById(R.id.confirm);
        confirmPWD = (TextView) findViewById(R.id.confirmPWD);
        confirmPWD.setTextColor(0xFFFFFFFF);
        getCode = findViewById(R.id.getCode);
        setPWD = findViewById(R.id.setPWD);
        succeed = findViewById(R.id.succeed);
        confirmSucceed = findViewById(R.id.confirmSucceed);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry is read and lowercased before the clickable check, so inputedImageCode
                // is updated even by clicks that do nothing. For example, "AbC4" is hashed as
                // md5("abc4"), which makes the captcha check case-insensitive.
                inputedImageCode = inputImageCode.getText().toString();
                inputedImageCode = inputedImageCode.toLowerCase();
                String enCode =  Tools.md5(inputedImageCode);
                if(confirmClickable){
                    // A matching hash starts getSms; a mismatch shows a wrong-code toast and makes
                    // no network call.
                    if(enCode.equals(oriImageCode))
                        getSms();
                    else {
                        Toast.makeText(Register.this,"验证码错误！",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        confirmPWD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires matching passwords and a loaded public key.
                if(setPWDClickable && MainApplication.publicKey != null){
                    indicatorView.setVisibility(View.VISIBLE);
                    // Encrypts the md5 hex of pwd1 with the server public key; pwd2 is known to
                    // match because setPWDClickable requires it.
                    final String passward = Tools.encryptDataByPublicKey(Tools.md5(pwd1.getText().toString()).getBytes(),Tools.getPubKey(MainApplication.publicKey));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses phoneNumber and userId from the earlier steps. A non-null
                            // result posts 444234 (success panel), null posts 444235 (failure
                            // toast).
                            String _userId = MainApplication.loginController.setPassword(phoneNumber,passward,userId, MainApplication.deviceId);
                            if(_userId != null){
                                Message msg = new Message();
                                msg.what = 444234;
                                activityHandler.sendMessage(msg);
                            }else {
                                Message msg = new Message();
                                msg.what = 444235;
                                activityHandler.sendMessage(msg);
                            }
                        }
                    }).start();
                }else {
                    // Shown when either condition fails, including passwords that are empty or do
                    // not match.
                    Toast.makeText(Register.this,"网络问题，请关闭重试",Toast.LENGTH_SHORT).show();
                }
            }
        });
        confirmSucceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens Login and finishes this activity, so Back does not return to the finished
                // registration.
                Intent intent = new Intent(Register.this, Login.class);
                startActivity(intent);
                finish();
            }
        });
        pwd1 = (EditText) findViewById(R.id.pwd1);
        pwd1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enables the button only when both fields are equal and non-empty. pwd2 is
                // assigned after this watcher is attached, which works because the watcher only
                // fires on user edits.
                if(pwd1.getText().toString().equals(pwd2.getText().toString()) && !pwd1.getText().toString().equals("")){
                    confirmPWD.setTextColor(0xFF333333);
                    confirmPWD.setBackgroundResource(R.drawable.input_background_has_input);
                    setPWDClickable = true;
                }else {
                    confirmPWD.setTextColor(0xFFFFFFFF);
                    confirmPWD.setBackgroundResource(R.drawable.color_rect_background);
                    setPWDClickable = false;
                }
            }
        });
        pwd2 = (EditText) findViewById(R.id.pwd2);
        pwd2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Identical to the pwd1 watcher, so editing either field re-checks the pair.
                if(pwd1.getText().toString().equals(pwd2.getText().toString()) && !pwd1.getText().toString().equals("")){
                    confirmPWD.setTextColor(0xFF333333);
                    confirmPWD.setBackgroundResource(R.drawable.input_background_has_input);
                    setPWDClickable = true;
                }else {
                    confirmPWD.setTextColor(0xFFFFFFFF);
                    confirmPWD.setBackgroundResource(R.drawable.color_rect_background);
                    setPWDClickable = false;
                }
            }
        });
        inputPhone = (EditText) findViewById(R.id.inputPhone);
        inputPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Same rule as the captcha watcher, so the button state reflects both fields
                // whichever one changed.
                if (Tools.isPhoneNumber(inputPhone.getText().toString()) && !inputImageCode.getText().toString().equals("")){
                    confirm.setTextColor(0xFF333333);
                    confirm.setBackgroundResource(R.drawable.input_background_has_input);
                    confirmClickable = true;
                }else {
                    confirm.setBackgroundResource(R.drawable.color_rect_background);
                    confirm.setTextColor(0xFFFFFFFF);
                    confirmClickable = false;
                }
            }
        });
    }
    /**
     * 注册信息
     */
    private void register(){
        // The loading GIF stays visible until handle receives one of the 58304 to 58307 results.
        indicatorView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For example, boxes holding 1,2,3,4,5,6 give "123456".
                String sms = code1.getText().toString() + code2.getText().toString() + code3.getText().toString() + code4.getText().toString() + code5.getText().toString() + code6.getText().toString();
                // The code is encrypted with the public key; the caller checked that publicKey is
                // non-null before starting register().
                sms = Tools.encryptDataByPublicKey(sms.getBytes(),Tools.getPubKey(MainApplication.publicKey));
                // The return value is stored in the shared userId field that setPassword later
                // reads.
                userId = MainApplication.loginController.register(phoneNumber,true,sms,"MERCHANT", MainApplication.deviceId);
                if(userId != null){
                    // "8009" posts 58305 (phone-already-registered toast) and "8019" posts 58306
                    // (wrong-code toast). Any other non-null value counts as a user id and posts
                    // 58304, which moves to the password panel.
                    if(userId.equals("8009")){
                        Message msg = new Message();
                        msg.what = 58305;
                        activityHandler.sendMessage(msg);
                    }else if(userId.equals("8019")) {
                        Message msg = new Message();
                        msg.what = 58306;
                        activityHandler.sendMessage(msg);
                    }else {
                        Message msg = new Message();
                        msg.what = 58304;
                        activityHandler.sendMessage(msg);
                    }

                }else {
                    // A null result posts 58307, a generic registration-failure toast.
                    Message msg = new Message();
                    msg.what = 58307;
                    activityHandler.sendMessage(msg);
                }
            }
        }).start();
    }
    /**
     * 获取短信验证码
     */
    private void getSms(){
        // The GIF is hidden again by handle's 33456, 33457 or 33458 case.
        indicatorView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                phoneNumber = inputPhone.getText().toString();
                // When checkMobile returns false, 33458 posts the phone-already-registered toast
                // and no SMS is requested.
                boolean check = MainApplication.loginController.checkMobile(phoneNumber);
                if(!check){
                    Message message = new Message();
                    message.what = 33458;
                    activityHandler.sendMessage(message);
                }else {
                    // Fetches the public key before encrypting. If it is still null afterwards,
                    // 33457 is posted, the same code as a failed send.
                    Tools.getPublicKey();
                    if(MainApplication.publicKey != null){
                        // Sends the captcha text the user typed, lowercased and encrypted, with
                        // the SMS request.
                        String encryptedImageCode = Tools.encryptDataByPublicKey(inputedImageCode.getBytes(),Tools.getPubKey(MainApplication.publicKey));
                        phoneNumber = inputPhone.getText().toString();

                        // True posts 33456, which opens the code panel and starts the countdown;
                        // false posts 33457.
                        boolean wetherSend = MainApplication.commonControllerAPI.getSmsCode(phoneNumber,encryptedImageCode, MainApplication.deviceId);
                        if(wetherSend){
                            Message message = new Message();
                            message.what = 33456;
                            activityHandler.sendMessage(message);
                        }else {
                            Message message = new Message();
                            message.what = 33457;
                            activityHandler.sendMessage(message);
                        }
                    }else {
                        Message message = new Message();
                        message.what = 33457;
                        activityHandler.sendMessage(message);
                    }
                }

            }
        }).start();

    }
    /**
     * 获取验证码图片
     */
    private void getCaptcha(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Expects a two-element array: [0] is the hash that confirm compares against, and
                // [1] is the image string. A null result sends nothing, so the old image and hash
                // stay.
                String[] captcha = MainApplication.commonControllerAPI.getCaptcha(MainApplication.deviceId);
                if(captcha != null){
                    oriImageCode = captcha[0];
                    Message msg = new Message();
                    msg.what = 12456;
                    Bundle bundle = new Bundle();
                    // The image string travels in the message Bundle under "image"; handle decodes
                    // it with Tools.stringtoBitmap.
                    bundle.putString("image",captcha[1]);
                    msg.setData(bundle);
                    activityHandler.sendMessage(msg);
                }
            }
        }).start();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // Back from any panel leaves the activity rather than returning to the previous
                // panel.
                super.onBackPressed();
                break;
            case R.id.eye:
                if(eyeWetherOpen){
                    eye.setImageResource(R.mipmap.close_eye);
                    eyeWetherOpen = false;
                    // Closing the eye masks pwd2. HideReturnsTransformationMethod in the other
                    // branch shows it as plain text.
                    pwd2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else {
                    eye.setImageResource(R.mipmap.open_eye);
                    eyeWetherOpen = true;
                    pwd2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            case R.id.imageCode:
                // A tap on the image fetches a new captcha, replacing both the picture and
                // oriImageCode.
                getCaptcha();
                break;
            case R.id.resendSms:
                indicatorView.setVisibility(View.VISIBLE);
                // Clears all six boxes and focuses the first. getSms then reuses the current phone
                // field and the last confirmed captcha text.
                code1.setText("");
                code2.setText("");
                code3.setText("");
                code4.setText("");
                code5.setText("");
                code6.setText("");
                codeInputHelper.setFocus(0);
                getSms();
                break;
        }
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what){
            case 1234:
                // Message 1234 finishes the activity.
                finish();
                break;
            case 12456:
                String image = msg.getData().getString("image");
                Bitmap bitmap = Tools.stringtoBitmap(image);
                imageCode.setImageBitmap(bitmap);
                break;
            case 33456:
                indicatorView.setVisibility(View.GONE);
                // A new helper is built over the six boxes each time an SMS is sent.
                codeInputHelper = new LoginPhone.CodeInputHelper(code1,code2,code3,code4,code5,code6);
                sendHint.setText("已发送至" + phoneNumber);
                timer.setVisibility(View.VISIBLE);
                resendSms.setVisibility(View.GONE);
                // Resets to 60, then a thread sleeps one second per tick, decrements and posts
                // 340933. It stops at zero or when the activity is finishing, then posts 340934.
                // From 60 this gives 60 ticks, showing "59s" down to "0s".
                intTimer = 60;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (intTimer > 0 && !isFinishing()){
                                Thread.sleep(1000);
                                intTimer--;
                                Message message = new Message();
                                message.what = 340933;
                                activityHandler.sendMessage(message);
                            }
                            Message message = new Message();
                            message.what = 340934;
                            activityHandler.sendMessage(message);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
                // Shows only the SMS code panel.
                inputCode.setVisibility(View.VISIBLE);
                getCode.setVisibility(View.GONE);
                setPWD.setVisibility(View.GONE);
                succeed.setVisibility(View.GONE);
                break;
            case 33457:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(Register.this,"发送失败，请重试",Toast.LENGTH_SHORT).show();
                break;
            case 33458:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(Register.this,"手机号已注册",Toast.LENGTH_SHORT).show();
                break;
            case 58304:
                indicatorView.setVisibility(View.GONE);
                // Calls the helper once more before switching to the password panel.
                codeInputHelper.input();
                inputCode.setVisibility(View.GONE);
                getCode.setVisibility(View.GONE);
                setPWD.setVisibility(View.VISIBLE);
                succeed.setVisibility(View.GONE);
                break;
            case 58305:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(Register.this,"手机号已注册！",Toast.LENGTH_SHORT).show();
                break;
            case 58306:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(Register.this,"验证码错误！",Toast.LENGTH_SHORT).show();
                break;
            case 58307:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(Register.this,"注册失败，请重试",Toast.LENGTH_SHORT).show();
                break;
            case 444234:
                indicatorView.setVisibility(View.GONE);
                succeed.setVisibility(View.VISIBLE);
                getCode.setVisibility(View.GONE);
                setPWD.setVisibility(View.GONE);
                inputCode.setVisibility(View.GONE);
                break;
            case 444235:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(Register.this,"密码设置失败",Toast.LENGTH_SHORT).show();
                break;
            case 340933:
                // For example, intTimer 42 displays "42s".
                timer.setText(intTimer + "s");
                break;
            case 340934:
                // Hides the timer, resets its text to "60s" for the next send, and shows the
                // resend link.
                timer.setVisibility(View.GONE);
                timer.setText("60s");
                resendSms.setVisibility(View.VISIBLE);
                break;
        }
    }
}
