// A plain stand-in for the billing client's pay task, not the client itself: it takes no payment.
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * pay answers the unpaid result "resultStatus={6001};memo={};result={}" (the user left the
 * payment) unless a test's own call to setResult gave another answer; that answer holds until
 * setResult is called again (null goes back to unpaid).
 */
public class PayTask {
    private static final String UNPAID = "resultStatus={6001};memo={};result={}";
    private static volatile String result;

    public PayTask(Activity activity) {
    }

    public static void setResult(String answer) {
        result = answer;
    }

    /**
     * @param orderInfo the signed order string
     * @param showLoading whether the client shows its loading view
     */
    public String pay(String orderInfo, boolean showLoading) {
        // orderInfo and showLoading are ignored here, unlike the real client, which starts payment
        // for the given order.
        String answer = result;
        return answer == null ? UNPAID : answer;
    }

    public String getVersion() {
        return "stand-in";
    }
}
