/*
 * Wraps start-up of the ad SDK behind one init call and gives out its manager. When the SDK does
 * not yet report success, init builds the config from the app context, the app name and
 * AdManager's personalised-ads setting. Otherwise init skips start-up and only posts success to
 * the callback. getAdManager returns the SDK's manager directly.
 */
package com.pridenor.minimalist.scanning.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.pridenor.minimalist.scanning.App;
import com.pridenor.minimalist.scanning.R;

/**
 * Starts the ad SDK and hands out its manager.
 */
public final class AdSdkHolder {
    private static final String APP_ID = "YOUR_PANGLE_APP_ID";

    private AdSdkHolder() {
    }

    /**
     * Starts the SDK with the app context, app name and the saved personalised-ads choice. Once it
     * has started, later calls only report success (on the main looper).
     */
    public static void init(final TTAdSdk.InitCallback callback) {
        if (TTAdSdk.isInitSuccess()) {
            if (callback != null) {
                // Posted rather than called directly, so the callback never runs inside this call.
                new Handler(Looper.getMainLooper()).post(callback::success);
            }
            return;
        }
        Context context = App.getContext();
        TTAdConfig config = new TTAdConfig.Builder()
                .appId(APP_ID)
                .appName(context.getString(R.string.app_name))
                .useTextureView(true)
                .personalizedAds(AdManager.isPersonalizedOn())
                .build();
        TTAdSdk.init(context, config, callback);
    }

    public static TTAdManager getAdManager() {
        return TTAdSdk.getAdManager();
    }
}
