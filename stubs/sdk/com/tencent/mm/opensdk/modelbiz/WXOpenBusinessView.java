/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app): the request that opens a WeChat
 * business view, here the pay-score ("wxpayScoreUse") authorisation.
 */
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXOpenBusinessView {

    public static class Req extends BaseReq {
        public String businessType;
        public String query;
        public String extInfo;
    }
}
