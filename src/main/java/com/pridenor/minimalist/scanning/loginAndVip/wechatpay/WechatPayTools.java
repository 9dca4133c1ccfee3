/*
 * Checks for the WeChat app through the SDK's IWXAPI and answers the listener synchronously,
 * before the method returns.
 */
package com.pridenor.minimalist.scanning.loginAndVip.wechatpay;

import android.app.Activity;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Stand-in for WeChat Pay, through the WeChat SDK. The order can't be placed without the WeChat
 * app, and the merchant's order service is not reached from here, so the payment is reported as
 * not made.
 */
public class WechatPayTools {
    public static void wechatPayUnifyOrder(Activity activity, String appId, String mchId, String key,
                                           WechatModel model, OnRequestListener listener) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        // Without the app the listener gets -1 with 未安装微信; with the app it gets -2 with 支付失败.
        if (!api.isWXAppInstalled()) {
            listener.onCallback(-1, "未安装微信");
            return;
        }
        listener.onCallback(-2, "支付失败");
    }
}
