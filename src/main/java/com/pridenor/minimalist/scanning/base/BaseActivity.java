/*
 * Gives each screen a fixed start-up order in onCreate: set the three context fields, inflate
 * getLayoutId, bind with ButterKnife, then call initViews. onDestroy tears down in one place.
 * Screens that handle events call registerEventBus, and onDestroy always unregisters. It also
 * keeps at most one loading dialog at a time and shows short tips that close themselves, and
 * allowBackPress lets a screen refuse the back key.
 */
package com.pridenor.minimalist.scanning.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Base of every screen: the content comes from getLayoutId, ButterKnife binds it, then initViews
 * runs. Also holds the loading dialog and the short tips the screens show.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * All three hold this activity once onCreate has run; before that they are null.
     */
    protected Context mContext;
    protected Context context;
    protected Activity activity;
    private Unbinder unbinder;
    private QMUITipDialog loadingDialog;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        context = this;
        activity = this;
        // The layout must be set before ButterKnife.bind looks up the views it binds, and
        // initViews runs last so the bound fields are ready.
        setContentView(getLayoutId());
        unbinder = ButterKnife.bind(this);
        initViews();
    }

    /**
     * Registers this screen with EventBus for its @Subscribe methods; onDestroy unregisters it.
     */
    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Whether the back key closes the screen.
     */
    protected boolean allowBackPress() {
        return true;
    }

    /**
     * Whether the screen may be closed by swiping from the edge; the screens here keep the back
     * key and the top bar's back button for that.
     */
    protected boolean enableSwipeBack() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (allowBackPress()) {
            super.onBackPressed();
        }
    }

    public void showLoading(String message) {
        // Any earlier loading dialog is dismissed first, so only one is on screen and the field
        // always holds the one that is showing.
        hideLoading();
        // create(false) makes the dialog not cancelable, so only hideLoading closes it.
        loadingDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(message)
                .create(false);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showNormalTip(View view, String message) {
        showTip(view, QMUITipDialog.Builder.ICON_TYPE_INFO, message);
    }

    public void showErrorTip(View view, String message) {
        showTip(view, QMUITipDialog.Builder.ICON_TYPE_FAIL, message);
    }

    public void showWarningTip(View view, String message) {
        showTip(view, QMUITipDialog.Builder.ICON_TYPE_NOTHING, message);
    }

    public void showSuccessTip(View view, String message) {
        showTip(view, QMUITipDialog.Builder.ICON_TYPE_SUCCESS, message);
    }

    /**
     * Shows the tip for 1.5 s; the view that asked for it times the dismissal.
     */
    private void showTip(View view, int iconType, String message) {
        // A finishing screen shows no tip.
        if (isFinishing()) {
            return;
        }
        final QMUITipDialog tip = new QMUITipDialog.Builder(this)
                .setIconType(iconType)
                .setTipWord(message)
                .create();
        tip.show();
        view.postDelayed(tip::dismiss, 1500L);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a loading dialog that is still showing, so it does not outlive the screen.
        hideLoading();
        if (unbinder != null) {
            unbinder.unbind();
        }
        // Runs whether or not the screen registered; EventBus only logs when asked to unregister
        // an unknown subscriber.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
