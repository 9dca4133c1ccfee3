/*
 * Delayed retry posted by VipUpdateErrorCallback after a failed request; it reruns updateVip with
 * the same activity and order number.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

final class UpdateVipErrorRetryTask implements Runnable {
    UpdateVipErrorRetryTask(VipUpdateErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        VipActivity.callUpdateVip(this.callback.activity, this.callback.orderNo);
    }

    final VipUpdateErrorCallback callback;
}
