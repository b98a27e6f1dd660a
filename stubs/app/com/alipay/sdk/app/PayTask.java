// Stand-in for the Alipay SDK's PayTask (not served by any registry): answers every payment unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask, which is not served by any registry. It opens no
 * cashier and takes no money: every payment comes back unpaid ("6001", cancelled by the user).
 */
public class PayTask {

    /** Package-private: only code in this package (the tests') may change the answer. */
    static String resultStatus = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("memo", "9000".equals(resultStatus) ? "" : "用户取消");
        result.put("result", "");
        return result;
    }
}
