/*
 * Popup that fills the screen with the given layout over a tinted backdrop and opens centred in
 * the anchor's window.
 */
package com.landevo.android.merchant.popupwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.landevo.android.merchant.R;

/**
 * Full-screen popup showing an example shop photo; a tap anywhere closes it.
 */
public class ShopImagePopupWindow extends PopupWindow {

    public ShopImagePopupWindow(Activity activity, int layoutResId) {
        // Focusable, so it takes key input; together with the background drawable this lets back
        // presses and outside touches dismiss it.
        super(activity.getLayoutInflater().inflate(layoutResId, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        setBackgroundDrawable(new ColorDrawable(0x99000000));
        setAnimationStyle(R.style.PopupWindowStyle);
        // The content view fills the whole popup, so this one listener catches a tap anywhere.
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void show(View anchor) {
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
