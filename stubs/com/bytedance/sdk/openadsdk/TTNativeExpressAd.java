// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

import android.view.View;

/** A loaded express (banner) ad; render() hands its view over in onRenderSuccess. */
public interface TTNativeExpressAd {
    void setSlideIntervalTime(int intervalMs);
    void setExpressInteractionListener(ExpressAdInteractionListener listener);
    DislikeInfo getDislikeInfo();
    /** Shown when the "×" in the ad view is tapped. */
    void setDislikeDialog(TTDislikeDialogAbstract dialog);
    void render();

    interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        void onRenderFail(View view, String msg, int code);
        /** width and height are in dp. */
        void onRenderSuccess(View view, float width, float height);
    }
}
