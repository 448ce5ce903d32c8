package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask (no registry serves it). It takes no payment and always
 * answers unpaid: "6001", the user left the payment, in the SDK's result shape
 * resultStatus={..};memo={..};result={..}. Only tests may make it answer otherwise, through the
 * package-private resultStatusForTests, which main code never sets.
 */
public class PayTask {
    static volatile String resultStatusForTests;

    public PayTask(Activity activity) {
    }

    /** Blocks like the SDK does, so call it off the main thread; payInfo is the signed order. */
    public String pay(String payInfo) {
        String status = resultStatusForTests;
        if (status == null) {
            return "resultStatus={6001};memo={payment cancelled};result={}";
        }
        String result = "9000".equals(status) ? payInfo + "&success=\"true\"" : "";
        return "resultStatus={" + status + "};memo={};result={" + result + "}";
    }
}
