/*
 * Routes messages sent to this Handler into the fragment activity's handle method. The activity is
 * held weakly, so pending messages cannot keep it alive. Once it has been collected, handleMessage
 * silently discards whatever arrives.
 */
package com.landevo.android.merchant.tool.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.landevo.android.merchant.activity.AbstractFragmentActivity;

import java.lang.ref.WeakReference;

public class FragmentActivityHandler extends Handler {

    private Handler nhandler=null;
    private Object param;
    final WeakReference<AbstractFragmentActivity> mActivity;

    public FragmentActivityHandler(AbstractFragmentActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public FragmentActivityHandler(AbstractFragmentActivity activity,Handler nhandler) {
        mActivity = new WeakReference<>(activity);
        this.nhandler=nhandler;
    }

    @Override
    public void handleMessage(Message msg) {
        AbstractFragmentActivity activity = mActivity.get();
        if(activity != null) {
            activity.handle(msg);
        }
    }

    /**
     * May be null if the activity was already reclaimed.
     */
    public Activity getActivity(){
        return mActivity.get();
    }
}
