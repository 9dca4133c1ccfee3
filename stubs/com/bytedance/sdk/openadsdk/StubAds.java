// Stand-in for the Pangle ad SDK (openadsdk), written from this app's callers; not the real SDK.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Implementation of the stand-in: every ad is a solid-coloured placeholder reading "广告". */
final class StubAds {
    static final int ERROR_CODE = -1;
    static final int INTERACTION_TYPE = 4;
    static final long SPLASH_MILLIS = 3000;
    private static final String TAG = "StubAdSdk";

    private StubAds() {}

    static Handler main() { return new Handler(Looper.getMainLooper()); }

    /** A coloured FrameLayout with a centred "广告" label. */
    static FrameLayout placeholder(Context context, int color) {
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(color);
        TextView label = new TextView(context);
        label.setText("广告");
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        label.setGravity(Gravity.CENTER);
        root.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /** A clickable text in the top-right corner of a placeholder. */
    static TextView corner(FrameLayout root, String text) {
        TextView button = new TextView(root.getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(0x66000000);
        button.setPadding(24, 12, 24, 12);
        root.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return button;
    }

    static final class Manager implements TTAdManager {
        @Override public TTAdNative createAdNative(Context context) { return new Native(context); }
        /** The placeholder ads are the same either way. */
        @Override public void setPersonalizedAds(boolean on) {}
    }

    static final class Native implements TTAdNative {
        private final Context context;

        Native(Context context) { this.context = context; }

        private static boolean missing(AdSlot slot) {
            return slot == null || TextUtils.isEmpty(slot.getCodeId());
        }

        @Override
        public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMs) {
            if (listener == null) return;
            // No ad is fetched: a local placeholder is posted to the main looper, so the only
            // error is an empty code id.
            main().post(() -> {
                if (missing(slot)) listener.onError(ERROR_CODE, "code id is empty");
                else listener.onSplashAdLoad(new Splash(context));
            });
        }

        @Override
        public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
            if (listener == null) return;
            main().post(() -> {
                if (missing(slot)) {
                    listener.onError(ERROR_CODE, "code id is empty");
                    return;
                }
                FullScreen ad = new FullScreen();
                listener.onFullScreenVideoAdLoad(ad);
                // Both cached callbacks fire right after the load, whereas the real SDK reports
                // caching only once the video has been downloaded.
                listener.onFullScreenVideoCached();
                listener.onFullScreenVideoCached(ad);
            });
        }

        @Override
        public void loadBannerExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
            if (listener == null) return;
            main().post(() -> {
                if (missing(slot)) listener.onError(ERROR_CODE, "code id is empty");
                else listener.onNativeExpressAdLoad(
                        new ArrayList<TTNativeExpressAd>(Collections.singletonList(new Express(context, slot))));
            });
        }
    }

    /** Reports onAdShow once attached, then onAdTimeOver after 3000 ms unless skipped or detached. */
    static final class Splash implements TTSplashAd {
        private final Context context;
        private final Handler handler = main();
        private FrameLayout view;
        private AdInteractionListener listener;
        private boolean shown, finished;
        private final Runnable timeOver = () -> {
            if (finished) return;
            finished = true;
            if (listener != null) listener.onAdTimeOver();
        };

        Splash(Context context) { this.context = context; }

        @Override
        public View getSplashView() {
            if (view != null) return view;
            final FrameLayout root = placeholder(context, 0xFF3F51B5);
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            root.setOnClickListener(v -> { if (listener != null) listener.onAdClicked(root, INTERACTION_TYPE); });
            corner(root, "跳过").setOnClickListener(v -> {
                if (finished) return;
                finished = true;
                handler.removeCallbacks(timeOver);
                if (listener != null) listener.onAdSkip();
            });
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (shown) return;
                    shown = true;
                    // Posted: the app sets its listener right after adding the view.
                    handler.post(() -> { if (listener != null && !finished) listener.onAdShow(root, INTERACTION_TYPE); });
                    handler.postDelayed(timeOver, SPLASH_MILLIS);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    handler.removeCallbacks(timeOver);
                }
            });
            return view = root;
        }

        @Override public void setSplashInteractionListener(AdInteractionListener l) { listener = l; }
        @Override public int getInteractionType() { return INTERACTION_TYPE; }

        @Override
        public void setDownloadListener(final TTAppDownloadListener l) {
            if (l != null) handler.post(l::onIdle);
        }
    }

    /** Shown as a full-screen dialog with a "关闭" button; dismissing it reports onAdClose. */
    static final class FullScreen implements TTFullScreenVideoAd {
        private FullScreenVideoAdInteractionListener listener;
        private Dialog dialog;

        @Override
        public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) { listener = l; }

        @Override
        public void showFullScreenVideoAd(Activity activity) {
            if (dialog != null) return;
            if (activity == null || activity.isFinishing()) {
                Log.w(TAG, "showFullScreenVideoAd: no usable activity, nothing shown");
                return;
            }
            FrameLayout root = placeholder(activity, 0xFF37474F);
            root.setOnClickListener(v -> { if (listener != null) listener.onAdVideoBarClick(); });
            final Dialog d = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            d.setContentView(root);
            d.setOnDismissListener(di -> { if (listener != null) listener.onAdClose(); });
            corner(root, "关闭").setOnClickListener(v -> d.dismiss());
            dialog = d;
            d.show();
            // Only onAdShow, onAdVideoBarClick and onAdClose are ever reported here; the real SDK
            // also sends onVideoComplete and onSkippedVideo as its video ends or is skipped.
            main().post(() -> { if (listener != null) listener.onAdShow(); });
        }
    }

    /** render() hands over a placeholder banner with a "×" that opens the dislike dialog. */
    static final class Express implements TTNativeExpressAd {
        private final Context context;
        private final AdSlot slot;
        private ExpressAdInteractionListener listener;
        private TTDislikeDialogAbstract dislikeDialog;
        private FrameLayout view;

        Express(Context context, AdSlot slot) {
            this.context = context;
            this.slot = slot;
        }

        @Override public void setSlideIntervalTime(int intervalMs) { /* one placeholder: nothing rotates */ }
        @Override public void setExpressInteractionListener(ExpressAdInteractionListener l) { listener = l; }
        @Override public void setDislikeDialog(TTDislikeDialogAbstract dialog) { dislikeDialog = dialog; }

        @Override
        public DislikeInfo getDislikeInfo() {
            // The reasons are a fixed list, whereas the real SDK's reasons come with the ad it
            // loads.
            List<FilterWord> words = new ArrayList<>();
            words.add(new FilterWord("不感兴趣"));
            words.add(new FilterWord("内容重复"));
            words.add(new FilterWord("举报广告")
                    .addOption(new FilterWord("内容低俗"))
                    .addOption(new FilterWord("虚假欺诈")));
            return new DislikeInfo(words, new PersonalizationPrompt());
        }

        @Override
        public void render() {
            // Rendering never fails here, so onRenderFail is never called.
            main().post(() -> {
                if (view == null) view = build();
                if (listener == null) return;
                listener.onRenderSuccess(view, slot.getExpressViewAcceptedWidth(), slot.getExpressViewAcceptedHeight());
                listener.onAdShow(view, INTERACTION_TYPE);
            });
        }

        private FrameLayout build() {
            final FrameLayout root = placeholder(context, 0xFF607D8B);
            float heightDp = slot.getExpressViewAcceptedHeight() > 0 ? slot.getExpressViewAcceptedHeight() : 60;
            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp,
                    context.getResources().getDisplayMetrics());
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
            root.setOnClickListener(v -> { if (listener != null) listener.onAdClicked(root, INTERACTION_TYPE); });
            corner(root, "×").setOnClickListener(v -> { if (dislikeDialog != null) dislikeDialog.show(); });
            return root;
        }
    }
}
