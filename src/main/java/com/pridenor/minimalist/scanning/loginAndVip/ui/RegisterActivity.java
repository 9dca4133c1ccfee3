/*
 * Registration screen that validates an account and password form, posts it to the register
 * endpoint and, on success, saves the returned user, posts a UserEvent and closes. A WeChat path
 * chains three requests: the OAuth code is exchanged for an openid and access token, those fetch
 * the profile, and the profile is registered with the openid as username. When that registration
 * reports the account already exists, it falls back to a login with the same openid. All clicks go
 * through registerBtnClick, which compares the clicked view with cached views. The isBuy extra,
 * kept in buyFlag, decides whether a non-VIP user is sent to VipActivity after any successful
 * sign-in.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.pridenor.minimalist.scanning.App;
import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.activity.PrivacyActivity;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.loginAndVip.model.ApiModel;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.loginAndVip.model.UserEvent;
import com.pridenor.minimalist.scanning.loginAndVip.wechatpay.WechatLoginModel;
import com.pridenor.minimalist.scanning.loginAndVip.wechatpay.WechatUserInfo;
import com.pridenor.minimalist.scanning.util.Md5Util;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.pridenor.minimalist.scanning.util.WeChatLogin;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.rxjava3.functions.Consumer;
import kotlin.Pair;
import kotlin.TuplesKt;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

/**
 * * Description  : 注册页面
 **/
