/*
 * Dimmed registration agreement dialog. Only the decline button talks to the caller's handler;
 * agree dismisses without a message, so the caller treats the absence of the decline code as
 * agreement. The layout is inflated in onCreate, so the buttons exist only after show.
 */
package com.landevo.android.merchant.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.landevo.android.merchant.R;

/**
 * Registration agreement shown before registering. Agreeing closes it; declining sends 1234 so
 * the registration screen closes.
 */
public class RegProtocol extends AlertDialog {
    Context context;
    Handler handler;
    View agree;
    View notAgree;

    public RegProtocol(Context context, String text, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        // Must be non-null for the decline path, the only place it is used.
        handler = nhandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.reg_protocol_dialog, null);
        setContentView(view);
        agree = view.findViewById(R.id.agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Agreement sends nothing; registration simply continues under the closed dialog.
                dismiss();
            }
        });
        notAgree = view.findViewById(R.id.notAgree);
        notAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message = new Message();
                // tells the handler to leave registration
                message.what = 1234;
                // Sent before dismiss, so the message is queued even though the dialog closes
                // right after.
                handler.sendMessage(message);
                dismiss();
            }
        });
    }
}
