/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app). The WeChat app is never there to
 * confirm: a pay-score business view comes back not completed, through the broadcast the app's
 * WeChat entry sends for it; a payment is answered unpaid. A sign-in is agreed to at once. The
 * answer the request makes (BaseReq.answer()) is handed to the app's .wxapi.WXEntryActivity, a
 * payment's to its .wxapi.WXPayEntryActivity, as WeChat would.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {

    private static final String EXTRA_RESP = "_wxapi_resp";

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req instanceof WXOpenBusinessView.Req) {
                    Intent intent = new Intent("com.smartlime.xmj.COMMAND_OPEN_BUSINESS");
                    intent.putExtra("com.smartlime.xmj.BUSINESS_CODE", BaseResp.ErrCode.ERR_USER_CANCEL);
                    context.sendBroadcast(intent);
                }
                BaseResp resp = req.answer();
                if (resp != null) {
                    Intent intent = new Intent().setClassName(context, context.getPackageName()
                            + (resp instanceof PayResp ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity"));
                    intent.putExtra(EXTRA_RESP, resp);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp = intent == null ? null : (BaseResp) intent.getSerializableExtra(EXTRA_RESP);
                if (resp == null) {
                    return false;
                }
                handler.onResp(resp);
                return true;
            }
        };
    }
}
