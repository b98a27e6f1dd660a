package com.alipay.sdk.app;

/** Test-only: sets what the PayTask stand-in answers ("9000" paid, "6001" cancelled). */
public final class PayTaskAnswer {
    private PayTaskAnswer() {}

    public static void set(String resultStatus) {
        PayTask.resultStatus = resultStatus;
    }
}
