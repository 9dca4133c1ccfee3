package com.pridenor.minimalist.scanning.loginAndVip.ui;

import android.content.Intent;
import android.widget.TextView;

import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

/**
 * 个人中心: the account, and the way to change its password.
 */
public final class UserActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_user;
    }

    @Override
    protected void initViews() {
        QMUITopBarLayout topBar = findViewById(R.id.topBar);
        topBar.setTitle("个人中心");
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());
        User user = UserSession.getInstance().getCurUser();
        ((TextView) findViewById(R.id.tv_account)).setText(user == null ? "" : user.getUsername());
        findViewById(R.id.tv_change_password).setOnClickListener(v ->
                startActivity(new Intent(this, ChangePasswordActivity.class)));
    }
}
