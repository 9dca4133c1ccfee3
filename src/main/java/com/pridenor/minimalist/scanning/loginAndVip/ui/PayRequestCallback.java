/*
 * Receives the outcome of a WeChat unified order and hands its code and message to
 * PayResultRunnable on the activity's UI thread, keeping the activity and order number it was
 * created with.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

import com.pridenor.minimalist.scanning.loginAndVip.wechatpay.OnRequestListener;

final class PayRequestCallback implements OnRequestListener {
    PayRequestCallback(VipActivity activity, String orderNo) {
        this.activity = activity;
        this.orderNo = orderNo;
    }

    @Override
    public final void onCallback(int code, String msg) {
        // The handling touches views and the loading dialog, so it is posted with runOnUiThread
        // and not run here.
        this.activity.runOnUiThread(new PayResultRunnable(this, code, msg));
    }

    final VipActivity activity;
    final String orderNo;
}
