package com.bravano.vvportal.alipay;

import android.text.TextUtils;

/**
 * The Alipay SDK's answer to PayTask.pay: resultStatus={9000};memo={...};result={...}.
 * Status 9000 paid, 8000 waiting for confirmation, anything else not paid.
 */
public class PayResult {
    private String resultStatus;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) return;

        String prefix = "resultStatus={";
        for (String param : rawResult.split(";")) {
            int end = param.lastIndexOf("}");
            if (param.startsWith(prefix) && end >= prefix.length()) {
                resultStatus = param.substring(prefix.length(), end);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
