/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app): the base of the requests the app
 * hands to IWXAPI.sendReq.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

    /**
     * Stand-in only: the answer the WeChat app hands back through the app's WXEntryActivity (a
     * payment's through its WXPayEntryActivity), null for none.
     */
    public BaseResp answer() {
        return null;
    }
}
