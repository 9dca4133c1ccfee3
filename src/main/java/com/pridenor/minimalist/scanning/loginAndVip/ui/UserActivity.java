/*
 * Shows the signed-in account's name on the personal-center screen and opens the password-change
 * screen on tap. initViews reads the user from UserSession once, so a later change is shown only
 * after the screen is built again. Every view lookup goes through findViewCached, which keeps each
 * view it finds in a map keyed by id.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

import android.view.View;
import android.widget.TextView;

import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.HashMap;

import kotlin.Pair;
import org.jetbrains.anko.internals.AnkoInternals;

/**
 * 个人中心: the account, and the way to change its password.
 */
public final class UserActivity extends BaseActivity {
    /**
     * Raw map from id to View, created on the first lookup.
     */
    private HashMap viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_user;
    }

    @Override
    protected void initViews() {
        ((QMUITopBarLayout) findViewCached(ViewIds.topBar)).setTitle("个人中心");
        ((QMUITopBarLayout) findViewCached(ViewIds.topBar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                UserActivity.this.finish();
            }
        });
        // When nobody is signed in the user is null, and the account line is left blank instead of
        // throwing.
        User user = UserSession.getInstance().getCurUser();
        ((TextView) findViewCached(ViewIds.tv_account)).setText(user == null ? "" : user.getUsername());
        findViewCached(ViewIds.tv_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Anko's starter with an empty Pair array, so the Intent for
                // ChangePasswordActivity carries no extras.
                AnkoInternals.internalStartActivity(UserActivity.this, ChangePasswordActivity.class, new Pair[0]);
            }
        });
    }

    // Looks a view up once by id and keeps it for later calls
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view != null) {
            return view;
        }
        // A view that is not found is stored as null, but the null check above sends later calls
        // to findViewById again.
        View findViewById = findViewById(id);
        this.viewCache.put(id, findViewById);
        return findViewById;
    }
}
