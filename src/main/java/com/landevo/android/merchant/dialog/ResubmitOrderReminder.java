/*
 * Warns that listed orders may be duplicates and lets the user submit anyway. show(String) parses
 * a JSON array whose first element is an array of order objects and builds a "source#id, " list in
 * lackOrder before showing. The first show runs onCreate, which puts that list in orderAddress.
 * Agreeing sends what 289438 with allowDuplicate true. match is a separate regex helper that
 * splits a bracketed source#id token into its groups.
 */
package com.landevo.android.merchant.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.merchant.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResubmitOrderReminder extends AlertDialog {
    TextView orderAddress;
    Context context;
    Handler handler;
    View agree;
    String lackOrder;
    View notAgree;

    public ResubmitOrderReminder(Context context, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        handler = nhandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.resubmit_order_reminder_dialog, null);
        setContentView(view);
        orderAddress = (TextView) view.findViewById(R.id.orderAddress);
        // lackOrder is filled by show(String) before show() is called, and onCreate runs during
        // that first show, so the text is ready here.
        orderAddress.setText(lackOrder);
        agree = view.findViewById(R.id.agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message = new Message();
                // tells the handler to submit the order
                message.what = 289438;
                Bundle bundle = new Bundle();
                bundle.putBoolean("allowDuplicate", true);
                message.setData(bundle);
                handler.sendMessage(message);
                dismiss();
            }
        });
        notAgree = view.findViewById(R.id.notAgree);
        notAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void show(String lackOrder) {
        try {
            // Expects nested arrays, for example
            // [[{"orderSourceType":"MEITUAN","sourceId":"12"}]], which yields "美团#12, " with the
            // trailing separator kept. Malformed JSON or a missing key is only printed, and the
            // dialog is not shown.
            JSONArray jsonArray = new JSONArray(lackOrder).getJSONArray(0);
            this.lackOrder = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String type = "";
                // Source types other than the three listed leave the prefix empty, so only the
                // bare sourceId is appended.
                switch (jsonObject.getString("orderSourceType")) {
                    case "ELEME":
                        type = "饿了么#";
                        break;
                    case "MEITUAN":
                        type = "美团#";
                        break;
                    case "OTHER":
                        type = "其他#";
                        break;
                }
                this.lackOrder += type + jsonObject.getString("sourceId") + ", ";
            }
            show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String match(String data) {
        // The whole input must match: optional CJK characters, then 【, word characters, # and
        // digits, then 】 and optional CJK characters.
        Pattern r = Pattern.compile("[\\u4e00-\\u9fa5]*\\【((\\w*)(#\\d*))\\】[\\u4e00-\\u9fa5]*");
        Matcher m = r.matcher(data);
        if (m.matches()) {
            String result = "";
            // There are three capture groups, so this runs over groups 0 to 3. For example,
            // "订单【ELEME#123】" gives "订单【ELEME#123】 | ELEME#123 | ELEME | #123 | ".
            for (int i = 0; i < m.groupCount() + 1; i++) {
                result += m.group(i) + " | ";
            }
            return result;
        } else {
            // Any input that does not match fully is rejected with an exception rather than an
            // empty result.
            throw new IllegalArgumentException("Bad Input");
        }
    }
}
