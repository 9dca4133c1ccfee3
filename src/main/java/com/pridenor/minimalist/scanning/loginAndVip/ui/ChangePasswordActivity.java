/*
 * Lets a signed-in user change their password. checkInput checks three fields in a fixed order,
 * and only if all pass does update post the MD5 hashes of the old and new passwords, with the
 * current user's name, to the server. A reply with code 200 replaces the session's user with the
 * returned one, stores the new hash as its password and closes the screen. Any other reply, or a
 * request error, leaves the screen open with an error tip. All view lookups go through
 * findViewCached, and onItemBtnClick routes the three show/hide toggles and the submit button.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.loginAndVip.model.ApiModel;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.util.Md5Util;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

public final class ChangePasswordActivity extends BaseActivity {
    /**
     * Maps a view id to the View found for it; it is created lazily by findViewCached on the first
     * lookup and lives as long as the activity.
     */
    private HashMap viewCache;

    /**
     * Stops at the first failed check, in this order: old password empty, new password empty, new
     * password shorter than 6, confirmation different. Each failure only picks a message, and the
     * single showNormalTip call at the end shows it on the top bar. Example: old "abc", new
     * "12345" gives length 5, which is less than 6, so the length tip is shown and nothing is
     * sent. The old password is only checked for being non-empty, never for length.
     */
    private final void checkInput() {
        QMUITopBarLayout topBar;
        String message;
        EditText editText = (EditText) findViewCached(ViewIds.et_password);
        String oldPassword = editText.getText().toString();
        // Starts true and is cleared only when the new password is empty, which selects the "enter
        // new password" tip below.
        boolean notEmpty = true;
        if (oldPassword.length() == 0) {
            topBar = (QMUITopBarLayout) findViewCached(ViewIds.topBar);
            message = "请输入旧密码";
        } else {
            String newPassword = ((EditText) findViewCached(ViewIds.et_password1)).getText().toString();
            if (newPassword.length() == 0) {
                notEmpty = false;
            }
            if (notEmpty) {
                // length() counts UTF-16 chars, so a new password of exactly 6 passes.
                if (newPassword.length() < 6) {
                    topBar = (QMUITopBarLayout) findViewCached(ViewIds.topBar);
                    message = "新密码的长度不能少于6个字符";
                } else {
                    // Exact text comparison of the confirmation field with the new password, so
                    // case and spaces count.
                    if (!Intrinsics.areEqual(((EditText) findViewCached(ViewIds.et_password2)).getText().toString(), newPassword)) {
                        topBar = (QMUITopBarLayout) findViewCached(ViewIds.topBar);
                        message = "密码不一致";
                    } else {
                        update(oldPassword, newPassword);
                        return;
                    }
                }
            } else {
                topBar = (QMUITopBarLayout) findViewCached(ViewIds.topBar);
                message = "请输入新密码";
            }
        }
        showNormalTip(topBar, message);
    }

    /**
     * Shows a loading indicator that both the success and the error consumers hide, so it is
     * dismissed whatever the outcome.
     */
    private final void update(String oldPassword, String newPassword) {
        showLoading("请稍后...");
        // Hashed once so the same value is both sent as newPsw and later saved as the user's
        // password.
        String md5Hex = Md5Util.md5Hex(newPassword);
        RxHttpFormParam request = RxHttp.postForm("api/updatePsw");
        request.add("appid", "YOUR_APP_ID");
        // getCurUser() is used without a null check, so this screen expects a signed-in user.
        User user = UserSession.getInstance().getCurUser();
        request.add("username", user.getUsername());
        request.add("oldPsw", Md5Util.md5Hex(oldPassword));
        request.add("newPsw", md5Hex);
        // RxLife.toMain delivers the reply on the main thread and ties the subscription to this
        // activity, so the callbacks can touch views.
        request.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public void accept(ApiModel apiModel) {
                hideLoading();
                // Only code 200 counts as success; any other code shows the server's msg, or a
                // generic retry message when msg is empty.
                if (apiModel.getCode() == 200) {
                    Toast toast = Toast.makeText(ChangePasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT);
                    toast.show();
                    User user = apiModel.getObj();
                    // The stored password is the hashed one that was sent to the server
                    user.setPassword(md5Hex);
                    // Replaces the session user with the object from the reply, not the one read
                    // before the request.
                    UserSession.getInstance().saveUser(user);
                    ChangePasswordActivity.this.finish();
                } else if (TextUtils.isEmpty(apiModel.getMsg())) {
                    showErrorTip((QMUITopBarLayout) findViewCached(ViewIds.topBar), "网络异常，请重试！");
                } else {
                    showErrorTip((QMUITopBarLayout) findViewCached(ViewIds.topBar), apiModel.getMsg());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Reached on transport or parsing failures; shows a fixed "change failed" tip
                // instead of any server message.
                hideLoading();
                showErrorTip((QMUITopBarLayout) findViewCached(ViewIds.topBar), "密码修改失败");
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_change_password;
    }

    /**
     * Sets the title, adds a back button that finishes the activity and makes the top bar
     * background fully transparent.
     */
    @Override
    protected void initViews() {
        ((QMUITopBarLayout) findViewCached(ViewIds.topBar)).setTitle("修改密码");
        ((QMUITopBarLayout) findViewCached(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ChangePasswordActivity.this.finish();
            }
        });
        ((QMUITopBarLayout) findViewCached(ViewIds.topBar)).setBackgroundAlpha(0);
    }

    // Looks a view up once by id and keeps it for later calls
    public View findViewCached(int id) {
        // Lazy creation means the map is never built if no view is ever looked up.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        // A null stored for an id that findViewById did not find is treated as a miss, so that id
        // is looked up again on the next call.
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(id);
        this.viewCache.put(id, findViewById);
        return findViewById;
    }

    /**
     * Compares the clicked view with the cached views by identity. Each eye toggle flips its
     * selected state, swaps its icon and switches its own field between visible text and masked
     * input. The update button runs checkInput, and any other view is ignored.
     */
    public final void onItemBtnClick(View view) {
        EditText editText;
        TransformationMethod transformationMethod;
        int editTextId;
        if (Intrinsics.areEqual(view, (QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp))) {
            QMUIAlphaImageButton passwordOp = (QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp);
            // Selected means the text is shown: HideReturnsTransformationMethod displays it, and
            // PasswordTransformationMethod masks it again.
            passwordOp.setSelected(!passwordOp.isSelected());
            if (passwordOp.isSelected()) {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_show);
                editText = (EditText) findViewCached(ViewIds.et_password);
                transformationMethod = HideReturnsTransformationMethod.getInstance();
            } else {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_hide);
                editText = (EditText) findViewCached(ViewIds.et_password);
                transformationMethod = PasswordTransformationMethod.getInstance();
            }
            editText.setTransformationMethod(transformationMethod);
            // Records which field changed so the caret step after the branches acts on that field.
            editTextId = ViewIds.et_password;
        } else if (Intrinsics.areEqual(view, (QMUIAlphaImageButton) findViewCached(ViewIds.password1Op))) {
            QMUIAlphaImageButton password1Op = (QMUIAlphaImageButton) findViewCached(ViewIds.password1Op);
            password1Op.setSelected(!password1Op.isSelected());
            if (password1Op.isSelected()) {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.password1Op)).setImageResource(R.mipmap.login_password_show);
                editText = (EditText) findViewCached(ViewIds.et_password1);
                transformationMethod = HideReturnsTransformationMethod.getInstance();
            } else {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.password1Op)).setImageResource(R.mipmap.login_password_hide);
                editText = (EditText) findViewCached(ViewIds.et_password1);
                transformationMethod = PasswordTransformationMethod.getInstance();
            }
            editText.setTransformationMethod(transformationMethod);
            editTextId = ViewIds.et_password1;
        } else if (Intrinsics.areEqual(view, (QMUIAlphaImageButton) findViewCached(ViewIds.password2Op))) {
            QMUIAlphaImageButton password2Op = (QMUIAlphaImageButton) findViewCached(ViewIds.password2Op);
            password2Op.setSelected(!password2Op.isSelected());
            if (password2Op.isSelected()) {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.password2Op)).setImageResource(R.mipmap.login_password_show);
                editText = (EditText) findViewCached(ViewIds.et_password2);
                transformationMethod = HideReturnsTransformationMethod.getInstance();
            } else {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.password2Op)).setImageResource(R.mipmap.login_password_hide);
                editText = (EditText) findViewCached(ViewIds.et_password2);
                transformationMethod = PasswordTransformationMethod.getInstance();
            }
            editText.setTransformationMethod(transformationMethod);
            editTextId = ViewIds.et_password2;
        } else {
            // The submit path returns early and skips the caret step, since no field changed.
            if (Intrinsics.areEqual(view, (QMUIAlphaImageButton) findViewCached(ViewIds.update))) {
                checkInput();
            }
            return;
        }
        // Keep the cursor at the end after switching the visibility
        ((EditText) findViewCached(editTextId)).setSelection(((EditText) findViewCached(editTextId)).length());
    }
}
