/*
 * A singleton that init creates with the application context; it builds the SDK API and registers
 * the app id. init must run before getInstance, which returns null until then. login sends an
 * authorization request with the snsapi_userinfo scope.
 */
package com.pridenor.minimalist.scanning.util;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat sign-in through the WeChat SDK; without the WeChat app it reports failure.
 */
public class WeChatLogin {
    private static WeChatLogin instance;
    private final IWXAPI api;

    public interface LoginCallback {
        void onSuccess(String code);

        void onFail();

        void onCancel();
    }

    private WeChatLogin(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    public static void init(Context context, String appId) {
        instance = new WeChatLogin(context.getApplicationContext(), appId);
    }

    public static WeChatLogin getInstance() {
        return instance;
    }

    public void login(LoginCallback callback) {
        if (!api.isWXAppInstalled()) {
            callback.onFail();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        // When the send succeeds, no callback is called here; nothing in this class calls
        // onSuccess or onCancel.
        if (!api.sendReq(req)) {
            callback.onFail();
        }
    }
}
