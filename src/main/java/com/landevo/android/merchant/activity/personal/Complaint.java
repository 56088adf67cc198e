/*
 * Collects a complaint about one order, whose id comes from the intent, and submits it on a
 * background thread. Three checkboxes, each also set by tapping its surrounding row, act as a
 * single choice that sets the complaint type. A counter shows the length of the typed text.
 * Submitting shows the indicator and calls the complaint controller; handle closes the screen on
 * success or hides the indicator on failure so the user can try again.
 */
package com.landevo.android.merchant.activity.personal;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.handler.ActivityHandler;

import pl.droidsonroids.gif.GifImageView;

public class Complaint extends AbstractActivity implements View.OnClickListener {
    View back;
    TextView wordNum;
    EditText edit;
    CheckBox checkStatus;
    View checkStatusLinear;
    CheckBox checkQuality;
    View checkQualityLinear;
    CheckBox checkOther;
    View checkOtherLinear;
    View submit;

    GifImageView indicatorView;
    /**
     * Order id from the intent extra "id", sent as the complaint's orderId; null when the extra is
     * absent.
     */
    String id;


    /**
     * The submit thread posts its result through this handler, and handle reads it by what code.
     */
    ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);
        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        id = getIntent().getStringExtra("id");

        indicatorView = (GifImageView) findViewById(R.id.indicator);
        wordNum = (TextView) findViewById(R.id.editWordNum);

        checkOtherLinear = findViewById(R.id.checkOtherLinear);
        // Tapping a row only checks its box; the box listeners below then clear the other two.
        checkOtherLinear.setOnClickListener(this);
        checkQualityLinear = findViewById(R.id.checkQualityLinear);
        checkQualityLinear.setOnClickListener(this);
        checkStatusLinear = findViewById(R.id.checkStatusLinear);
        checkStatusLinear.setOnClickListener(this);
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(this);

        checkStatus = (CheckBox) findViewById(R.id.checkStatus);
        // The listeners use checkOther and checkQuality, which are assigned further down. They
        // fire only on later toggles, after all three fields are set.
        checkStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking one box unchecks the other two, which keeps at most one checked;
                // unchecking does nothing, so all three can be empty. The setChecked(false) calls
                // re-enter the other listeners with false and stop there.
                if(b == true){
                    checkOther.setChecked(false);
                    checkQuality.setChecked(false);

                }
            }
        });

        checkQuality = (CheckBox) findViewById(R.id.checkQuality);
        checkQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b == true){
                    checkOther.setChecked(false);
                    checkStatus.setChecked(false);

                }
            }
        });

        checkOther = (CheckBox) findViewById(R.id.checkOther);
        checkOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b == true){
                    checkStatus.setChecked(false);
                    checkQuality.setChecked(false);

                }
            }
        });

        edit = (EditText) findViewById(R.id.edit);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the character count of the box after each edit, as a plain number.
                wordNum.setText("" + edit.getText().length());

            }
        });
    }

    /**
     * The indicator stays on while the request runs; either result posts a message back.
     */
    private void sendComplaint(final String orderId, final String content, final String complaintType){
        // Shown on the UI thread before the worker starts.
        indicatorView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; only the boolean result is passed back, as one of two
                // what codes.
                boolean data = MainApplication.complaintController.initiate(orderId, content, complaintType);
                if(data == true){
                    Message message = new Message();
                    message.what = 123894;
                    activityHandler.sendMessage(message);
                }else{
                    Message message = new Message();
                    message.what = 123895;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }

    @Override
    public void handle(Message message) {
        switch (message.what){
            // complaint was accepted
            case 123894:
                Toast.makeText(Complaint.this, "提交成功", Toast.LENGTH_SHORT).show();
                // Closes the screen right after the toast; the indicator is not hidden because the
                // activity is going away.
                finish();
                break;
            // complaint was not accepted; a refusal's reason is toasted by the request itself
            case 123895:
                // Hiding the indicator leaves the form filled in for another try.
                indicatorView.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public void onClick(View view) {
        // Row taps check their box; submit builds the type and sends.
        switch (view.getId()){
            case R.id.checkStatusLinear:
                checkStatus.setChecked(true);
                break;
            case R.id.checkQualityLinear:
                checkQuality.setChecked(true);
                break;
            case R.id.checkOtherLinear:
                checkOther.setChecked(true);
                break;
            case R.id.submit:
                // Empty unless a box is checked. Because the listeners keep at most one checked,
                // at most one of the ifs below applies, and with none checked the empty type is
                // sent.
                String type = "";
                if(checkStatus.isChecked()){
                    type = "NO_TAKEN";
                }
                if(checkQuality.isChecked()){
                    type = "SERVICE_PROBLEM";
                }
                if(checkOther.isChecked()){
                    type = "OTHER";
                }

                // Order id, full text and type are handed to the worker; the text may be empty.
                sendComplaint(id, edit.getText().toString(), type);

                break;

        }

    }
}
