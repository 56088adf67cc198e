/*
 * Asks the user to confirm cancelling or publishing an automatic order. If they agree, it runs the
 * order controller call on a background thread and reports the outcome to the caller's Handler as
 * a MessageWhat code. Callers must call init before show, because show reads type and orderInfo
 * and the agree button forwards the stored order fields. The first show runs onCreate, which
 * inflates the layout and wires both buttons.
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
import com.landevo.android.merchant.data.constant.MessageWhat;
import com.landevo.android.merchant.tool.MainApplication;

public class AutoOrderProcessDialog extends AlertDialog {
    TextView title;
    View close;
    TextView confirm;
    private Handler handler;
    private Context context;
    private String type;
    private String orderInfo;
    private int dataId;
    private String url;
    private boolean deliverToRoom;
    private String destinationId;
    private String destinationName;
    private String srcOrderId;
    private String srcOrderType;
    private String thankFee;
    private String originalOrderDateTime;

    public AutoOrderProcessDialog(Context context, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        handler = nhandler;
    }

    /**
     * Only stores values and touches no views, so it may run before the dialog is created; if it
     * is skipped, show throws on the null type.
     */
    public void init(String type, int dataId, String orderInfo, String url, boolean deliverToRoom, String destinationId,
                     String destinationName, String srcOrderId, String srcOrderType, String thankFee, String originalOrderDateTime) {
        this.type = type;
        this.dataId = dataId;
        this.orderInfo = orderInfo;
        this.url = url;
        this.deliverToRoom = deliverToRoom;
        this.destinationId = destinationId;
        this.destinationName = destinationName;
        this.srcOrderId = srcOrderId;
        this.srcOrderType = srcOrderType;
        this.thankFee = thankFee;
        this.originalOrderDateTime = originalOrderDateTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.auto_order_process_dialog, null);
        setContentView(view);
        title = (TextView) view.findViewById(R.id.title);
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
                // The dialog closes at once and does not wait for the background call; the result
                // arrives later through the handler.
                handleAutoOrder(url, deliverToRoom, destinationId, destinationName, srcOrderId, srcOrderType, thankFee);
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        // super.show() must come first, because on the first show it runs onCreate, which assigns
        // title; setting text earlier would hit a null title.
        super.show();
        // The comparison is exact, so any type other than "cancel" or "confirm" keeps the layout's
        // own title text.
        if (type.equals("cancel")) {
            title.setText("确认取消订单：" + orderInfo + "吗？");
        } else if (type.equals("confirm")) {
            title.setText("确定发布订单：" + orderInfo + "吗？");
        }
    }

    private void handleAutoOrder(final String url, final boolean deliverToRoom, final String destinationId,
                                 final String destinationName, final String srcOrderId,
                                 final String srcOrderType, final String thankFee) {
        // The controller call runs off the UI thread, and its result reaches the UI only through
        // handler.sendMessage, so the handler's thread applies any view changes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // originalOrderDateTime is read from the field set by init rather than passed in
                // as a parameter like the others.
                boolean check = MainApplication.orderController.handleAutoOrder(url, deliverToRoom, destinationId, destinationName, srcOrderId, srcOrderType, thankFee, originalOrderDateTime);
                Message message = new Message();
                if (check) {
                    // The url string alone chooses the code; a url other than these two leaves
                    // what at 0, which matches no MessageWhat constant.
                    if (url.equals("cancelAutoOrder")) {
                        message.what = MessageWhat.AUTO_ORDER_CANCEL_RESULT_TRUE_SHOW;
                    } else if (url.equals("confirmAutoOrder")) {
                        message.what = MessageWhat.AUTO_ORDER_CONFIRM_RESULT_TRUE_SHOW;
                    }
                    // On success the bundle carries dataId under "dataId" so the receiver can
                    // locate the affected item; the failure branch sends no data.
                    Bundle bundle = new Bundle();
                    bundle.putInt("dataId", dataId);
                    message.setData(bundle);
                } else {
                    if (url.equals("cancelAutoOrder")) {
                        message.what = MessageWhat.AUTO_ORDER_CANCEL_RESULT_FALSE_SHOW;
                    } else if (url.equals("confirmAutoOrder")) {
                        message.what = MessageWhat.AUTO_ORDER_CONFIRM_RESULT_FALSE_SHOW;
                    }
                }
                handler.sendMessage(message);
            }
        }).start();
    }
}
