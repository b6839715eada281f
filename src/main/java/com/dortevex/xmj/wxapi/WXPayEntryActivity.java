package com.dortevex.xmj.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat hands the answer to a payment here, through WXEntryActivity's onCreate. The paying
 * screens hear it as a broadcast: paid on success, else a failure.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        sendBroadcast(new Intent(resp.errCode == BaseResp.ErrCode.ERR_OK
                ? "com.smrtline.xmj.WX_PAY_SUCCESS" : "com.smrtline.xmj.WX_PAY_FAIL"));
        finish();
    }
}
