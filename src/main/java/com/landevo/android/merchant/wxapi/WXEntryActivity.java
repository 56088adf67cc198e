/*
 * Receives callbacks from the WeChat open SDK. onCreate builds an API object for the app id held
 * in MainApplication and passes the launching intent to handleIntent, which calls back onReq or
 * onResp on this activity. Both callbacks log and toast the openid, and an auth response also
 * toasts its code.
 */
package com.landevo.android.merchant.wxapi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.tool.MainApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends AppCompatActivity  implements IWXAPIEventHandler {
    private IWXAPI api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        api = WXAPIFactory.createWXAPI(this, MainApplication.appid, false);
        // Needs api from the line above, and the intent that started this activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i("WHAT_HAPPENED", "openid = " + req.openId);
        Toast.makeText(this, "Req openid = " + req.openId, Toast.LENGTH_SHORT).show();
        switch (req.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("WHAT_HAPPENED", "openid = " + resp.openId);
        Toast.makeText(this, "Resp openid = " + resp.openId, Toast.LENGTH_SHORT).show();
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // The cast to SendAuth.Resp holds only because the type was just checked as
            // COMMAND_SENDAUTH.
            Toast.makeText(this, "code = " + ((SendAuth.Resp) resp).code, Toast.LENGTH_SHORT).show();
        }
        // string resource id of the message to show, 0 when there is none
        int result = 0;
        switch (resp.errCode) {
            default:
                break;
        }
        if (result != 0) {
            // This int overload reads result as a string resource id, so it must name a real
            // resource.
            Toast.makeText(this,result,Toast.LENGTH_LONG).show();
        }
    }
}
