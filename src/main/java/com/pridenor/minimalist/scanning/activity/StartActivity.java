/*
 * Entry screen that routes to LauncherActivity. PrivacyDialog.showPrivacy receives a listener; if
 * it returns false, the launcher starts and this screen finishes at once. If it returns true, the
 * listener decides: accepting starts the launcher and finishes, and declining only finishes.
 */
package com.pridenor.minimalist.scanning.activity;

import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.view.PrivacyDialog;

import kotlin.Pair;

import org.jetbrains.anko.internals.AnkoInternals;

public final class StartActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected void initViews() {
        if (!PrivacyDialog.showPrivacy(this, new PrivacyDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                AnkoInternals.internalStartActivity(
                        StartActivity.this,
                        LauncherActivity.class,
                        new Pair[0]);
                finish();
            }

            @Override
            public void onNegtiveClick() {
                finish();
            }
        })) {
            AnkoInternals.internalStartActivity(this, LauncherActivity.class, new Pair[0]);
            finish();
        }
    }
}
