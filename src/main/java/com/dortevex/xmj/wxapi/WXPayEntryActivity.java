package com.dortevex.xmj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat hands the answer to a payment here. The paying screens hear it as a broadcast: paid on
 * success, else a failure.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        sendBroadcast(new Intent(resp.errCode == BaseResp.ErrCode.ERR_OK
                ? "com.smrtline.xmj.WX_PAY_SUCCESS" : "com.smrtline.xmj.WX_PAY_FAIL"));
        finish();
    }
}
