/*
 * Base for ad-aware screens. It registers for EventBus in onCreate, shows banners through
 * AdManager, and turns an AdCloseEvent into onAdClosed only for the activity whose full class name
 * is stored in pendingAdActivity. That static name is cleared before the hook runs, so each event
 * resumes at most one waiting screen.
 */
package com.pridenor.minimalist.scanning.ad;

import android.os.Bundle;
import android.view.ViewGroup;

import com.pridenor.minimalist.scanning.base.BaseActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAdActivity extends BaseActivity {
    protected void showBannerAd(ViewGroup adContainer) {
        if (AdConfig.isVip) {
            return;
        }
        AdManager.getInstance()
                .setActivity(this)
                .showBannerAd(adContainer);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adClose(AdCloseEvent event) {
        if (getClass().getName().equals(pendingAdActivity)) {
            pendingAdActivity = null;
            onAdClosed();
        }
    }

    protected void onAdClosed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerEventBus();
    }


    public static String pendingAdActivity; // 正在等待回调的activity的完整类名
    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    public static long adIntervalMillis = 2 * 60 * 1000;
    /**
     * 上次插屏广告展示的时间
     */
    public static long lastAdShownTime = 0;
}
