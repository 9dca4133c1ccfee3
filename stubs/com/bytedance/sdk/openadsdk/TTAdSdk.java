// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/** Starts the SDK. State is process-wide (static). */
public final class TTAdSdk {
    private static final TTAdManager MANAGER = new StubAds.Manager();
    private static volatile boolean initSuccess;

    private TTAdSdk() {}

    /**
     * Reports success() on the main looper (fail(code, msg) if the config
     * or its app id is missing). isInitSuccess() turns true just before success() runs.
     */
    public static void init(Context context, final TTAdConfig config, final InitCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        // Any non-empty app id succeeds, since nothing is checked against the ad service.
        if (config == null || TextUtils.isEmpty(config.getAppId())) {
            main.post(() -> { if (callback != null) callback.fail(StubAds.ERROR_CODE, "app id is empty"); });
            return;
        }
        main.post(() -> {
            initSuccess = true;
            if (callback != null) callback.success();
        });
    }

    public static boolean isInitSuccess() { return initSuccess; }

    /** Usable before init too (the stand-in then loads ads all the same). */
    public static TTAdManager getAdManager() { return MANAGER; }

    public interface InitCallback {
        void success();
        void fail(int code, String msg);
    }
}
