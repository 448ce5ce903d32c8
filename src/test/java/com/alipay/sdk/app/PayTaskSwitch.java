package com.alipay.sdk.app;

/** Test code only: what the PayTask stand-in answers (9000 paid, 8000 waiting; null unpaid). */
public class PayTaskSwitch {
    public static void answer(String resultStatus) {
        PayTask.resultStatusForTests = resultStatus;
    }
}
