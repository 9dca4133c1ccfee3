/*
 * Payment-outcome callback; WechatPayTools reports -1 or -2 through it.
 */
package com.pridenor.minimalist.scanning.loginAndVip.wechatpay;

public interface OnRequestListener {
    /**
     * code 0 when paid, else the reason in msg.
     */
    void onCallback(int code, String msg);
}
