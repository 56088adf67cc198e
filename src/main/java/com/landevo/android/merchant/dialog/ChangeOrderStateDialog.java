/*
 * Confirms resending or cancelling a problem order, with every value fixed at construction. An
 * orderState of exactly "RESEND" picks the resend wording and codes, and any other value picks the
 * cancel ones. When the user agrees, a background thread calls the order controller's
 * setOrderState. It then sends the handler a message with the success or failure code and the
 * order's dataId.
 */
package com.landevo.android.merchant.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.data.constant.MessageWhat;
import com.landevo.android.merchant.tool.MainApplication;

public class ChangeOrderStateDialog extends AlertDialog {
    TextView title;
    View close;
    TextView confirm;
    private Handler handler;
    private Context context;
    private String orderId;
    private String orderState;
    private int dataId;
    private String thankFee;

    public ChangeOrderStateDialog(Context context, Handler nhandler, String orderId, String orderState, int dataId, String thankFee) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        handler = nhandler;
        this.orderId = orderId;
        this.orderState = orderState;
        this.dataId = dataId;
        this.thankFee = thankFee;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.change_order_state, null);
        setContentView(view);
        title = (TextView) view.findViewById(R.id.title);
        // Case-sensitive match: "resend" or any other value falls into the cancel branch, and a
        // null orderState throws here.
        if (orderState.equals("RESEND")) {
            title.setText("确定重新发送这个订单吗？");
        } else {
            title.setText("确定取消这个订单吗？");
        }
        close = view.findViewById(R.id.notAgree);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirm = (TextView) view.findViewById(R.id.agree);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderState.equals("RESEND")) {
                    setOrderState(MessageWhat.PROBLEM_ORDER_RESEND_SUCCEED, MessageWhat.PROBLEM_ORDER_RESEND_FAILED);
                } else {
                    setOrderState(MessageWhat.PROBLEM_ORDER_CANCEL_SUCCEED, MessageWhat.PROBLEM_ORDER_CANCEL_FAILED);
                }
                // Dismissal does not wait for the thread; the outcome is delivered afterwards
                // through the handler.
                dismiss();
            }
        });
    }

    /**
     * The caller picks both codes; for example, with orderState "RESEND" a true result sends 11
     * and a false result sends 12.
     */
    private void setOrderState(final int succeedWhatValue, final int failWhatValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean check = MainApplication.orderController.setOrderState(orderId, orderState, thankFee);
                Message message = new Message();
                // dataId is attached before the outcome is known, so both success and failure
                // messages carry it.
                Bundle bundle = new Bundle();
                bundle.putInt("dataId", dataId);
                message.setData(bundle);
                if (check) {
                    message.what = succeedWhatValue;
                } else {
                    message.what = failWhatValue;
                }
                handler.sendMessage(message);
            }
        }).start();
    }
}
