/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app): a WeChat Pay request. The WeChat
 * app is never there to confirm, so every payment is answered unpaid, as WeChat reports a payment
 * the user left without paying.
 */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;

    /** The user leaves the payment unpaid. */
    @Override
    public BaseResp answer() {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        return resp;
    }
}
