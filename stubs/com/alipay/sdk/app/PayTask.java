/*
 * payV2 ignores the order and answers at once, while the real call opens Alipay's payment screen
 * and blocks until it closes.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay payment SDK's PayTask. Billing can't be had here: every payment answers
 * unpaid ("4000"), unless a test's own call to setAnswerPaid(true) has made it answer paid.
 */
public class PayTask {
    private static volatile boolean answerPaid = false;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: whether the next payments answer paid.
     */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answerPaid ? "9000" : "4000");
        result.put("result", "");
        result.put("memo", answerPaid ? "" : "订单支付失败");
        return result;
    }
}
