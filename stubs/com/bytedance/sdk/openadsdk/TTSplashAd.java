// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

import android.view.View;

/** A loaded splash ad. Its view reports onAdShow once attached, then onAdTimeOver 3000 ms later. */
public interface TTSplashAd {
    View getSplashView();
    void setSplashInteractionListener(AdInteractionListener listener);
    /** The stand-in always answers 4 (a download ad), so the app's download-listener path runs. */
    int getInteractionType();
    void setDownloadListener(TTAppDownloadListener listener);

    interface AdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        void onAdSkip();
        void onAdTimeOver();
    }
}
