/*
 * Hands each message posted to this Handler to the activity's handle method. It reaches the
 * activity only through a weak reference, so a queued message does not keep it alive, and messages
 * that arrive after it is collected are dropped.
 */
package com.landevo.android.merchant.tool.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.landevo.android.merchant.activity.AbstractActivity;

import java.lang.ref.WeakReference;

public class ActivityHandler extends Handler {

    private Handler nhandler=null;
    private Object param;
    final WeakReference<AbstractActivity> mActivity;

    public ActivityHandler(AbstractActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public ActivityHandler(AbstractActivity activity,Handler nhandler) {
        mActivity = new WeakReference<>(activity);
        this.nhandler=nhandler;
    }

    @Override
    public void handleMessage(Message msg) {
        AbstractActivity activity = mActivity.get();
        if(activity != null) {
            activity.handle(msg);
        }
    }

    /**
     * Returns null once the activity has been garbage collected.
     */
    public Activity getActivity(){
        return mActivity.get();
    }
}
