/*
 * Stand-in for the WeChat OpenSDK, whose WeChat app cannot be had here. Only the members the app
 * calls.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

    /** Stand-in only: what the WeChat app answers to this request, null for no answer. */
    public abstract BaseResp answer();
}
