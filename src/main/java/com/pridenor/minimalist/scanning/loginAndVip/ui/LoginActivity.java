/*
 * Signs a user in with an account and password. checkInput checks the account, the password and
 * the agreement checkbox in order, and doLogin posts the account, the MD5 of the password and the
 * app's package name. On code 200 the returned user is saved to the session with that hash as its
 * password and a UserEvent is posted on the default EventBus. A non-VIP user who arrived with the
 * isBuy extra is then sent to VipActivity, and the screen finishes with RESULT_OK. fromBuy is read
 * once in initViews and used only in the success callback, and loginBtnClick routes every tap on
 * the screen.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

import android.app.Application;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridenor.minimalist.scanning.App;
import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.activity.PrivacyActivity;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.loginAndVip.model.ApiModel;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.loginAndVip.model.UserEvent;
import com.pridenor.minimalist.scanning.util.Md5Util;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.functions.Consumer;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

public final class LoginActivity extends BaseActivity {

    /**
     * True only when the launching intent carried isBuy=true; it is set in initViews and is false
     * otherwise.
     */
    private boolean fromBuy;

    private HashMap viewCache;

    /**
     * Static accessor through which the success callback in doLogin reads fromBuy.
     */
    public static final boolean isFromBuy(LoginActivity loginActivity) {
        return loginActivity.fromBuy;
    }

    /**
     * Stops at the first failure: account empty, password empty, agreement not ticked. Each
     * failure shows its tip on the agreement layout. Any non-empty password is accepted here, with
     * no length rule. Example: account "u1", password "x", box unticked gives the "read and tick
     * the user agreement" tip, and no request is sent.
     */
    private final void checkInput() {
        LinearLayout layout;
        String message;
        String account = ((EditText) findViewCached(ViewIds.et_account)).getText().toString();
        boolean notEmpty = true;
        if (account.length() == 0) {
            layout = (LinearLayout) findViewCached(ViewIds.agreeLayout);
            message = "请输入账号";
        } else {
            String password = ((EditText) findViewCached(ViewIds.et_password)).getText().toString();
            if (password.length() == 0) {
                notEmpty = false;
            }
            if (notEmpty) {
                ImageView imageView = (ImageView) findViewCached(ViewIds.agree);
                // The tick is the ImageView's selected flag, which loginBtnClick toggles when the
                // agreement layout is tapped.
                if (imageView.isSelected()) {
                    doLogin(account, password);
                    return;
                }
                layout = (LinearLayout) findViewCached(ViewIds.agreeLayout);
                message = "请阅读并勾选用户协议";
            } else {
                layout = (LinearLayout) findViewCached(ViewIds.agreeLayout);
                message = "请输入密码";
            }
        }
        showNormalTip(layout, message);
    }

    /**
     * Hashes the password once, so the value sent as pwd is also the one saved with the user on
     * success; the loading indicator is hidden in both callbacks.
     */
    private final void doLogin(String account, String password) {
        showLoading("正在登录...");
        String md5Hex = Md5Util.md5Hex(password);
        RxHttpFormParam request = RxHttp.postForm("api/dologin");
        request.add("appid", "YOUR_APP_ID");
        request.add("username", account);
        request.add("pwd", md5Hex);
        Application applicationContext = App.getContext();
        request.add("packageName", applicationContext.getPackageName());
        request.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public void accept(ApiModel apiModel) {
                hideLoading();
                // Only code 200 is success; other codes show the server's msg, or a generic retry
                // message when msg is empty.
                if (apiModel.getCode() == 200) {
                    Toast toast = Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT);
                    toast.show();
                    User user = apiModel.getObj();
                    // The stored password is the hashed one that was sent to the server
                    user.setPassword(md5Hex);
                    UserSession.getInstance().saveUser(user);
                    // Posted after saveUser, so subscribers that read the session see the new
                    // user.
                    EventBus.getDefault().post(new UserEvent());
                    // Coming from a purchase: non-VIP users go on to the VIP page
                    if (isFromBuy(LoginActivity.this) && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(LoginActivity.this, VipActivity.class, new Pair[0]);
                    }
                    // Set whether or not VipActivity was started, so a caller waiting for a result
                    // learns that login succeeded.
                    LoginActivity.this.setResult(RESULT_OK);
                    LoginActivity.this.finish();
                } else if (TextUtils.isEmpty(apiModel.getMsg())) {
                    showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "网络异常，请重试！");
                } else {
                    showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), apiModel.getMsg());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                hideLoading();
                // Request or parsing failures show a fixed "login failed" tip and keep the screen
                // open.
                showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "登录失败");
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_login;
    }

    @Override
    protected void initViews() {
        ((QMUITopBarLayout) findViewCached(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LoginActivity.this.finish();
            }
        });
        ((QMUITopBarLayout) findViewCached(ViewIds.topBar)).setBackgroundAlpha(0);
        // Defaults to false when the extra is missing.
        this.fromBuy = getIntent().getBooleanExtra("isBuy", false);
    }

    @Override
    protected boolean allowBackPress() {
        return true;
    }

    // Looks a view up once by id and keeps it for later calls
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // As in the other screens, a cached null counts as a miss, so a missing view is looked up
        // again each time.
        View view = (View) this.viewCache.get(id);
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(id);
        this.viewCache.put(id, findViewById);
        return findViewById;
    }

    /**
     * Routes taps by comparing the view with cached views: the eye toggle, login, the agreement
     * row, and the privacy and user agreement links. Views not listed do nothing.
     */
    public final void loginBtnClick(View view) {
        if (Intrinsics.areEqual(view, (QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp))) {
            QMUIAlphaImageButton passwordOp = (QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp);
            passwordOp.setSelected(!passwordOp.isSelected());
            EditText editText;
            TransformationMethod transformationMethod = null;
            if (passwordOp.isSelected()) {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_show);
                editText = (EditText) findViewCached(ViewIds.et_password);
                transformationMethod = HideReturnsTransformationMethod.getInstance();
            } else {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_hide);
                editText = (EditText) findViewCached(ViewIds.et_password);
                transformationMethod = PasswordTransformationMethod.getInstance();
            }
            // The caret is then moved to the end of the field, because switching the
            // transformation method would otherwise leave it elsewhere.
            editText.setTransformationMethod(transformationMethod);
            ((EditText) findViewCached(ViewIds.et_password)).setSelection(((EditText) findViewCached(ViewIds.et_password)).length());
        } else if (Intrinsics.areEqual(view, (QMUIAlphaImageButton) findViewCached(ViewIds.login))) {
            checkInput();
        } else if (Intrinsics.areEqual(view, (LinearLayout) findViewCached(ViewIds.agreeLayout))) {
            ImageView agree = (ImageView) findViewCached(ViewIds.agree);
            agree.setSelected(!agree.isSelected());
            // The new selected state chooses the ticked or unticked checkbox icon, so the icon
            // always matches the flag that checkInput reads.
            boolean isSelected = agree.isSelected();
            ((ImageView) findViewCached(ViewIds.agree)).setImageResource(isSelected ? R.mipmap.login_checkbox_sel : R.mipmap.login_checkbox_nor);
        } else if (Intrinsics.areEqual(view, (TextView) findViewCached(ViewIds.privacy))) {
            // PrivacyActivity receives 0 for the privacy policy link and 1 for the user agreement
            // link.
            PrivacyActivity.Companion.start(this, 0);
        } else if (Intrinsics.areEqual(view, (TextView) findViewCached(ViewIds.userAgreement))) {
            PrivacyActivity.Companion.start(this, 1);
        }
    }
}