public final class RegisterActivity extends BaseActivity {
    /**
     * Single shared instance; the private Launcher constructor means callers start this screen
     * through launch or Companion.start rather than building their own Launcher.
     */
    public static final Launcher Companion = new Launcher();

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_register;
    }

    /**
     * Raw map from boxed view id to View, created lazily on the first lookup and kept for the life
     * of the activity.
     */
    private HashMap viewCache;

    // 缓存 findViewById 的结果
    public View findViewCached(int id) {
        if (viewCache == null) viewCache = new HashMap();
        View view = (View)viewCache.get(Integer.valueOf(id));
        // A miss calls findViewById and stores the result even when it is null; since a stored
        // null reads back as a miss, an id absent from the layout is searched again on every call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    protected boolean enableSwipeBack() {
        return true;
    }

    /**
     * Copied from the isBuy extra at the end of initViews, then handed to LoginActivity and
     * checked after each successful sign-in to decide whether to open VipActivity.
     */
    private boolean buyFlag;
    @Override
    protected void initViews() {
        ((QMUITopBarLayout) findViewCached(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_back,
                R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                finish();
            }
        });
        ((QMUITopBarLayout) findViewCached(ViewIds.topBar)).setBackgroundAlpha(0);
        // Registered inside initViews so it exists before the activity starts, as the activity
        // result API requires; when LoginActivity returns RESULT_OK this screen closes as well, so
        // the user does not land back on the registration form.
        final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public final void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    finish();
                }
            }
        });

        QMUIAlphaImageButton wechatLogin= (QMUIAlphaImageButton) findViewCached(ViewIds.wechatLogin);
        wechatLogin.setVisibility(View.GONE);
        Button loginBtn = ((QMUITopBarLayout) findViewCached(ViewIds.topBar)).addRightTextButton("密码登录", R.id.top_bar_right_text);
        loginBtn.setTextColor(Color.parseColor("#AEAEAE"));
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                // buyFlag is read when the button is clicked, after initViews has already copied
                // it from the intent, so the login screen gets the caller's value even though the
                // assignment comes later in initViews.
                intent.putExtra("isBuy", buyFlag);
                resultLauncher.launch(intent);
            }

        });

        // 初始化微信
        WXAPIFactory.createWXAPI(this, "", false).registerApp("");
        buyFlag = getIntent().getBooleanExtra("isBuy", false);
    }

    /**
     * Static entry point that delegates to Companion.start; buyFlag travels as the isBuy extra
     * that initViews reads back.
     */
    public static final void launch(Context context, boolean buyFlag) {
        Companion.start(context, buyFlag);
    }

    public static final class Launcher {
        private Launcher() {
        }

        public final void start(Context context, boolean buyFlag) {
            // A null context is ignored and nothing is started.
            if (context != null) {
                AnkoInternals.internalStartActivity(context, RegisterActivity.class,
                        new Pair[]{TuplesKt.to("isBuy", buyFlag)});
            }
        }
    }

    /**
     * Each branch compares the clicked view with the cached instance by reference, so only views
     * from this activity's layout match. The two eye buttons flip their selected state, swap the
     * icon and switch the matching field between plain and masked text.
     */
    public final void registerBtnClick(View v) {
        if (v == findViewCached(ViewIds.passwordOp)) {
            QMUIAlphaImageButton passwordOp = (QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp);
            passwordOp.setSelected(!passwordOp.isSelected());
            if (passwordOp.isSelected()) {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_show);
                EditText etPassword= (EditText) findViewCached(ViewIds.et_password);
                etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_hide);
                EditText etPassword= (EditText) findViewCached(ViewIds.et_password);
                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            EditText editText= (EditText) findViewCached(ViewIds.et_password);
            // Puts the cursor after the last character once the display mode changes; for an
            // 8-character entry the selection is set to 8.
            editText.setSelection(editText.length());
        } else if (v == findViewCached(ViewIds.password1Op)) {
            QMUIAlphaImageButton password1Op= (QMUIAlphaImageButton) findViewCached(ViewIds.password1Op);
            password1Op.setSelected(!password1Op.isSelected());
            if (password1Op.isSelected()) {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.password1Op)).setImageResource(R.mipmap.login_password_show);
                EditText etPassword1= (EditText) findViewCached(ViewIds.et_password1);
                etPassword1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((QMUIAlphaImageButton) findViewCached(ViewIds.password1Op)).setImageResource(R.mipmap.login_password_hide);
                EditText etPassword1= (EditText) findViewCached(ViewIds.et_password1);
                etPassword1.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            EditText editText= (EditText) findViewCached(ViewIds.et_password1);
            editText.setSelection(editText.length());
        } else if (v == findViewCached(ViewIds.registerBtn)) {
            validateForm();
        } else if (v == findViewCached(ViewIds.wechatLogin)) {
            loginWithWechat();
        } else if (v == findViewCached(ViewIds.agreeLayout)) {
            ImageView agree = (ImageView) findViewCached(ViewIds.agree);
            // The agreement tick lives only in this ImageView's selected flag; validateForm and
            // loginWithWechat read it from there.
            agree.setSelected(!agree.isSelected());
            boolean isCheck = agree.isSelected();
            ((ImageView) findViewCached(ViewIds.agree)).setImageResource(isCheck ? R.mipmap.login_checkbox_sel : R.mipmap.login_checkbox_nor);
        } else if (v == findViewCached(ViewIds.userAgreement)) {
            PrivacyActivity.Companion.start(this, 1);
        } else if (v == findViewCached(ViewIds.privacyPolicy)) {
            PrivacyActivity.Companion.start(this, 0);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one tip shows: account
     * present and at least 6 characters, password present and at least 6, confirmation equal,
     * agreement ticked. For example, account "abc" fails the length check before the password is
     * read. Lengths count UTF-16 chars and nothing is trimmed, so six spaces pass.
     */
    private final void validateForm() {
        String accountInput= ((EditText) findViewCached(ViewIds.et_account)).getText().toString();
        if (accountInput.length() == 0) {
            showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "请输入账号");
            return;
        }
        if (accountInput.length() < 6) {
            showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "账号的长度不能少于6个字符");
            return;
        }

        String password= ((EditText) findViewCached(ViewIds.et_password)).getText().toString();
        if (password.length() == 0) {
            showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "请输入密码");
            return;
        }
        if (password.length() < 6) {
            showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "密码的长度不能少于6个字符");
            return;
        }

        String passwordRe= ((EditText) findViewCached(ViewIds.et_password1)).getText().toString();
        // Exact String.equals comparison, so any difference in case or whitespace counts as a
        // mismatch.
        if (!password.equals(passwordRe)) {
            showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "密码不一致");
            return;
        }
        ImageView agree= (ImageView) findViewCached(ViewIds.agree);
        if (!agree.isSelected()) {
            showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "请阅读并勾选用户协议");
            return;
        }

        registerAccount(accountInput, password);
    }

    /**
     * Requires the agreement tick just like the form. On success the SDK callback hands back an
     * authorization code that handleWechatCode exchanges; failure or cancel only shows a tip, with
     * no loading shown yet.
     */
    private final void loginWithWechat() {
        ImageView agree= (ImageView) findViewCached(ViewIds.agree);
        if (!agree.isSelected()) {
            showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "请阅读并勾选用户协议");
            return;
        }
        WeChatLogin.init(this, "");
        WeChatLogin.getInstance().login(new WeChatLogin.LoginCallback() {
            @Override
            public void onSuccess(String code) {
                handleWechatCode(code);
            }

            @Override
            public void onFail() {
                showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "登录失败");
            }

            @Override
            public void onCancel() {
                showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "用户取消");
            }

        });
    }

    private final void handleWechatCode(String code) {
        // The loading indicator shown here stays up across the token, profile and register
        // requests; each later step hides it on its own exit paths.
        showLoading("正在登录...");
        // The token endpoint is built from the wechat_api_url resource plus a path, and the SDK
        // code fills the third placeholder.
        String format = getString(R.string.wechat_api_url) + "sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
        String url = String.format(format, "", "", code);

        // RxLife.toMain delivers results on the main thread and ties the subscription to this
        // activity's lifecycle, so the callbacks can touch views directly.
        RxHttp.get(url).asClass(WechatLoginModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<WechatLoginModel>() {
            @Override
            public final void accept(WechatLoginModel it) {
                String openId = it.openid;
                String accessToken = it.access_token;
                // Both values go straight into the profile request while the loading indicator
                // stays visible.
                fetchWechatUserInfo(openId, accessToken);
            }

        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                hideLoading();
                showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "登录失败，请重试");
            }

        });
    }

    private final void fetchWechatUserInfo(String openId, String accessToken) {
        String format = getString(R.string.wechat_api_url) + "sns/userinfo?access_token=%s&openid=%s&lang=zh_CN";
        String url = String.format(format, accessToken, openId);

        RxHttp.get(url).asClass(WechatUserInfo.class).to(RxLife.toMain(this)).subscribe(new Consumer<WechatUserInfo>() {
            @Override
            public final void accept(WechatUserInfo it) {
                CharSequence errcode = it.errcode;
                // An errcode that is null or empty counts as success; any non-empty value ends the
                // flow with a retry tip and hides loading.
                if (errcode != null) {
                    boolean isEmpty = (errcode.length() == 0);
                    if (!isEmpty) {
                        hideLoading();
                        showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "登录失败，请重试");
                        return;
                    }
                }

                // Loading is still showing here; registerWithWechat hides it on every path except
                // the fallback to loginWithAccount, which hides it itself.
                registerWithWechat(it);
            }

        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                hideLoading();
                showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "登录失败，请重试");
            }

        });
    }

    /**
     * Login used after a WeChat registration reports code 1. It never calls showLoading; it relies
     * on the indicator left up by handleWechatCode and hides it in every callback. Code 200 saves
     * the session and closes; other codes show the server message, or a generic network tip when
     * that message is empty.
     */
    private final void loginWithAccount(String account, String password) {
        // registerWithWechat passes the raw openid as password, so the hash computed here equals
        // the pwd that registration sent for the same openid.
        final String hash = Md5Util.md5Hex(password);
        RxHttpFormParam request = RxHttp.postForm("api/dologin");
        request.add("appid", "YOUR_APP_ID");
        request.add("username", account);
        request.add("pwd", hash);
        request.add("packageName", App.getContext().getPackageName());
        request.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel model) {
                hideLoading();
                if (model.getCode() == 200) {
                    Toast.makeText(RegisterActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    User user = model.getObj();
                    // The stored password is the MD5 hex sent to the server, not the raw text,
                    // matching what registration stores.
                    user.setPassword(hash);
                    UserSession.getInstance().saveUser(user);
                    // Posted after saveUser so subscribers that read UserSession on this event see
                    // the new user.
                    EventBus.getDefault().post(new UserEvent());
                    if (buyFlag && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }
                    // finish runs after the VIP screen is started, so VipActivity takes this
                    // screen's place instead of returning to it.
                    finish();
                } else {
                    if (TextUtils.isEmpty(model.getMsg())) {
                        showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "网络异常，请重试！");
                    } else {
                        showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), model.getMsg());
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                hideLoading();
                showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "登录失败");
            }
        });
    }

    /**
     * loginType 1 marks an account and password registration. Response code 200 is success, 1
     * means the username is taken and gets its own tip, and anything else shows the server message
     * or a generic one when that is empty.
     */
    private final void registerAccount(String account, String password) {
        showLoading("请稍后...");
        final String hash = Md5Util.md5Hex(password);
        RxHttpFormParam request = RxHttp.postForm("api/doRegister");
        request.add("appid", "YOUR_APP_ID");
        request.add("username", account);
        request.add("pwd", hash);
        request.add("loginType", "1");
        request.add("packageName", App.getContext().getPackageName());
        request.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel model) {
                // Loading is hidden first on every response, so each branch below only deals with
                // the outcome.
                hideLoading();
                if (model.getCode() == 200) {
                    Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    User user = model.getObj();
                    // Stores the same MD5 hex that was sent as pwd, not the typed password.
                    user.setPassword(hash);
                    UserSession.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    // Both conditions are needed: a caller that did not come from a purchase, or a
                    // user already marked VIP, just closes this screen.
                    if (buyFlag && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }
                    finish();
                } else if (model.getCode() == 1) {
                    showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "账号已存在");
                } else {
                    if (!TextUtils.isEmpty(model.getMsg())) {
                        showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), model.getMsg());
                    } else {
                        showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "网络异常，请重试！");
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                hideLoading();
                showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "网络异常，请重试！");
            }

        });
    }

    /**
     * Registers a WeChat profile with loginType 2, using the openid as username, its MD5 hex as
     * pwd and the WeChat nickname as nickName.
     */
    private final void registerWithWechat(final WechatUserInfo userInfo) {
        final String hash = Md5Util.md5Hex(userInfo.openid);
        RxHttpFormParam request = RxHttp.postForm("api/doRegister");
        request.add("appid", "YOUR_APP_ID");
        request.add("username", userInfo.openid);
        request.add("pwd", hash);
        request.add("loginType", "2");
        request.add("nickName", userInfo.nickname);
        request.add("packageName", App.getContext().getPackageName());
        request.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel model) {
                // hideLoading is called per branch rather than first, because the code 1 branch
                // continues into another request and must leave the indicator up.
                if (model.getCode() == 200) {
                    hideLoading();
                    Toast.makeText(RegisterActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    User user = model.getObj();
                    // Saves the MD5 of the openid as the password, the same value loginWithAccount
                    // would store for this user.
                    user.setPassword(hash);
                    UserSession.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    if (buyFlag && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }
                    finish();
                } else if (model.getCode() == 1) {
                    // 账号已存在，直接用 openid 登录
                    loginWithAccount(userInfo.openid, userInfo.openid);
                } else {
                    // Any other code ends the WeChat flow here, with the server message or a
                    // generic network tip.
                    hideLoading();
                    if (TextUtils.isEmpty(model.getMsg())) {
                        showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "网络异常，请重试！");
                    } else {
                        showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), model.getMsg());
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                // A transport failure at this last step gets the same generic network tip as the
                // account registration path.
                hideLoading();
                showErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "网络异常，请重试！");
            }
        });
    }

}
