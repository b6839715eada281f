/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app): the base of the requests the app
 * hands to IWXAPI.sendReq.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
