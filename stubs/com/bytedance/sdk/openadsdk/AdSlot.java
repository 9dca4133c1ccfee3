// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

/** Describes one ad request. */
public class AdSlot {
    private String codeId;
    private float expressWidth, expressHeight;

    private AdSlot() {}

    public String getCodeId() { return codeId; }
    public float getExpressViewAcceptedWidth() { return expressWidth; }
    public float getExpressViewAcceptedHeight() { return expressHeight; }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) { slot.codeId = codeId; return this; }
        /** Accepted size of the express ad view, in dp. */
        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            slot.expressWidth = widthDp; slot.expressHeight = heightDp; return this;
        }
        /** The placeholder ads take none of these four. */
        public Builder setImageAcceptedSize(int widthPx, int heightPx) { return this; }
        public Builder setSupportDeepLink(boolean support) { return this; }
        public Builder setOrientation(int orientation) { return this; }
        public Builder setAdCount(int count) { return this; }
        public AdSlot build() { return slot; }
    }
}
