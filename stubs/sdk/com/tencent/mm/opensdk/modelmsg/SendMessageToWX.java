/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app): sharing a message to a chat or to
 * the moments. WeChat takes the message at once and answers the share done.
 */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendMessageToWX {

    public static class Req extends BaseReq {
        public String transaction;
        public WXMediaMessage message;
        /** 0 a chat, 1 the moments. */
        public int scene;

        /** Taken when it carries something to show; else WeChat refuses it. */
        @Override
        public BaseResp answer() {
            Resp resp = new Resp();
            resp.transaction = transaction;
            boolean empty = message == null || message.mediaObject == null || !message.mediaObject.checkArgs();
            resp.errCode = empty ? -3 : BaseResp.ErrCode.ERR_OK;
            return resp;
        }
    }

    public static class Resp extends BaseResp {
        public String transaction;
    }
}
