package com.pridenor.minimalist.scanning.activity;

import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.view.PrivacyDialog;

import i.i_2;

public final class StartActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected void initViews() {
        // When showPrivacy returns false, the launcher opens here at once; when it returns true,
        // the dialog buttons decide.
        if (!PrivacyDialog.showPrivacy(this, new PrivacyDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                org.jetbrains.anko.c.a.c(
                        StartActivity.this,
                        LauncherActivity.class,
                        new i_2[0]);
                finish();
            }

            @Override
            public void onNegtiveClick() {
                // Declining closes the screen without opening the launcher.
                finish();
            }
        })) {
            org.jetbrains.anko.c.a.c(this, LauncherActivity.class, new i_2[0]);
            finish();
        }
    }
}
