/*
 * Robolectric tests of the account screens against a stub server started for each test:
 * registering, logging in and out, changing the password, and the order in which each form reports
 * bad input. Screens are driven through their views. tip() reads the text of the latest dialog on
 * screen, ShadowToast gives toasts, and next() checks which Activity was started. UserSession is
 * the app's own singleton, so whatever one step saves is what the next screen sees.
 */
package com.pridenor.minimalist.scanning;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pridenor.minimalist.scanning.activity.MainActivity;
import com.pridenor.minimalist.scanning.activity.PrivacyActivity;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.loginAndVip.model.UserEvent;
import com.pridenor.minimalist.scanning.loginAndVip.ui.ChangePasswordActivity;
import com.pridenor.minimalist.scanning.loginAndVip.ui.LoginActivity;
import com.pridenor.minimalist.scanning.loginAndVip.ui.RegisterActivity;
import com.pridenor.minimalist.scanning.loginAndVip.ui.UserActivity;
import com.pridenor.minimalist.scanning.util.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Stored passwords are compared with this, so the test expects the server to keep the hash the
     * app sends, not the plain text.
     */
    static final String PWD_MD5 = "e10adc3949ba59abbe56e057f20f883e"; // md5 of 123456
    /**
     * The same singleton the screens read, so saveUser here signs them in or out.
     */
    private static final UserSession SESSION = UserSession.getInstance();
    private StubServer server;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetAds(true);
        // Saving null clears both the user in memory and the stored one, so every test starts
        // signed out.
        SESSION.saveUser(null);
        // Clears earlier dialogs so tip() can't read one left over from another test.
        ShadowDialog.reset();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The words of the latest dialog on screen (tips, loading, QMUI dialogs). */
    static String tip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one was dismissed, which is how the
        // waits tell a tip from no tip. Otherwise it returns every TextView's text joined with no
        // separator.
        return dialog == null || !dialog.isShowing() ? null : String.join("", texts(dialog.getWindow().getDecorView()));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Clicks the latest dialog's button with this text (QMUI may append a zero-width space). */
    static void clickInDialog(String text) {
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (View button : decor.getTouchables()) {
            // startsWith rather than equals, so a label with a character appended still matches;
            // the first touchable that matches wins.
            if (button instanceof TextView && ((TextView) button).getText().toString().startsWith(text)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in " + tip());
    }

    /** Types the values into the fields (null leaves a field empty), then clicks the button. */
    static void fill(Activity activity, int button, Object... idAndText) {
        // idAndText must alternate view id and text, so its length must be even.
        for (int i = 0; i < idAndText.length; i += 2) {
            ((EditText) activity.findViewById((Integer) idAndText[i])).setText((String) idAndText[i + 1]);
        }
        activity.findViewById(button).performClick();
    }

    /** Submits the register form, the agreement ticked, and waits for the outcome. */
    static RegisterActivity register(Intent intent, String account, String password) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // Ticks the agreement first; without it the form stops at 请阅读并勾选用户协议.
        register.findViewById(R.id.agreeLayout).performClick();
        fill(register, R.id.registerBtn, R.id.et_account, account, R.id.et_password, password,
                R.id.et_password1, password);
        // Done when the screen finishes on success, or when a tip other than the 请稍后 loading text
        // is showing.
        TestSupport.waitUntil(() -> register.isFinishing() || tip() != null && !tip().contains("请稍后"));
        return register;
    }

    static LoginActivity login(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.agreeLayout).performClick();
        fill(login, R.id.login, R.id.et_account, account, R.id.et_password, password);
        // Works like register, except that the loading text to wait past is 正在登录.
        TestSupport.waitUntil(() -> login.isFinishing() || tip() != null && !tip().contains("正在登录"));
        return login;
    }

    static Intent next(Activity activity, Class<?> expected) {
        // Takes the next started Intent from Robolectric's queue, so each call checks one start,
        // in order. If nothing was started, the Intent is null and the call fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void registerLogInChangePasswordFromMineTab() {
        // The Mine tab's name line is also the entry point: signed out it reads 登录/注册, and a click
        // starts RegisterActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = main.findViewById(R.id.tv_personal);
        assertEquals("登录/注册", name.getText().toString());

        name.performClick();
        register(next(main, RegisterActivity.class), "tester01", "123456");
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // Registering alone signs the user in, since the tab shows the account straight after.
        assertEquals("tester01", name.getText().toString());
        // Kept on the server as the md5 sent, and across a fresh start.
        SESSION.loadUser();
        // loadUser reads the stored JSON again, so this checks what survives a restart.
        assertEquals(PWD_MD5, SESSION.getCurUser().getPassword());

        // Logged out, then in again: the name follows.
        SESSION.saveUser(null);
        // A successful login returns RESULT_OK to its caller, and the tab shows the name again.
        LoginActivity login = login("tester01", "123456");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("tester01", name.getText().toString());

        // Personal center, then the new password.
        name.performClick();
        // Robolectric records the start but does not launch the screen, so the test builds
        // UserActivity from that Intent.
        UserActivity user = Robolectric.buildActivity(UserActivity.class, next(main, UserActivity.class)).setup().get();
        assertEquals("tester01", ((TextView) user.findViewById(R.id.tv_account)).getText().toString());
        user.findViewById(R.id.tv_change_password).performClick();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                next(user, ChangePasswordActivity.class)).setup().get();
        // Old password, then the new one twice; the screen finishing marks success.
        fill(change, R.id.update, R.id.et_password, "123456", R.id.et_password1, "654321", R.id.et_password2, "654321");
        TestSupport.waitUntil(change::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        SESSION.loadUser();
        // The stored value after the change to 654321 differs from PWD_MD5, which shows that the
        // saved user was replaced.
        assertEquals("c3a5d5e3db1f84500ea96e43e1d80fe1", SESSION.getCurUser().getPassword());

        SESSION.saveUser(null);
        // The new password logs in and finishes the screen.
        assertTrue(login("tester01", "654321").isFinishing());
        SESSION.saveUser(null);
        // The old password is refused with 密码错误 while the screen stays open, which tip(Activity)
        // asserts.
        assertEquals("密码错误", tip(login("tester01", "123456")));

        // Other login types show the nickname; logged out shows the entry again.
        User wechat = new User();
        // A user with login type 2 is shown by nickname, not username. Posting UserEvent is what
        // makes the tab redraw.
        wechat.setLoginType("2");
        wechat.setUsername("oWx0001");
        wechat.setNickName("微信用户");
        SESSION.saveUser(wechat);
        EventBus.getDefault().post(new UserEvent());
        assertEquals("微信用户", name.getText().toString());
        SESSION.saveUser(null);
        EventBus.getDefault().post(new UserEvent());
        assertEquals("登录/注册", name.getText().toString());
    }

    private static String tip(Activity activity) {
        // A tip counts only while the screen is still open, so a finished screen under a leftover
        // dialog fails here.
        assertFalse(activity.isFinishing());
        return tip();
    }

    @Test
    public void registerChecksInOrderAndRefusesAnExistingAccount() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row holds account, password, repeat and the expected tip. Each row adds what the
        // row before lacked, which pins the order of the checks: account, its length, password,
        // its length, match, then agreement.
        String[][] cases = {
                {"", "", "", "请输入账号"},
                {"abc", "", "", "账号的长度不能少于6个字符"},
                {"tester02", "", "", "请输入密码"},
                {"tester02", "12345", "", "密码的长度不能少于6个字符"},
                {"tester02", "123456", "123457", "密码不一致"},
                {"tester02", "123456", "123456", "请阅读并勾选用户协议"},
        };
        for (String[] c : cases) {
            fill(register, R.id.registerBtn, R.id.et_account, c[0], R.id.et_password, c[1], R.id.et_password1, c[2]);
            assertEquals(c[3], tip());
        }
        // Registering tester02 for real signs it in, so the session is cleared before the second
        // attempt.
        register(null, "tester02", "123456");
        SESSION.saveUser(null);
        // Registering the same account again is refused with 账号已存在, even with a different
        // password.
        assertEquals("账号已存在", tip(register(null, "tester02", "abcdef")));
    }

    @Test
    public void registerLinksAndLoginButton() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The agreement link opens PrivacyActivity with type 1, and the privacy link opens it with
        // type 0.
        register.findViewById(R.id.userAgreement).performClick();
        assertEquals(1, next(register, PrivacyActivity.class).getIntExtra("type", -1));
        register.findViewById(R.id.privacyPolicy).performClick();
        assertEquals(0, next(register, PrivacyActivity.class).getIntExtra("type", -1));
        // WeChat login (its button hidden) runs through the SDK, which finds no WeChat app.
        assertEquals(View.GONE, register.findViewById(R.id.wechatLogin).getVisibility());
        register.findViewById(R.id.agreeLayout).performClick();
        // The hidden button can't be tapped, so its handler is called directly; with the agreement
        // ticked and no WeChat app present, it ends in 登录失败.
        register.registerBtnClick(register.findViewById(R.id.wechatLogin));
        assertEquals("登录失败", tip());
        // "密码登录" opens the login screen; its RESULT_OK closes the register screen.
        register.findViewById(R.id.top_bar_right_text).performClick();
        // The screen was started for a result, so the test reads it from the for-result queue and
        // feeds RESULT_OK back itself.
        Intent login = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(register).receiveResult(login, Activity.RESULT_OK, null);
        assertTrue(register.isFinishing());
    }

    @Test
    public void loginAndChangePasswordChecks() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Login checks run in the order account, password, then agreement.
        String[][] cases = {{"", "", "请输入账号"}, {"nobody1", "", "请输入密码"}, {"nobody1", "123456", "请阅读并勾选用户协议"}};
        for (String[] c : cases) {
            fill(login, R.id.login, R.id.et_account, c[0], R.id.et_password, c[1]);
            assertEquals(c[2], tip());
        }
        // An unknown account gets past the local checks and is refused with 账号不存在.
        assertEquals("账号不存在", tip(login("nobody1", "123456")));

        // Leaves tester03 signed in with password 123456 for the change screen.
        register(null, "tester03", "123456");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        String[][] changes = {
                {"", "", "", "请输入旧密码"},
                {"123456", "", "", "请输入新密码"},
                {"123456", "12345", "12345", "新密码的长度不能少于6个字符"},
                {"123456", "654321", "654320", "密码不一致"},
                {"111111", "654321", "654321", null},
        };
        // Rows that have a tip are checked locally. The last row has a wrong old password and
        // expects null, because its answer comes from the server later.
        for (String[] c : changes) {
            fill(change, R.id.update, R.id.et_password, c[0], R.id.et_password1, c[1], R.id.et_password2, c[2]);
            if (c[3] != null) {
                assertEquals(c[3], tip());
            }
        }
        // The wrong old password gets 旧密码错误, and the session still holds PWD_MD5.
        TestSupport.waitUntil(() -> "旧密码错误".equals(tip()));
        assertEquals(PWD_MD5, SESSION.getCurUser().getPassword());
    }
}
