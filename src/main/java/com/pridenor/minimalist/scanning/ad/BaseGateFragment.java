/*
 * Gates a tab's action behind a membership check or an ad prompt and calls onAccessGranted once
 * the user may go on. When AdConfig.isVip is set, checkAccessWithAd goes through login and
 * membership, and checkAccessWithCooldown grants at once. Otherwise both record this class's name
 * in BaseAdActivity.pendingAdActivity and ask AdManager for its prompt. adClose, received through
 * the EventBus registration made in onCreate, grants only when that shared static field names this
 * fragment's class.
 */
package com.pridenor.minimalist.scanning.ad;

import android.content.Intent;
import android.os.Bundle;

import com.pridenor.minimalist.scanning.base.BaseFragment;
import com.pridenor.minimalist.scanning.loginAndVip.ui.RegisterActivity;
import com.pridenor.minimalist.scanning.loginAndVip.ui.VipActivity;
import com.pridenor.minimalist.scanning.util.UserSession;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseGateFragment extends BaseFragment {
    /**
     * 验证权限（需要插屏广告参与）
     */
    protected void checkAccessWithAd() {
        if (AdConfig.isVip) {
            if (!UserSession.getInstance().isLoggedIn()) {
                // A user who is not logged in goes to registration first; only a logged-in member
                // is granted, and others are sent to the membership screen.
                RegisterActivity.launch(getActivity(), true);
            } else if (UserSession.getInstance().isVip()) {
                onAccessGranted();
            } else {
                activity.startActivity(new Intent(activity, VipActivity.class));
            }
        } else {
            // Must be recorded before the prompt, because showLoginOrVip can post the close event
            // before it returns.
            BaseAdActivity.pendingAdActivity = getClass().getName();
            AdManager.getInstance()
                    .setActivity(activity)
                    .showLoginOrVip(true, true);
        }
    }

    /**
     * 验证权限（基于可见间隔）
     */
    protected void checkAccessWithCooldown() {
        if (AdConfig.isVip) {
            onAccessGranted();
        } else {
            // Within adIntervalMillis of the last ad no prompt is shown; for example, 90000 ms
            // elapsed is under 120000 and passes.
            if (System.currentTimeMillis() - BaseAdActivity.lastAdShownTime < BaseAdActivity.adIntervalMillis) {
                onAccessGranted();
            } else {
                // Same hand-off as in checkAccessWithAd, with both prompt flags false.
                BaseAdActivity.pendingAdActivity = getClass().getName();
                AdManager.getInstance()
                        .setActivity(activity)
                        .showLoginOrVip(false, false);
            }
        }
    }

    /**
     * 处理事件（放行）
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adClose(AdCloseEvent event) {
        // The name is cleared before granting so a repeated event cannot grant a second time.
        if (getClass().getName().equals(BaseAdActivity.pendingAdActivity)) {
            BaseAdActivity.pendingAdActivity = null;
            onAccessGranted();
        }
    }
    /**
     * Subclasses override this to run the gated action; the default does nothing.
     */
    protected void onAccessGranted() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not only while it is on screen, so a close
        // event that arrives while the tab is hidden still grants; BaseFragment.onDestroy
        // unregisters.
        registerEventBus();
    }
}
