/*
 * Asks the user to confirm submitting an order, showing its address and source. show(address,
 * source) stores both texts and then shows the dialog, and the first show runs onCreate, which
 * copies them into the views. Agreeing sends what 289438 with allowDuplicate false.
 * ResubmitOrderReminder sends the same code with true, so the receiver can tell a normal
 * submission from a forced resubmission.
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

public class SubmitOrderReminder extends AlertDialog {
    Context context;
    Handler handler;
    TextView orderAddress;
    TextView orderSource;
    String orderAddressText;
    String orderSourceText;
    View agree;
    View notAgree;

    public SubmitOrderReminder(Context context, Handler nhandler) {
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
        View view = inflater.inflate(R.layout.submit_order_reminder_dialog, null);
        setContentView(view);
        orderAddress = (TextView) view.findViewById(R.id.orderAddress);
        orderSource = (TextView) view.findViewById(R.id.orderSource);
        // These texts are copied only here, inside onCreate, so they must be set before the first
        // show.
        orderAddress.setText(orderAddressText);
        orderSource.setText(orderSourceText);
        agree = view.findViewById(R.id.agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message = new Message();
                // tells the handler to submit the order
                message.what = 289438;
                Bundle bundle = new Bundle();
                // false marks a normal submission, as opposed to the duplicate-allowed
                // resubmission sent by ResubmitOrderReminder.
                bundle.putBoolean("allowDuplicate", false);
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

    /**
     * Use this overload rather than plain show(); otherwise both text fields stay null when the
     * views are filled.
     */
    public void show(String orderAddress, String orderSource) {
        this.orderAddressText = orderAddress;
        this.orderSourceText = orderSource;
        show();
    }
}
