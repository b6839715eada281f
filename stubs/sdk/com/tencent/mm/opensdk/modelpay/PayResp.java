/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app): WeChat's answer to a payment,
 * handed to the app's WXPayEntryActivity.
 */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
}
