// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

/** Settings handed to TTAdSdk.init. */
public class TTAdConfig {
    private String appId;

    private TTAdConfig() {}

    public String getAppId() { return appId; }

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) { config.appId = appId; return this; }
        /** The placeholder ads take none of these three. */
        public Builder appName(String appName) { return this; }
        public Builder useTextureView(boolean use) { return this; }
        public Builder personalizedAds(boolean on) { return this; }
        public TTAdConfig build() { return config; }
    }
}
