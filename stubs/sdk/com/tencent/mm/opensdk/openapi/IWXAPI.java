/*
 * Stand-in for the WeChat OpenSDK, whose WeChat app cannot be had here. Only the members the app
 * calls.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** Hands the request to WeChat, which answers through the app's .wxapi.WXEntryActivity. */
    boolean sendReq(BaseReq req);

    /** Passes the answer WeChat put in the intent to the handler; false when it holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
