/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app): what takes WeChat's answers.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onResp(BaseResp resp);
}
