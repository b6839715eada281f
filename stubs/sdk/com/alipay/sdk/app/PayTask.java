/*
 * Stand-in for the Alipay SDK's PayTask, which needs the Alipay app to pay. The app is never
 * there to confirm, so every payment comes back unpaid, as Alipay reports a payment the user
 * left without paying.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Alipay's status for a payment the user left unpaid. */
    private static final String USER_CANCELED = "6001";

    public PayTask(Activity activity) {
    }

    /** Blocks like the real call (never on the main thread) and answers the order unpaid. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", USER_CANCELED);
        result.put("result", "");
        result.put("memo", "Payment not completed");
        return result;
    }
}
