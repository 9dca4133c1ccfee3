/*
 * Covers buying VIP and sending VIP feedback against the StubServer, using AccountsTest helpers to
 * register, log in, fill forms and read the latest tip. PayTask's static answer decides whether a
 * payment succeeds, and tearDown sets it back to unpaid. Tests check the listed plans, the payment
 * result on the session user and on a fresh login, the load-failure dialog, the retry timing when
 * the VIP update is refused, and the screenshot uploads that feedback sends before the form
 * itself. setUp starts non-VIP, with no user and no recorded dialogs.
 */
package com.pridenor.minimalist.scanning;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.pridenor.minimalist.scanning.activity.MainActivity;
import com.pridenor.minimalist.scanning.ad.AdConfig;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.loginAndVip.ui.VipActivity;
import com.pridenor.minimalist.scanning.loginAndVip.ui.VipFeedbackActivity;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static com.pridenor.minimalist.scanning.AccountsTest.tip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipTest {
    /**
     * The same singleton the activities read, so saving a user through it changes what they see.
     */
    private static final UserSession SESSION = UserSession.getInstance();
    private StubServer server;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetAds(false);
        SESSION.saveUser(null);
        ShadowDialog.reset();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        PayTask.setAnswerPaid(false);
        if (server != null) {
            server.stop();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static VipActivity openVip(Intent intent) {
        VipActivity vip = Robolectric.buildActivity(VipActivity.class, intent).setup().get();
        // Waits until either the first price is filled or the load-failure tip appears. && binds
        // tighter than ||, so tip() is checked for null before contains.
        TestSupport.waitUntil(() -> !text(vip, R.id.price1).isEmpty() || tip() != null
                && tip().contains("会员数据加载失败"));
        return vip;
    }

    @Test
    public void pricesPayUnpaidThenPaidTurnsAccountVip() throws IOException {
        AccountsTest.register(null, "buyer01", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_vip).performClick();
        VipActivity vip = openVip(AccountsTest.next(main, VipActivity.class));
        // Joins the name, price and original price of all three plans in screen order.
        String plans = "";
        for (int id : new int[]{R.id.name1, R.id.price1, R.id.originalPrice1, R.id.name2, R.id.price2,
                R.id.originalPrice2, R.id.name3, R.id.price3, R.id.originalPrice3}) {
            plans += text(vip, id);
        }
        assertEquals("永久会员¥68¥128年度会员¥38¥68月度会员¥18¥30", plans);
        // The first plan starts selected, so the button shows its price.
        assertEquals("¥68  开通VIP", text(vip, R.id.openVip));
        vip.findViewById(R.id.agreement).performClick();
        // The agreement link opens the page with type 2, the case
        // PagesTest.purchaseNoticeGetsVipContent checks.
        assertEquals(2, shadowOf(vip).getNextStartedActivity().getIntExtra("type", -1));
        vip.findViewById(R.id.feedback).performClick();
        AccountsTest.next(vip, VipFeedbackActivity.class);

        vip.findViewById(R.id.vipLayout3).performClick();
        assertEquals("¥18  开通VIP", text(vip, R.id.openVip));
        vip.findViewById(R.id.openVip).performClick();
        // While PayTask answers unpaid, a failure tip appears and the session stays non-VIP.
        TestSupport.waitUntil(() -> "支付失败".equals(tip()));
        assertFalse(SESSION.isVip());

        PayTask.setAnswerPaid(true);
        vip.findViewById(R.id.openVip).performClick();
        TestSupport.waitUntil(vip::isFinishing);
        assertEquals("会员开通成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
        User user = SESSION.getCurUser();
        assertTrue(SESSION.isVip());
        assertEquals("1", user.getVipType());
        assertFalse(user.isOpenVipFaild());
        // The stored password stays in the MD5 form that AccountsTest.PWD_MD5 holds.
        assertEquals(AccountsTest.PWD_MD5, user.getPassword());
        // Becoming VIP turns ads off.
        assertFalse(AdConfig.adsEnabled);
        // The server holds it too: a fresh login answers VIP.
        SESSION.saveUser(null);
        AccountsTest.login("buyer01", "123456");
        assertTrue(SESSION.isVip());

        // A VIP user who presses the button again is told so instead of being charged.
        VipActivity again = openVip(null);
        again.findViewById(R.id.openVip).performClick();
        assertEquals("您已经是会员了", tip());
    }

    @Test
    public void loadFailureDialogRetriesAndExits() throws IOException {
        // With no server, the price load fails and a dialog offers exit and retry.
        server.stop();
        server = null;
        VipActivity failed = openVip(null);
        AccountsTest.clickInDialog("退出");
        assertTrue(failed.isFinishing());

        VipActivity vip = openVip(null);
        // Prices stay empty until the server is back. Retry then fills them, for example the
        // second plan's ¥38.
        assertEquals("", text(vip, R.id.price1));
        server = TestSupport.startServer();
        AccountsTest.clickInDialog("重试");
        TestSupport.waitUntil(() -> "¥38".equals(text(vip, R.id.price2)));
    }

    @Test
    public void updateVipRetriesThreeTimesThenFallsBack() throws IOException {
        User ghost = new User();   // unknown to the backend
        ghost.setUsername("ghost01");
        SESSION.saveUser(ghost);
        // A refusal (code 0) from the stand-in, then a backend that fails outright (HTTP 500).
        for (int status : new int[]{200, 500}) {
            // Set back each round because the previous round leaves the user VIP.
            SESSION.getCurUser().setIsVip(0);
            VipActivity vip = openVip(null);
            // A raw HttpServer takes over the StubServer's port. It answers every request with
            // body code 0 and this round's HTTP status, and logs when each request arrives.
            int port = server.port();
            server.stop();
            List<Long> tries = new ArrayList<>();
            HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            backend.createContext("/", exchange -> {
                // Measured on Robolectric's clock, which waitUntil advances, so the gaps reflect
                // the app's delays in looper time.
                tries.add(SystemClock.uptimeMillis());
                byte[] body = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            backend.start();
            try {
                PayTask.setAnswerPaid(true);
                vip.findViewById(R.id.openVip).performClick();
                TestSupport.waitUntil(vip::isFinishing);
            } finally {
                backend.stop(0);
            }
            // Four requests in total: the first try and three retries, each at least 1000 ms after
            // the one before.
            assertEquals(4, tries.size());
            for (int i = 1; i < tries.size(); i++) {
                assertTrue(tries.get(i) - tries.get(i - 1) >= 1000);
            }
            // Even when every try fails, the user is made VIP locally, flagged as failed to open,
            // with vip type 3.
            User user = SESSION.getCurUser();
            assertTrue(SESSION.isVip());
            assertTrue(user.isOpenVipFaild());
            assertEquals("3", user.getVipType());
            assertEquals("会员开通成功", ShadowToast.getTextOfLatestToast());
            // Restarted for the next round and for tearDown.
            server = TestSupport.startServer();
        }
    }

    /**
     * Answers the picker that the add button started, returning MediaModels that carry only a path
     * under the contract's data extra.
     */
    private static void pick(VipFeedbackActivity feedback, File... files) {
        feedback.findViewById(R.id.addImageButton).performClick();
        Intent picker = shadowOf(feedback).getNextStartedActivityForResult().intent;
        ArrayList<MediaModel> models = new ArrayList<>();
        for (File file : files) {
            MediaModel model = new MediaModel();
            model.setPath(file.getPath());
            models.add(model);
        }
        shadowOf(feedback).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(MediaPickerContract.EXTRA_DATA, models));
    }

    private static String send(VipFeedbackActivity feedback, String content, String contact) {
        // Submits the form with the given fields and returns whatever tip the submission left.
        AccountsTest.fill(feedback, R.id.top_bar_right_image, R.id.contentEdit, content, R.id.contactEdit, contact);
        return tip();
    }

    /**
     * Joins the visibility codes of the three image slots, where 0 is VISIBLE and 8 is GONE. For
     * example, 008 means the first two slots show and the third is hidden.
     */
    private static String shown(VipFeedbackActivity feedback) {
        return "" + feedback.findViewById(R.id.img1Layout).getVisibility() + feedback.findViewById(R.id.img2Layout)
                .getVisibility() + feedback.findViewById(R.id.img3Layout).getVisibility();
    }

    @Test
    public void feedbackUploadsScreenshotsThenSendsTheirNames() throws IOException {
        File dir = Files.createTempDirectory("shots").toFile();
        File[] shots = new File[3];
        for (int i = 0; i < 3; i++) {
            shots[i] = new File(dir, "shot" + i + ".png");
            Files.write(shots[i].toPath(), ("screenshot " + i).getBytes(StandardCharsets.UTF_8));
        }
        VipFeedbackActivity feedback = Robolectric.buildActivity(VipFeedbackActivity.class).setup().get();
        // With no logged-in user, submission is refused before the fields are checked.
        assertEquals("您还未登录哦！", send(feedback, "没有开通", "qq1"));
        AccountsTest.register(null, "buyer02", "123456");
        assertEquals("请输入反馈内容", send(feedback, "", "qq1"));
        assertEquals("请输入联系方式", send(feedback, "没有开通", ""));

        // Three screenshots fill every slot, so a fourth add is refused.
        pick(feedback, shots);
        assertEquals("000", shown(feedback));
        feedback.findViewById(R.id.addImageButton).performClick();
        assertEquals("最多上传3张截图哦！", tip());
        // Removing the first screenshot leaves shots 1 and 2 in the first two slots.
        feedback.findViewById(R.id.removeImage1).performClick();
        assertEquals("008", shown(feedback));

        send(feedback, "付款后没有开通", "qq1");
        TestSupport.waitUntil(feedback::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // The server's first feedback record. imgs holds the uploaded object names, separated by
        // commas, and each is compared byte for byte with shots 1 and 2 under circleimg.
        Map<String, String> sent = server.feedback().get(0);
        assertEquals("buyer02付款后没有开通qq1",
                sent.get("accountName") + sent.get("content") + sent.get("contact"));
        String[] names = sent.get("imgs").split(",");
        assertEquals(2, names.length);
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(shots[i + 1].toPath()),
                    Files.readAllBytes(server.objectFile("circleimg", names[i]).toPath()));
        }

        // A screenshot gone before the upload: nothing is sent.
        VipFeedbackActivity missing = Robolectric.buildActivity(VipFeedbackActivity.class).setup().get();
        // A path that does not exist makes the image upload fail. The wait dialog closes and no
        // second feedback record is made.
        pick(missing, new File(dir, "gone.png"));
        send(missing, "付款后没有开通", "qq1");
        TestSupport.waitUntil(() -> "图片上传失败！".equals(tip()));
        assertFalse(ImageToTextTest.said("请稍后...").isShowing());
        assertEquals(1, server.feedback().size());
    }
}
