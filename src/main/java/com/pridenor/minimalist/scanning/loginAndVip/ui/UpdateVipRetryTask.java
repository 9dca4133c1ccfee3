/*
 * Delayed retry posted by VipUpdateCallback after a non-200 reply; it reruns updateVip for the
 * same order number.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

final class UpdateVipRetryTask implements Runnable {
    UpdateVipRetryTask(VipUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        VipActivity.callUpdateVip(this.callback.activity, this.callback.orderNo);
    }

    final VipUpdateCallback callback;
}
