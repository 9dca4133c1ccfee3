/*
 * Startup screen that fetches remote config, decides whether ads are shown, and then opens the
 * main screen, with or without a splash ad first. initViews chooses one of two config requests.
 * One is per flag, used when a flag other than "1" and an ad code id are known. The other is keyed
 * by package name and also stores the ad ids. Both retry until a third failure and set the shared
 * statics AdConfig.isVip, AdConfig.adMode and BaseAdActivity.adIntervalMillis. Both end in
 * scheduleSplash, which posts initAdAndShowSplash after 500 ms. That call initialises the ad SDK
 * if needed and loads the splash ad.
 */
package com.pridenor.minimalist.scanning.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ad.AdConfig;
import com.pridenor.minimalist.scanning.ad.AdSdkHolder;
import com.pridenor.minimalist.scanning.ad.BaseAdActivity;
import com.pridenor.minimalist.scanning.ad.ScreenUtils;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.loginAndVip.model.AdConfigModel;
import com.pridenor.minimalist.scanning.util.QqConfigLoader;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.rxjava.rxlife.ObservableLife;
import com.rxjava.rxlife.RxLife;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

import io.reactivex.rxjava3.observers.DefaultObserver;
import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

public class LauncherActivity extends BaseActivity {
    /**
     * Assigned by the ButterKnife binding class and set back to null on unbind, so the uses below
     * check it for null.
     */
    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.splash_container)
    FrameLayout mSplashContainer;
    /**
     * Counts attempts starting at 1 and is shared by both config requests. With the check
     * retryCount > 2, a request is retried twice, and the third failure goes on to scheduleSplash.
     */
    private int retryCount = 1;

    /**
     * 是否走开屏来展示缩小版开屏
     */
    private boolean useReducedSplash = false;
    /**
     * Bound to the main looper, so the delayed splash start runs on the UI thread. onDestroy
     * clears its queue.
     */
    private final Handler splashHandler = new Handler(Looper.getMainLooper());

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    @Override
    protected void initViews() {
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task was reopened. This instance then
        // finishes without repeating config and ad loading.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            //被带到前台时直接结束
            finish();
            return;
        }
        QqConfigLoader.fetchCustomerQq();
        //加载数据
        UserSession.getInstance().loadUser();
        // Example: flag "1" or an empty code id selects requestChannelConfig, while flag "abc"
        // with a nonempty code id selects requestAdConfig.
        if (!"1".equals(AdConfig.getSplashFlag()) && !TextUtils.isEmpty(AdConfig.getAppCodeId())) {
            //按渠道标识请求广告配置
            requestAdConfig();
        } else {
            //请求全部配置
            requestChannelConfig();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 and 0 removes the exit animation of this screen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        if (mSplashContainer != null) {
            mSplashContainer.removeAllViews();
        }
        // A splash still waiting for its delay is dropped with the screen.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startMainActivity() {
        startActivity(new Intent(context, MainActivity.class));
        // Finishing here takes the launcher off the back stack, so Back from the main screen does
        // not return to it.
        finish();
    }

    private void requestAdConfig() {
        RxHttpFormParam httpRequest = RxHttp.postForm("api/queryConfigByKey");
        httpRequest.add("key", AdConfig.getSplashFlag()); //渠道标识
        // RxLife.toMain delivers results on the main thread and ties the subscription to this
        // activity's lifecycle.
        httpRequest.asClass(AdConfigModel.class).to(RxLife.toMain(this)).subscribe(new DefaultObserver<AdConfigModel>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable throwable) {
                // After the third failure the flow goes on with whatever AdConfig already holds.
                if (retryCount > 2) {
                    scheduleSplash();
                } else {
                    retryCount++;
                    requestAdConfig();
                }
            }

            @Override
            public void onNext(AdConfigModel adConfigModel) {
                // Only code 200 with a non-null obj map sets adMode and the interval. Any other
                // response only sets isVip from closeAd, where 1 means ad-free.
                if (adConfigModel.getCode() == 200) {
                    Map<String, String> obj = adConfigModel.getObj();
                    if (obj != null) {
                        String status = obj.get("status");
                        // Status "0" together with a value of "1.1" (case ignored) under this
                        // build's channel key turns ads off outright.
                        if ("0".equals(status) && "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)))) {
                            AdConfig.isVip = true;
                        } else {
                            String channel = getString(R.string.channel);
                            // Example: for channel "xiaomi", or when closeAd is -1, isVip follows
                            // whether the channel value is "1.1". For "huawei" or "vivo" with any
                            // other closeAd, closeAd decides, and 1 means ad-free.
                            if (adConfigModel.getCloseAd() == -1 || (!"huawei".equals(channel) && !"vivo".equals(channel))) {
                                AdConfig.isVip = "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)));
                            } else {
                                AdConfig.isVip = adConfigModel.getCloseAd() == 1;
                            }
                        }

                        //根据后台配置请求广告
                        AdConfig.adMode = adConfigModel.getVacation();

                        // Status "0" forces mode 0 with a 120 s interval. Otherwise vacation modes
                        // 0, 1 and 2 give 120 s, 60 s and 30 s, and any other mode leaves
                        // adIntervalMillis unchanged.
                        if ("0".equals(status)) {
                            BaseAdActivity.adIntervalMillis = 120000L;
                            //走默认的广告模式
                            AdConfig.adMode = 0;
                        } else {
                            if (AdConfig.adMode == 0) {
                                BaseAdActivity.adIntervalMillis = 120000L;
                            } else if (AdConfig.adMode == 1) {
                                BaseAdActivity.adIntervalMillis = 60000L;
                            } else if (AdConfig.adMode == 2) {
                                BaseAdActivity.adIntervalMillis = 30000L;
                            }
                        }
                    } else
                        AdConfig.isVip = adConfigModel.getCloseAd() == 1;
                } else
                    AdConfig.isVip = adConfigModel.getCloseAd() == 1;
                // Runs for every successful response, so the config is applied before the splash
                // delay starts.
                scheduleSplash();
            }
        });

    }


    private void initUmeng() {
        // Completes the UMConfigure setup begun by preInit in App, using this build's channel
        // string. It is reached only when ads are to be shown.
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", getString(R.string.channel), 1, "");
        // AUTO mode lets the SDK record activity pages by itself.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }


    private void initAdAndShowSplash() {
        // VIP users skip both ad SDK init and the full analytics init.
        if (AdConfig.isVip) {
            startMainActivity();
            return;
        }
        initUmeng();
        Log.i("广告TAG", "开始初始化");
        // If the SDK was already initialised in this process, loading starts at once instead of
        // waiting for another init callback.
        if (TTAdSdk.isInitSuccess()) {
            Log.i("广告TAG", "初始化成功1");
            loadSplashAd();
            return;
        }
        // 初始化广告SDK
        AdSdkHolder.init(new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                Log.i("广告TAG", "初始化成功");
                loadSplashAd();
            }

            @Override
            public void fail(int code, String msg) {
                Log.i("广告TAG", "初始化失败");
                // 初始化失败则标志为vip状态
                AdConfig.isVip = true;
                //跳转主界面
                startMainActivity();
            }
        });
    }

    /**
     * 加载开屏广告
     */
    private void loadSplashAd() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        //表示期望广告view的宽度大小
        float expressWidth = ScreenUtils.getScreenWidthDp(this);
        //表示期望图片的宽高
        int imageWidth = ScreenUtils.getScreenWidth(this);
        // Image sizes are in pixels and express sizes are in dp, so the pixel height is converted
        // with px2dp for expressHeight.
        int imageHeight = ScreenUtils.getScreenHeight(this);
        //表示期望广告view的高度大小
        float expressHeight = ScreenUtils.px2dp(this, imageHeight);

        // Example: on a 2400 px tall screen the image height becomes 1920 px, and the express
        // height becomes four fifths of its dp value.
        if (useReducedSplash) {
            expressHeight = expressHeight * 4f / 5;
            imageHeight = (int) (imageHeight * 4 / 5f);
        }
        TTAdNative tadNative = AdSdkHolder.getAdManager().createAdNative(this);

        AdSlot splashAdSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getAppCodeId())
                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .setImageAcceptedSize(imageWidth, imageHeight)
                .build();
        //超时设置为3秒，超过该时间SplashAdListener的onTimeout方法会被调用
        int timeout = 3000;
        // The 3000 ms timeout is passed as the last argument. onError and onTimeout both go
        // straight to the main screen.
        tadNative.loadSplashAd(splashAdSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("广告TAG", String.valueOf(message));
                startMainActivity();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d("广告TAG", "开屏广告请求成功");
                // With a null ad nothing is shown, and startMainActivity is not called from this
                // path.
                if (ad == null) {
                    return;
                }
                //获取SplashView
                View view = ad.getSplashView();
                // The view is attached only while the activity is alive and the container is
                // bound. Otherwise the main screen opens at once.
                if (view != null && mSplashContainer != null && !LauncherActivity.this.isFinishing()) {
                    mSplashContainer.removeAllViews();
                    //把SplashView 添加到ViewGroup中
                    mSplashContainer.addView(view);
                    mSplashContainer.setVisibility(View.VISIBLE);
                    // In VIP state the ad stays visible, but clicks on both the container and the
                    // ad view are disabled.
                    if (AdConfig.isVip) {
                        mSplashContainer.setClickable(false);
                        mSplashContainer.setEnabled(false);
                        view.setClickable(false);
                        view.setEnabled(false);
                    }
                } else {
                    startMainActivity();
                }

                // Skip and time-over both open the main screen, while click and show only log.
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d("广告TAG", "onAdClicked");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d("广告TAG", "onAdShow");
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d("广告TAG", "onAdSkip");
                        startMainActivity();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d("广告TAG", "onAdTimeOver");
                        startMainActivity();
                    }
                });
                // 下载类广告
                if (ad.getInteractionType() == 4) {
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean started = false;

                        @Override
                        public void onIdle() {

                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!started) {

                                started = true;
                            }

                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                        }
                    });
                }
            }

            //超时处理：如果超过了指定时间，既没有回调onSplashAdLoad和onError,那么走此方法
            @Override
            public void onTimeout() {
                startMainActivity();
            }
        }, timeout);
    }


    private void requestChannelConfig() {
        RxHttpFormParam httpRequest = RxHttp.postForm("api/queryConfigByKey");
        // Keyed by the package name, this request returns the full config map from which the ad
        // ids below are read.
        httpRequest.add("key", "com.pridenor.minimalist.scanning");
        ObservableLife<AdConfigModel> channelConfig = httpRequest.asClass(AdConfigModel.class).to(RxLife.toMain(this));
        channelConfig.subscribe(new DefaultObserver<AdConfigModel>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable throwable) {
                if (retryCount > 2) {
                    scheduleSplash();
                } else {
                    retryCount++;
                    requestChannelConfig();
                }
            }

            @Override
            public void onNext(AdConfigModel adConfigModel) {
                if (adConfigModel.getCode() == 200) {
                    Map<String, String> obj = adConfigModel.getObj();
                    if (obj != null) {
                        //获取推广flag
                        String splashFlag = obj.get("appName");
                        // Each value comes from a fixed key: the flag from "appName", the splash
                        // code id from "huawei", the channel from "vivo", the full-screen video id
                        // from "xiaomi" and the banner id from "oppo".
                        AdConfig.setSplashFlag(splashFlag);

                        //获取开屏广告Id
                        String appCodeId = obj.get("huawei");
                        AdConfig.setAppCodeId(appCodeId);
                        //获取渠道
                        String channel = obj.get("vivo");
                        AdConfig.setChannel(channel);

                        String full_screen_video = obj.get("xiaomi");
                        AdConfig.setFullScreenCodeId(full_screen_video);

                        String banner = obj.get("oppo");
                        AdConfig.setBannerCodeId(banner);

                        String channel1 = getString(R.string.channel);
                        // Same closeAd and channel rule as in requestAdConfig, but this path has
                        // no status "0" shortcut for isVip.
                        if (adConfigModel.getCloseAd() == -1 || (!"huawei".equals(channel1) && !"vivo".equals(channel1))) {
                            AdConfig.isVip = "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)));
                        } else {
                            AdConfig.isVip = adConfigModel.getCloseAd() == 1;
                        }

                        //根据后台配置请求广告
                        AdConfig.adMode = adConfigModel.getVacation();
                        // status is read after adMode is taken from vacation, so status "0"
                        // overrides adMode to 0.
                        String status = obj.get("status");

                        if ("0".equals(status)) {
                            BaseAdActivity.adIntervalMillis = 120000L;
                            //走默认的广告模式
                            AdConfig.adMode = 0;
                        } else {
                            if (AdConfig.adMode == 0) {
                                BaseAdActivity.adIntervalMillis = 120000L;
                            } else if (AdConfig.adMode == 1) {
                                BaseAdActivity.adIntervalMillis = 60000L;
                            } else if (AdConfig.adMode == 2) {
                                BaseAdActivity.adIntervalMillis = 30000L;
                            }
                        }
                    } else
                        AdConfig.isVip = adConfigModel.getCloseAd() == 1;
                } else {
                    AdConfig.isVip = adConfigModel.getCloseAd() == 1;
                }
                scheduleSplash();
            }
        });
    }

    private void scheduleSplash() {
        // An empty splash code id leaves no ad to request. isVip is set true, and the delayed call
        // then goes straight to the main screen.
        if (TextUtils.isEmpty(AdConfig.getAppCodeId()))
            AdConfig.isVip = true;
        // If the activity is destroyed before the 500 ms delay ends, onDestroy removes this
        // pending call.
        splashHandler.postDelayed(() -> {
            initAdAndShowSplash();
        }, 500);
    }

}
