/*
 * Exercises the Home tab's access gate end to end on a live MainActivity: a tap on a Home button
 * either opens its dialog, shows a VipPromptDialog, or starts RegisterActivity, depending on the
 * ad settings, the user and the time since the last ad. Every test starts logged out with recorded
 * dialogs cleared, and a test sets its own state before it taps. The tests then follow the
 * interstitial's close, which arrives as an AdCloseEvent, through
 * BaseAdActivity.pendingAdActivity. A last test checks that the personalised-ads switch on the
 * Mine tab survives an activity restart.
 */
package com.pridenor.minimalist.scanning;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pridenor.minimalist.scanning.activity.MainActivity;
import com.pridenor.minimalist.scanning.activity.RecordListActivity;
import com.pridenor.minimalist.scanning.ad.AdCloseEvent;
import com.pridenor.minimalist.scanning.ad.AdConfig;
import com.pridenor.minimalist.scanning.ad.AdManager;
import com.pridenor.minimalist.scanning.ad.AdSdkHolder;
import com.pridenor.minimalist.scanning.ad.BaseAdActivity;
import com.pridenor.minimalist.scanning.fragment.HomeFragment;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.loginAndVip.ui.RegisterActivity;
import com.pridenor.minimalist.scanning.loginAndVip.ui.VipPromptDialog;
import com.pridenor.minimalist.scanning.util.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The access gate on the Home tab, the interstitial behind it and the personalised-ads switch on Mine. */
@RunWith(RobolectricTestRunner.class)
public class AdGateTest {
    /**
     * Rebuilt for every test so that no tab state or EventBus registration carries over from the
     * test before.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Order matters here: the ad state, the full-screen code id and the logged-out session are set
     * before MainActivity is built, because its tabs read them while they are created.
     */
    @Before
    public void setUp() {
        TestSupport.resetAds(false);
        AdConfig.setFullScreenCodeId("946000002");
        UserSession.getInstance().saveUser(null);
        // Clears the dialogs Robolectric has recorded, so that getLatestDialog() returns null
        // until this test shows one.
        ShadowDialog.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Destroyed so that its tabs leave EventBus. */
    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Idling the main looper runs the work the click posted, so the returned dialog is the one the
     * tap opened. It is null when the tap only starts an activity, and the ad-off test relies on
     * that.
     */
    private Dialog tap(int buttonId) {
        main.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The image dialog (dialog_img) is the one holding the album button. */
    private static boolean isImageDialog(Dialog d) {
        return d != null && d.isShowing() && d.findViewById(R.id.iv_img_album) != null;
    }

    /**
     * Depth-first search over the view tree that returns the first TextView, in child order, whose
     * text equals the given string. contentEquals is used so styled CharSequence text still
     * matches. It returns null when nothing matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void imageButtonPastIntervalPromptsThenAdThenImageDialog() {
        Dialog prompt = tap(R.id.qib_home_image);
        assertTrue(prompt instanceof VipPromptDialog);
        View adButton = prompt.findViewById(R.id.showAd);
        assertEquals(View.VISIBLE, adButton.getVisibility());

        // Taken before the click so that the timestamp the ad button records can be checked to be
        // no earlier than the click.
        long before = System.currentTimeMillis();
        adButton.performClick();
        assertFalse(prompt.isShowing());
        assertTrue(BaseAdActivity.lastAdShownTime >= before);
        // The ad opens asynchronously, so the test polls until a dialog other than the prompt has
        // become the latest one.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != prompt);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertFalse(isImageDialog(ad));

        // Closing the ad through the view that reads 关闭 is what lets the waiting Home action go on
        // to the image dialog and clears the pending marker.
        findText(ad.getWindow().getDecorView(), "关闭").performClick();
        TestSupport.waitUntil(() -> isImageDialog(ShadowDialog.getLatestDialog()));
        assertNull(BaseAdActivity.pendingAdActivity);
    }

    @Test
    public void withinIntervalImagePassesButSpeechStillPromptsWithoutAdButton() {
        // Records the last ad as 90 s old. With that, the image button opens its dialog straight
        // away, while the speech button still prompts and hides its ad button.
        BaseAdActivity.lastAdShownTime = System.currentTimeMillis() - 90000;
        assertTrue(isImageDialog(tap(R.id.qib_home_image)));
        Dialog prompt = tap(R.id.qib_home_speech);
        assertTrue(prompt instanceof VipPromptDialog);
        assertEquals(View.GONE, prompt.findViewById(R.id.showAd).getVisibility());
    }

    @Test
    public void adsOffSendsLoggedOutUserToRegisterAndLetsVipThrough() {
        // With isVip set, a logged-out user is sent to RegisterActivity and gets no dialog. A user
        // whose isVip is 1 gets the speech dialog directly.
        AdConfig.isVip = true;
        tap(R.id.qib_home_speech);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());

        User vip = new User();
        vip.setIsVip(1);
        UserSession.getInstance().saveUser(vip);
        Dialog speech = tap(R.id.qib_home_speech);
        assertTrue(speech.isShowing());
        assertNotNull(speech.findViewById(R.id.iv_speech_record));
        // getNextStartedActivity pops the intents it returns, and the Register intent was taken
        // earlier, so null here means the VIP tap started nothing new.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void adCloseReleasesOnlyTheWaitingScreen() {
        Dialog prompt = tap(R.id.qib_home_image);
        // Closing the prompt instead of watching the ad leaves HomeFragment recorded as the screen
        // waiting on an ad close.
        prompt.findViewById(R.id.close).performClick();
        assertEquals(HomeFragment.class.getName(), BaseAdActivity.pendingAdActivity);

        // Another screen waits now: Home stays shut.
        BaseAdActivity.pendingAdActivity = RecordListActivity.class.getName();
        EventBus.getDefault().post(new AdCloseEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prompt, ShadowDialog.getLatestDialog());
        assertEquals(RecordListActivity.class.getName(), BaseAdActivity.pendingAdActivity);

        BaseAdActivity.pendingAdActivity = HomeFragment.class.getName();
        EventBus.getDefault().post(new AdCloseEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isImageDialog(ShadowDialog.getLatestDialog()));
        assertNull(BaseAdActivity.pendingAdActivity);
    }

    /**
     * Row 5 of the Mine list carries its icon resource as an Integer adapter item, and the test
     * reads that item to see the switch state.
     */
    private static int personalisedIcon(MainActivity activity) {
        RecyclerView rows = activity.findViewById(R.id.recycler_mine);
        return (Integer) ((BaseQuickAdapter<?, ?>) rows.getAdapter()).getItem(5);
    }

    @Test
    public void personalisedSwitchIsKeptAcrossRestart() {
        // Initialises the ad SDK holder and lets its posted work run, so the Mine list starts with
        // the switch in the open state.
        AdSdkHolder.init(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.icon_set_notice_open, personalisedIcon(main));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.recycler_mine);
        // Scrolls row 5 into view so it has a bound view holder, without which
        // findViewHolderForAdapterPosition would return null.
        rows.scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals("个性化推荐已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.icon_set_notice_close, personalisedIcon(main));
        assertFalse(AdManager.isPersonalizedOn());

        // A later start reads the choice back.
        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(R.mipmap.icon_set_notice_close, personalisedIcon(controller.get()));
    }
}
