/*
 * Singleton around the ad SDK's TTAdNative that shows full-screen video ads, banner ads and a VIP
 * prompt. setActivity must be called before the show methods, because loaded ads, the dislike
 * dialog and the VIP flow all use that stored activity. In the full-screen flow, each early
 * return, each load error and the ad's close post an AdCloseEvent, which BaseAdActivity uses to
 * resume a waiting screen. The personalised-ads choice is stored in SharedPreferences and is also
 * pushed to the SDK once the SDK reports a successful init.
 */
package com.pridenor.minimalist.scanning.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.pridenor.minimalist.scanning.App;
import com.pridenor.minimalist.scanning.loginAndVip.ui.RegisterActivity;
import com.pridenor.minimalist.scanning.loginAndVip.ui.VipActivity;
import com.pridenor.minimalist.scanning.loginAndVip.ui.VipPromptDialog;
import com.pridenor.minimalist.scanning.loginAndVip.ui.VipDialogListener;
import com.pridenor.minimalist.scanning.util.UserSession;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class AdManager {
    @SuppressLint("StaticFieldLeak")
    private static AdManager instance;
    private Activity activity;
    private TTAdNative adNative;

    private AdManager() {
        // The loader is created from the application context. getInstance creates it again if this
        // left it null.
        adNative = AdSdkHolder.getAdManager().createAdNative(App.getContext());
    }

    /** Personalised ads, kept in SharedPreferences (default on) and read by AdSdkHolder.init. */
    public static boolean isPersonalizedOn() {
        // Reads key personalized from the private ad_prefs file and returns true when the key was
        // never written.
        return App.getContext().getSharedPreferences("ad_prefs", Context.MODE_PRIVATE).getBoolean("personalized", true);
    }

    public static void setPersonalized(boolean on) {
        App.getContext().getSharedPreferences("ad_prefs", Context.MODE_PRIVATE).edit().putBoolean("personalized", on).apply();
        // The preference is always written with apply(). The live SDK setting changes only when
        // TTAdSdk reports a successful init.
        if (TTAdSdk.isInitSuccess()) AdSdkHolder.getAdManager().setPersonalizedAds(on);
    }

    private void postAdClosedEvent() {
        // 广告关闭事件
        EventBus.getDefault().post(new AdCloseEvent());
    }

    /**
     * Creation is lazy and not synchronised. The loader is also recreated on every call that finds
     * it null.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        if (instance.adNative == null) {
            instance.adNative = AdSdkHolder.getAdManager().createAdNative(App.getContext());
        }
        return instance;
    }

    /**
     * 显示弹窗式广告
     */
    public void showInterstitialAd() {
        // With no loader, ads disabled or a VIP user, the close event is posted at once, so a
        // waiting screen continues as if an ad had closed.
        if (adNative == null || !AdConfig.adsEnabled || AdConfig.isVip) {
            postAdClosedEvent();
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getFullScreenCodeId()) //广告位id
                .setExpressViewAcceptedSize(500, 500) // 期望模板广告view的size
                .setSupportDeepLink(true) // 是否支持 DeepLink
                .setOrientation(1) // 期望视频的播放方向
                .build();
        // Only onError and onAdClose post the close event. A successful load is shown immediately,
        // and the cached callbacks do nothing.
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i("广告TAG", "插屏广告，"+code + " : " + message);
                postAdClosedEvent();
            }

            @Override
            public void onFullScreenVideoAdLoad(final TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        Log.d("广告TAG", "Callback --> 插屏广告 show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d("广告TAG", "Callback --> 插屏广告 bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d("广告TAG", "Callback --> 插屏广告 close");
                        postAdClosedEvent();
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d("广告TAG", "Callback --> 插屏广告 complete");
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.d("广告TAG", "Callback --> 插屏广告 skipped");
                    }
                });
                // Shown in the activity most recently passed to setActivity, which may differ from
                // the one set when the load began.
                ad.showFullScreenVideoAd(activity);
            }

            @Override
            public void onFullScreenVideoCached() {

            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {

            }
        });
    }

    public AdManager setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public void showBannerAd(ViewGroup container) {
        // Unlike the full-screen flow, a skipped banner posts no event.
        if (adNative == null || !AdConfig.adsEnabled || AdConfig.isVip) {
            return;
        }
        // Up to 3 ads at 600x90 are requested, but only the first returned one is used.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getBannerCodeId()) //广告位id
                .setSupportDeepLink(true)
                .setAdCount(3) // 请求广告数量
                .setExpressViewAcceptedSize(600, 90) // 期望模板广告view的size
                .build();
        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("广告TAG", "showBannerBottom code==" + code + ", message = " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads.get(0) == null) {
                    return;
                }
                final TTNativeExpressAd ad = ads.get(0);
                // Slide interval of 15 * 1000 = 15000 ms.
                ad.setSlideIntervalTime(15 * 1000);
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // The rendered view replaces whatever the container held, so repeated
                        // loads do not stack banners.
                        if (container != null) {
                            container.removeAllViews();
                            container.addView(view);
                        }
                    }
                });
                DislikeInfo dislikeInfo = ad.getDislikeInfo();
                // The custom dialog is attached only when the SDK supplies at least one filter
                // word. Picking any option empties the container.
                if (dislikeInfo != null && dislikeInfo.getFilterWords() != null && !dislikeInfo.getFilterWords().isEmpty()) {
                    final DislikeDialog dialog = new DislikeDialog(activity, dislikeInfo);
                    dialog.setListener(new DislikeDialog.OnFilterSelectedListener() {
                        @Override
                        public void onFilterSelected(FilterWord filterWord) {
                            container.removeAllViews();
                        }
                    });
                    ad.setDislikeDialog(dialog);
                }

                // Rendering starts last, after both listeners are set, so onRenderSuccess can
                // place the view.
                ad.render(); // 调用render开始渲染广告
            }
        });
    }

    /**
     * When ads are off or the user is VIP: if isGate is set and ads are enabled, which here means
     * a VIP user, a logged-out user goes to registration and a logged-in one to VipActivity; any
     * other case only posts the close event. Otherwise the VIP prompt is shown, and asking for an
     * ad runs showInterstitialAd. For example, with ads enabled, isVip true, isGate true and a
     * logged-in user, VipActivity opens.
     */
    public void showLoginOrVip(boolean isGate, boolean adAvailable) {
        if (!AdConfig.adsEnabled || AdConfig.isVip) {
            if (isGate && AdConfig.adsEnabled) {
                if (!UserSession.getInstance().isLoggedIn()) {
                    RegisterActivity.launch(activity, true);
                } else {
                    activity.startActivity(new Intent(activity, VipActivity.class));
                }
            } else {
                postAdClosedEvent();
            }
            return;
        }
        // adAvailable is passed straight to the dialog. onAlreadyVip only posts the close event.
        VipPromptDialog.showVipDialog(activity, new VipDialogListener() {
            @Override
            public void onAlreadyVip() {
                postAdClosedEvent();
            }

            @Override
            public void onAdRequested() {
                showInterstitialAd();
            }
        }, adAvailable);
    }
}
