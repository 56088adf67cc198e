/*
 * Dimmed dialog whose view is inflated in onCreate, so agree and notAgree exist only after the
 * dialog has been shown. Only the context is kept from the constructor; it is used both to inflate
 * the layout and to start CompleteInfo.
 */
package com.landevo.android.merchant.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.registration.CompleteInfo;

/**
 * Asks a newly registered merchant to complete the shop information. Agreeing opens CompleteInfo;
 * declining only closes the dialog.
 */
public class CompleteInfoDialog extends AlertDialog {
    Context context;
    View agree;
    View notAgree;

    public CompleteInfoDialog(Context context, String text, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.complete_info_dialog, null);
        setContentView(view);
        agree = view.findViewById(R.id.agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CompleteInfo.class);
                // The dialog is dismissed after CompleteInfo is started, leaving the caller's
                // screen beneath the new one.
                context.startActivity(intent);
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
}
