/*
 * Stand-in for the WeChat OpenSDK, whose WeChat app cannot be had here. Only the members the app
 * calls. The WeChat app's part is played here: a request gets the answer it makes itself
 * (BaseReq.answer()), handed to the app's .wxapi.WXEntryActivity as WeChat would.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {

    private static final String EXTRA_RESP = "_wxapi_resp";

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                BaseResp resp = req.answer();
                if (resp == null) {
                    return false;
                }
                Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.putExtra(EXTRA_RESP, resp);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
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
