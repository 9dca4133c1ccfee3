// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

/** Describes one ad request. */
public class AdSlot {
    private String codeId;
    private float expressWidth, expressHeight;
    private int imageWidth, imageHeight, orientation, adCount = 1;
    private boolean supportDeepLink;

    private AdSlot() {}

    public String getCodeId() { return codeId; }
    public float getExpressViewAcceptedWidth() { return expressWidth; }
    public float getExpressViewAcceptedHeight() { return expressHeight; }
    public int getImgAcceptedWidth() { return imageWidth; }
    public int getImgAcceptedHeight() { return imageHeight; }
    public boolean isSupportDeepLink() { return supportDeepLink; }
    public int getOrientation() { return orientation; }
    public int getAdCount() { return adCount; }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) { slot.codeId = codeId; return this; }
        /** Accepted size of the express ad view, in dp. */
        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            slot.expressWidth = widthDp; slot.expressHeight = heightDp; return this;
        }
        /** Accepted image size, in px. */
        public Builder setImageAcceptedSize(int widthPx, int heightPx) {
            slot.imageWidth = widthPx; slot.imageHeight = heightPx; return this;
        }
        public Builder setSupportDeepLink(boolean support) { slot.supportDeepLink = support; return this; }
        public Builder setOrientation(int orientation) { slot.orientation = orientation; return this; }
        public Builder setAdCount(int count) { slot.adCount = count; return this; }
        public AdSlot build() { return slot; }
    }
}
