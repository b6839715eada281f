/*
 * Pulls resultStatus and result out of the Alipay SDK's result map. A null map or a missing key
 * leaves the field null, so callers must handle null before comparing with "9000".
 */
package com.dortevex.xmj.wallet;

import java.util.Map;

/**
 * 支付宝支付结果: the map PayTask.payV2 hands back ("9000" in resultStatus is paid).
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
