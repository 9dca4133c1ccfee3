/*
 * Immutable order value: every field is final and set once, in the order orderNo, price, body,
 * packageName, notifyUrl. Swapping two String arguments still compiles.
 */
package com.pridenor.minimalist.scanning.loginAndVip.wechatpay;

/**
 * A WeChat Pay order: number, price in fen, description, the app's package and the notify url.
 */
public class WechatModel {
    public final String orderNo;
    public final String price;
    public final String body;
    public final String packageName;
    public final String notifyUrl;

    public WechatModel(String orderNo, String price, String body, String packageName, String notifyUrl) {
        this.orderNo = orderNo;
        this.price = price;
        this.body = body;
        this.packageName = packageName;
        this.notifyUrl = notifyUrl;
    }
}
