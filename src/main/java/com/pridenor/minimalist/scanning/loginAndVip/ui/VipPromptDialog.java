/*
 * Shows a modal VIP offer that has a buy button, an optional ad button and a close button. The buy
 * button opens VipActivity for a logged-in user and registration otherwise, and the ad button
 * hands control to the listener. showVipDialog is the entry point: it skips the dialog and calls
 * onAlreadyVip for a user who is already VIP. Every button dismisses the dialog after it acts.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ad.BaseAdActivity;
import com.pridenor.minimalist.scanning.util.UserSession;

public class VipPromptDialog extends Dialog {
    public VipDialogListener listener;
    /**
     * When true, the ad button is hidden, leaving only buy and close.
     */
    private final boolean hideAd;
    private ImageView buyButton, closeButton;
    private ImageView adButton;

    public VipPromptDialog(Context context, VipDialogListener listener, boolean hideAd) {
        super(context, R.style.CustomDialog);
        this.listener = listener;
        this.hideAd = hideAd;
    }

    private void setClickListeners() {
        adButton.setOnClickListener(view -> onAdClick(view));
        buyButton.setOnClickListener(view -> onBuyClick(view));
        closeButton.setOnClickListener(view -> onCloseClick(view));
    }

    private void initViews() {
        buyButton = findViewById(R.id.buy);
        adButton = findViewById(R.id.showAd);
        closeButton = findViewById(R.id.close);
        adButton.setVisibility(hideAd ? View.GONE : View.VISIBLE);
    }

    //广告点击事件
    private void onAdClick(View view) {
        if (listener != null) listener.onAdRequested();
        // Stamps the current time into a static field shared with BaseAdActivity before
        // dismissing.
        BaseAdActivity.lastAdShownTime = System.currentTimeMillis();
        dismiss();
    }

    private void onBuyClick(View view) {
        // Either branch starts the next screen from the dialog's context, then dismisses the
        // dialog.
        if (UserSession.getInstance().isLoggedIn()) {
            getContext().startActivity(new Intent(getContext(), VipActivity.class));
        } else {
            RegisterActivity.launch(getContext(), true);
        }
        dismiss();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    public static void showVipDialog(Context context, VipDialogListener listener, boolean hideAd) {
        if (UserSession.getInstance().isVip()) {
            // Here the listener must not be null. The dialog's own ad handler checks for null, but
            // this line does not.
            listener.onAlreadyVip();
        } else {
            new VipPromptDialog(context, listener, hideAd).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dialog_vip);
        setCanceledOnTouchOutside(false);  // 点击外部不关闭对话框
        setCancelable(false);  // 禁用返回键关闭对话框
        // initViews must run after setContentView so findViewById can find the buttons, and before
        // setClickListeners, which attaches to the fields initViews assigns.
        initViews();
        setClickListeners();
    }


}
