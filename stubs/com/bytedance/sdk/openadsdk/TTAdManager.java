// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Entry point after init; obtained from TTAdSdk.getAdManager(). */
public interface TTAdManager {
    TTAdNative createAdNative(Context context);

    /** Updates the personalised-ads choice of a started SDK. */
    void setPersonalizedAds(boolean on);
}
