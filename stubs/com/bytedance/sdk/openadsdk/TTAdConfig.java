// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

/** Settings handed to TTAdSdk.init. */
public class TTAdConfig {
    private String appId;
    private String appName;
    private boolean useTextureView;
    private boolean personalizedAds = true;

    private TTAdConfig() {}

    public String getAppId() { return appId; }
    public String getAppName() { return appName; }
    public boolean isUseTextureView() { return useTextureView; }
    public boolean isPersonalizedAds() { return personalizedAds; }

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) { config.appId = appId; return this; }
        public Builder appName(String appName) { config.appName = appName; return this; }
        public Builder useTextureView(boolean use) { config.useTextureView = use; return this; }
        /** Personalised ads; on unless set. */
        public Builder personalizedAds(boolean on) { config.personalizedAds = on; return this; }
        public TTAdConfig build() { return config; }
    }
}
