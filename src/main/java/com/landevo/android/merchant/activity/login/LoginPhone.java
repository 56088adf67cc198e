/*
 * Runs a two-step SMS login for merchant accounts. The user enters a phone number and requests a
 * code, then types a six-digit code into six single-character boxes. Network calls run on
 * background threads that post integer message codes to activityHandler, and handle() reacts to
 * each one: it switches panels, runs the 60-second resend countdown, shows toasts, or saves the
 * token and opens Delivery. CodeInputHelper is created only after a code has been sent; the key
 * and text listeners call it to move focus between the boxes, and text in the sixth box starts
 * login.
 */
package com.landevo.android.merchant.activity.login;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
 * Registers itself as the click listener for its own views; onClick dispatches on the view id.
 */
public class LoginPhone extends AbstractActivity implements View.OnClickListener {
    private TextView timer;
    private TextView resendSms;
    GifImageView indicatorView;
    private EditText inputPhone;
    private EditText code1;
    private EditText code2;
    private EditText code3;
    private EditText code4;
    private EditText code5;
    private EditText code6;
    private View inputCode;
    private View inputPhoneNumber;
    private TextView sendHint;
    private TextView login;
    /**
     * Stays null until handle() receives the code-sent message. The text and key listeners on the
     * code boxes call it, so they depend on that message having arrived first.
     */
    private CodeInputHelper codeInputHelper;
    /**
     * True only while inputPhone holds text that Tools.isPhoneNumber accepts; the login button
     * ignores taps while it is false.
     */
    private boolean clickable = false;
    private String userId = null;
    /**
     * Set in getSms() from inputPhone and reused by login(), so the SMS code is checked against
     * the number the code was requested for.
     */
    private String phoneNumber = null;
    /**
     * Seconds left before resend is offered. The countdown thread decrements it, the tick message
     * displays it, and each successful send resets it to 60.
     */
    int intTimer = 60;
    private ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_phone);
        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        // The cast assumes the header's parent is a LinearLayout; any other parent would throw a
        // ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        // The header block is sized to exactly the status bar's height.
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        initUI();


        // Assigned after initUI(), which is fine because the listeners set up there only read
        // indicatorView when a later event fires.
        indicatorView = (GifImageView) findViewById(R.id.indicator);

    }

    //UI界面初始化
    public void initUI() {
        activityHandler = new ActivityHandler(this);
        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        View loginWithPWD = findViewById(R.id.login_with_pwd);
        View loginWithPWD2 = findViewById(R.id.login_with_pwd2);
        loginWithPWD.setOnClickListener(this);
        loginWithPWD2.setOnClickListener(this);
        View newuser_reg = findViewById(R.id.newuser_reg);
        newuser_reg.setOnClickListener(this);
        resendSms = (TextView) findViewById(R.id.resendSms);
        resendSms.setOnClickListener(this);
        timer = (TextView) findViewById(R.id.timer);
        code1 = (EditText) findViewById(R.id.code1);
        // The first box has no delete key listener, since there is no earlier box to step back to.
        // Any non-empty text simply moves focus forward.
        code1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String inputText = code1.getText().toString();
                if(!inputText.equals("")){
                    codeInputHelper.input();
                }
            }
        });
        code2 = (EditText) findViewById(R.id.code2);
        code2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v,int keyCode,KeyEvent event) {
                // Acts on key-up of Delete. It clears this box and the previous one, then moves
                // focus back one step. For example, if box 3 is focused and empty, Delete clears
                // box 2 and the index goes from 2 to 1, so box 2 gets focus again. Returning false
                // lets the EditText still process the key itself.
                if (keyCode == KeyEvent.KEYCODE_DEL&&event.getAction()==KeyEvent.ACTION_UP) {
                    if(!code2.getText().toString().equals("")){
                        code2.setText("");
                    }
                    code1.setText("");
                    codeInputHelper.delete();
                }
                return false;
            }
        });
        code2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String inputText = code2.getText().toString();
                // Clearing a box with setText("") also fires this watcher, but the empty-text
                // check keeps that from advancing focus.
                if(!inputText.equals("")){
                    codeInputHelper.input();
                }
            }
        });


        code3 = (EditText) findViewById(R.id.code3);
        code3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v,int keyCode,KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL&&event.getAction()==KeyEvent.ACTION_UP) {
                    if(!code3.getText().toString().equals("")){
                        code3.setText("");
                    }
                    code2.setText("");
                    codeInputHelper.delete();
                }
                return false;
            }
        });
        code3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String inputText = code3.getText().toString();
                if(!inputText.equals("")){
                    codeInputHelper.input();
                }
            }
        });



        code4 = (EditText) findViewById(R.id.code4);
        code4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v,int keyCode,KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL&&event.getAction()==KeyEvent.ACTION_UP) {
                    if(!code4.getText().toString().equals("")){
                        code4.setText("");
                    }
                    code3.setText("");
                    codeInputHelper.delete();
                }
                return false;
            }
        });
        code4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String inputText = code4.getText().toString();
                if(!inputText.equals("")){
                    codeInputHelper.input();
                }
            }
        });




        code5 = (EditText) findViewById(R.id.code5);
        code5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v,int keyCode,KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL&&event.getAction()==KeyEvent.ACTION_UP) {
                    if(!code5.getText().toString().equals("")){
                        code5.setText("");
                    }
                    code4.setText("");
                    codeInputHelper.delete();
                }
                return false;
            }
        });
        code5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String inputText = code5.getText().toString();
                if(!inputText.equals("")){
                    codeInputHelper.input();

                }
            }
        });



        code6 = (EditText) findViewById(R.id.code6);
        code6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v,int keyCode,KeyEvent event) {
                // The last box behaves differently. If it holds a digit, Delete only clears that
                // digit and keeps focus. Only when it is already empty does Delete clear box 5 and
                // step focus back.
                if (keyCode == KeyEvent.KEYCODE_DEL&&event.getAction()==KeyEvent.ACTION_UP) {
                    if(!code6.getText().toString().equals("")){
                        code6.setText("");
                    }else{
                        code5.setText("");
                        codeInputHelper.delete();
                    }
                }
                return false;
            }
        });
        code6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String inputText = code6.getText().toString();
                // Text in the sixth box completes the code, so it starts login instead of
                // advancing focus.
                if(!inputText.equals("")){
                    // login() needs MainApplication.publicKey to encrypt the code. Without it, a
                    // toast asks the user to close the screen and retry.
                    if(MainApplication.publicKey!=null){
                        login();
                    }else{
                        Toast.makeText(LoginPhone.this, "网络问题，请关闭重试", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });

        inputPhoneNumber = findViewById(R.id.inputPhoneNumber);
        inputCode = findViewById(R.id.inputCode);
        sendHint = (TextView) findViewById(R.id.sendHint);
        login = (TextView) findViewById(R.id.login);
        login.setOnClickListener(LoginPhone.this);
        login.setTextColor(Color.WHITE);

        inputPhone = (EditText) findViewById(R.id.inputPhone);
        // Runs on every edit. It restyles the login button and sets clickable to match whether the
        // current text passes Tools.isPhoneNumber.
        inputPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                if(Tools.isPhoneNumber(inputPhone.getText().toString())){
                    login.setTextColor(Color.parseColor("#333333"));
                    login.setBackgroundResource(R.drawable.input_background_has_input);
                    clickable = true;
                }else{
                    login.setBackgroundResource(R.drawable.color_rect_background);
                    login.setTextColor(Color.WHITE);
                    clickable = false;
                }
            }
        });
    }

    private void login() {
        // Once focus is on the last box (index 5), input() does nothing, because it stops at 5.
        codeInputHelper.input();
        indicatorView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Joins the six boxes in order. For example, "1","2","3","4","5","6" becomes
                // "123456", which is then encrypted with the public key before it leaves the
                // device.
                String sms = code1.getText().toString() + code2.getText().toString() +
                        code3.getText().toString() + code4.getText().toString() +
                        code5.getText().toString() + code6.getText().toString();
                sms = Tools.encryptDataByPublicKey(sms.getBytes(), Tools.getPubKey(MainApplication.publicKey));
                // "SMS_CODE" selects the login type. A non-null result carries the access token at
                // index 0 and the merchant id at index 1; null means the login failed.
                String[] result = MainApplication.loginController.login(phoneNumber, sms, "SMS_CODE", MainApplication.deviceId,"MERCHANT");
                if (result != null) {
                    // These globals are written on the worker thread before the message is posted,
                    // so the success branch of handle() can read them when it inserts the database
                    // row.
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
                // Taps are ignored until the phone number passes validation. The indicator is
                // shown here and hidden again by whichever result message getSms() posts.
                if(clickable){
                    indicatorView.setVisibility(View.VISIBLE);
                    getSms();
                }
                break;
            case R.id.login_with_pwd:
            case R.id.login_with_pwd2:
                // Switching to password login finishes this screen, so Back does not return here.
                Intent intent = new Intent(getApplicationContext(), Login.class);
                startActivity(intent);
                finish();
                break;
            case R.id.newuser_reg:
                indicatorView.setVisibility(View.VISIBLE);
                Intent intent2 = new Intent(getApplicationContext(), Register.class);
                startActivity(intent2);
                finish();
                break;
            case R.id.resendSms:
                indicatorView.setVisibility(View.VISIBLE);
                // Resend clears all six boxes and puts focus on the first box before asking for a
                // new code. The empty setText calls do not advance focus, because the watchers
                // skip empty text.
                code1.setText("");
                code2.setText("");
                code3.setText("");
                code4.setText("");
                code5.setText("");
                code6.setText("");
                codeInputHelper.setFocus(0);
                getSms();
                break;
            default:
                break;
        }
    }

    private void getSms() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread and captures the number that login() will later send.
                phoneNumber = inputPhone.getText().toString();
                // The controller's return value picks the branch: count >= 0 means the code was
                // sent, -2 means the number is not registered, and any other negative value, such
                // as -1, leads to the sending-limit toast.
                int count = MainApplication.loginController.loginWithMobileSms(phoneNumber,"MERCHANT",MainApplication.deviceId);
                if (count >= 0) {
                    Message message = new Message();
                    // SMS sent
                    message.what = 584345;
                    activityHandler.sendMessage(message);
                } else if(count == -2){
                    Message message = new Message();
                    // phone number not registered
                    message.what = 584347;
                    activityHandler.sendMessage(message);
                }else{
                    Message message = new Message();
                    // sending limit reached
                    message.what = 584346;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            // Countdown tick: displays the current intTimer value, such as "42s".
            case 340933:
                timer.setText(intTimer + "s");
                break;
            // Countdown finished: hides the timer, restores its label to "60s" for the next send,
            // and shows the resend link.
            case 340934:
                timer.setVisibility(View.GONE);
                timer.setText("60s");
                resendSms.setVisibility(View.VISIBLE);
                break;
            case 584345:
                indicatorView.setVisibility(View.GONE);
                // A new helper is built on each successful send, so its focus index starts at 0
                // and box 1 gets focus.
                codeInputHelper = new CodeInputHelper(code1,code2,code3,code4,code5,code6);
                String newHint = "已发送至" + inputPhone.getText().toString();
                timer.setVisibility(View.VISIBLE);
                resendSms.setVisibility(View.GONE);
                intTimer = 60;
                // Counts down on its own thread and posts one tick message per second; handle()
                // turns those ticks into label changes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Stops after 60 one-second steps, or earlier once the activity is
                            // finishing. Starting from 60, it posts ticks showing 59s down to 0s,
                            // then posts the end message.
                            while (intTimer > 0 && !isFinishing()) {
                                Thread.sleep(1000);
                                intTimer = intTimer - 1;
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
                // Hides the phone-number panel and shows the code-entry panel with the number the
                // code was sent to.
                sendHint.setText(newHint);
                inputPhoneNumber.setVisibility(View.GONE);
                inputCode.setVisibility(View.VISIBLE);
                break;
            case 584347:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(LoginPhone.this, "手机号未注册", Toast.LENGTH_SHORT).show();
                break;
            case 584346:
                indicatorView.setVisibility(View.GONE);
                // Toast text for the negative branch other than -2 in getSms().
                Toast.makeText(LoginPhone.this, "每小时可发送验证码5次，您已发送过5次。", Toast.LENGTH_SHORT).show();
                break;
            case 493459:
                // Stores the merchant id and access token as a new row in the merchant table,
                // using bound parameters. Both values come from the globals set on the worker
                // thread in login().
                Sqlite dbHelper = new Sqlite(getApplicationContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String sql = "insert into merchant(userId,accessToken) values(?,?)";
                db.execSQL(sql, new Object[]{MainApplication.merchantId, MainApplication.accessToken});
                db.close();
                indicatorView.setVisibility(View.GONE);
                Intent intent = new Intent(this, Delivery.class);
                // NEW_TASK combined with CLEAR_TASK empties the back stack, so Back from Delivery
                // does not return to the login screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            case 493460:
                indicatorView.setVisibility(View.GONE);
                // On failure only a toast is shown; the six boxes keep their digits and focus
                // stays where it was.
                Toast.makeText(this,"验证码不正确或账户类型不对",Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps keyboard focus on exactly one of the six code boxes, tracked by an index from 0 to 5.
     */
    public static class CodeInputHelper {
        private EditText[] codes = new EditText[6];
        /**
         * Index of the box that currently has focus; input() and delete() keep it between 0 and 5.
         */
        private int inputIndex = 0;

        public CodeInputHelper(EditText code1, EditText code2, EditText code3, EditText code4, EditText code5, EditText code6) {
            codes[0] = code1;
            codes[1] = code2;
            codes[2] = code3;
            codes[3] = code4;
            codes[4] = code5;
            codes[5] = code6;
            setFocus(0);
        }

        public void input() {
            // Stops at the last box, so extra input() calls after box 6 change nothing.
            if (inputIndex < 5) {
                inputIndex++;
                setFocus(inputIndex);
            }
        }

        public void delete() {
            // Stops at the first box, so extra delete() calls there change nothing.
            if (inputIndex > 0) {
                inputIndex--;
                setFocus(inputIndex);
            }
        }

        /**
         * Makes the target box focusable and requests focus on it; each of the other five boxes is
         * made non-focusable.
         */
        public void setFocus(int index) {
            for (int i = 0; i < 6; i++) {
                if (i == index) {
                    codes[i].setFocusable(true);
                    codes[i].setFocusableInTouchMode(true);
                    codes[i].requestFocus();
                } else {
                    // Non-focusable boxes cannot take focus, so the user cannot jump out of order;
                    // entry moves only through input(), delete() and setFocus().
                    codes[i].setFocusable(false);
                }
            }
        }
    }


}
