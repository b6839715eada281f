/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app). The WeChat app is never there to
 * confirm: a pay-score business view comes back not completed, through the broadcast the app's
 * WeChat entry sends for it; a payment gets no confirmation and stays unpaid.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;

public class WXAPIFactory {

    /** WeChat's error code for a request the user left without confirming. */
    private static final int ERR_USER_CANCEL = -2;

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
                    intent.putExtra("com.smartlime.xmj.BUSINESS_CODE", ERR_USER_CANCEL);
                    context.sendBroadcast(intent);
                }
                return true;
            }
        };
    }
}
