package com.dortevex.xmj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat hands its answers to the app's requests here. The answer to a sign-in goes to
 * LoginFragment as a broadcast: the auth code on success, else a failure.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /** Set while a sign-in request is out (a share clears it). */
    public static boolean mIsLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        if (mIsLogin && resp instanceof SendAuth.Resp) {
            mIsLogin = false;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                Intent intent = new Intent("com.smartlime.xmj.WX_LOGIN_SUCCESS");
                intent.setPackage(getPackageName());
                intent.putExtra("com.smartlime.xmj.WX_LOGIN_INFO", ((SendAuth.Resp) resp).code);
                sendBroadcast(intent);
            } else {
                sendBroadcast(new Intent("com.smartlime.xmj.WX_LOGIN_FAIL"));
            }
        }
        finish();
    }
}
