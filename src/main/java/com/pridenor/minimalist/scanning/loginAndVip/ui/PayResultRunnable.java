/*
 * Handles a WeChat order result on the UI thread. Code 0 starts the server VIP update for the
 * callback's order number and leaves the loading dialog up until the update callbacks hide it. Any
 * other code hides the loading dialog and shows the message as an error tip on the top bar.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

import android.view.View;

import com.pridenor.minimalist.scanning.ViewIds;

final class PayResultRunnable implements Runnable {
    PayResultRunnable(PayRequestCallback callback, int code, String message) {
        this.callback = callback;
        this.code = code;
        this.message = message;
    }

    @Override
    public final void run() {
        if (this.code == 0) {
            VipActivity.callUpdateVip(this.callback.activity, this.callback.orderNo);
        } else {
            VipActivity.callDismissLoading(this.callback.activity);
            VipActivity activity = this.callback.activity;
            View topBar = activity.findCachedView(ViewIds.topBar);
            VipActivity.callShowTopBarTip(activity, topBar, this.message);
        }

    }

    final PayRequestCallback callback;
    final int code;
    final String message;
}
