/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app): sign-in with WeChat (OAuth).
 */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.UUID;

public final class SendAuth {

    /**
     * Stand-in only: the WeChat account (its unionid) signed in to this phone's WeChat app, null
     * when none is, so that WeChat turns sign-in requests down.
     */
    public static String sAccount = "oWxPhone01";

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        /** The user agrees: an auth code naming the account ("unionid.nonce"), for the app's server. */
        @Override
        public BaseResp answer() {
            Resp resp = new Resp();
            if (sAccount == null) {
                resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            } else {
                resp.code = sAccount + "." + UUID.randomUUID().toString().replace("-", "");
            }
            return resp;
        }
    }

    public static class Resp extends BaseResp {
        public String code;
    }
}
