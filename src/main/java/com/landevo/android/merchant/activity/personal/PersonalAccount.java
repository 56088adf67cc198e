/*
 * Shows the merchant's account balance, with an eye icon that masks or reveals it and a link to
 * the order history screen. The balance starts as the layout's text and is replaced by the value
 * fetched on a background thread. handle() applies that value only while the balance is unmasked,
 * and both paths use the shared balance field.
 */
package com.landevo.android.merchant.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.handler.ActivityHandler;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class PersonalAccount extends AbstractActivity implements View.OnClickListener {
    View back;
    ImageView eye;
    TextView balanceText;
    /**
     * True while the balance is shown; onClick flips it, and handle() checks it before writing the
     * fetched value.
     */
    boolean eyeOpen = true;
    View profitDetail;
    String balance;
    GifImageView indicator;
    ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_account);
        showStatusBar();
        int statusBarHeight = getStatusBarHeight();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) head.getLayoutParams();
        linearParams.height = statusBarHeight;
        head.setLayoutParams(linearParams); //使设置好的布局参数应用到控件

        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        eye = (ImageView) findViewById(R.id.eye);
        eye.setOnClickListener(this);
        balanceText = (TextView) findViewById(R.id.balance);
        // Until the fetch succeeds, the layout's text is the value that unmasking restores.
        balance = balanceText.getText().toString();
        profitDetail = findViewById(R.id.profitDetail);
        profitDetail.setOnClickListener(this);
        indicator = (GifImageView) findViewById(R.id.indicator);

        // The balance is fetched off the main thread and kept in a field, and code 129432 tells
        // handle() to show it unless it is masked. If the request fails or has no "balance",
        // nothing is sent and the text keeps its layout value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = MainApplication.accountController.getMsg();
                if (data != null) {
                    try {
                        balance = data.getString("balance");
                        Message message = new Message();
                        message.what = 129432;
                        activityHandler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).

                start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                super.onBackPressed();
                break;
            case R.id.eye:
                // Masking shows "-" and switches the icon; the real value stays in balance for
                // when it is unmasked.
                if (eyeOpen) {
                    eyeOpen = false;
                    eye.setImageResource(R.mipmap.close_eye);
                    balanceText.setText("-");
                } else {
                    eyeOpen = true;
                    eye.setImageResource(R.mipmap.eyes);
                    // Restores whatever balance currently holds, so a value fetched while masked
                    // appears here.
                    balanceText.setText(balance);
                }
                break;
            case R.id.profitDetail:
                // The profit detail entry opens the order history screen.
                Intent intent = new Intent(this, HistoryOrder.class);
                startActivity(intent);
                break;
        }
    }


    public void handle(Message message) {
        switch (message.what) {
            case 129432:
                // When the balance is masked, the fetched value is only stored; the text stays "-"
                // until the next unmask.
                if (eyeOpen) balanceText.setText(balance);
                break;
        }
    }
}
