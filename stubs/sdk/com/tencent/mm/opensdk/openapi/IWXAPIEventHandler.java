/*
 * Stand-in for the WeChat OpenSDK, whose WeChat app cannot be had here. Only the members the app
 * calls.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onResp(BaseResp resp);
}
