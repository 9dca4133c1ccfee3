/*
 * Configured through its setters. pay then starts a new thread that calls PayTask.payV2 with the
 * order string, and that call blocks until Alipay answers. The answer map's resultStatus, result
 * and memo reach the callback through runOnUiThread, so the callback runs on the main thread.
 */
package com.pridenor.minimalist.scanning.util.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Runs an Alipay payment off the main thread and hands its answer back on the main thread.
 */
public class AlipayLauncher {
    private final Activity activity;
    private String orderInfo;
    private PayCallback callback;
    private boolean showLoading;

    public AlipayLauncher(Activity activity) {
        this.activity = activity;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public void pay() {
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, showLoading);
            activity.runOnUiThread(() -> {
                // callback is read only when the answer arrives, so a null callback drops the
                // result.
                if (callback != null) {
                    callback.onResult(result.get("resultStatus"), result.get("result"), result.get("memo"));
                }
            });
        }).start();
    }
}
