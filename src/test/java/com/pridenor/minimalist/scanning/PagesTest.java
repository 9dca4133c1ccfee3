/*
 * Checks the web pages reached from the Mine tab or from an intent extra. Each one is a
 * PrivacyActivity showing a bundled HTML asset in a ProgressWebView. open() reports the page's
 * title, its asset name and the last JavaScript evaluated once loading finished. The main test
 * first loads the customer QQ number from the StubServer. It then opens Mine rows by adapter
 * position and checks that the number reaches both the privacy page's script and the About Us
 * text.
 */
package com.pridenor.minimalist.scanning;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridenor.minimalist.scanning.activity.AboutUsActivity;
import com.pridenor.minimalist.scanning.activity.FeedbackActivity;
import com.pridenor.minimalist.scanning.activity.MainActivity;
import com.pridenor.minimalist.scanning.activity.PrivacyActivity;
import com.pridenor.minimalist.scanning.util.QqConfigLoader;
import com.pridenor.minimalist.scanning.view.ProgressWebView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.QMUIViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /** Opens the page an intent names and returns its top bar title, loaded url and last script. */
    private String[] open(Intent intent) throws Exception {
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        ProgressWebView web = page.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        // Robolectric's WebView loads nothing on its own, so onPageFinished is called by hand to
        // make the activity run its script.
        shadow.getWebViewClient().onPageFinished(web, url);
        String asset = url.substring("file:///android_asset/".length());
        try (InputStream in = page.getAssets().open(asset)) {
            // The \A delimiter makes next() return the whole stream as one token. The asset must
            // define all three functions the page scripts may call.
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("function setCompany(") && html.contains("function textModify(")
                    && html.contains("function setQQ("));
        }
        QMUITopBarLayout topBar = page.findViewById(R.id.topBar);
        return new String[]{topBar.getTitleView().getText().toString(), asset, shadow.getLastEvaluatedJavascript()};
    }

    /** Clicks row `position` of the Mine tab and returns the intent it started. */
    private Intent clickMineRow(MainActivity main, int position) {
        RecyclerView rows = main.findViewById(R.id.recycler_mine);
        // The RecyclerView has to be measured and laid out before it binds view holders. Without
        // that step, findViewHolderForAdapterPosition returns null.
        rows.measure(1080, 1920);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void mineOpensPagesFilledInAndAboutUsShowsBackendQq() throws Exception {
        TestSupport.resetAds(true);
        StubServer server = TestSupport.startServer();
        try {
            // Clears the static value so the wait below ends only once the fetch has stored a
            // non-empty number.
            QqConfigLoader.customerQq = "";
            QqConfigLoader.fetchCustomerQq();
            TestSupport.waitUntil(() -> !QqConfigLoader.customerQq.isEmpty());
        } finally {
            // Stopped in finally, so the port is freed even if the wait times out.
            server.stop();
        }
        String qq = QqConfigLoader.customerQq;
        assertEquals("800012345", qq);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((QMUIViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Row 3 opens the privacy policy and row 4 the user agreement. Row 2 opens About Us and
        // row 1 opens feedback.
        String[] privacy = open(clickMineRow(main, 3));
        assertEquals("隐私政策", privacy[0]);
        assertEquals("privacy_policy.html", privacy[1]);
        assertEquals("setQQ('" + qq + "')", privacy[2]);
        String[] agreement = open(clickMineRow(main, 4));
        assertEquals("用户协议", agreement[0]);
        assertEquals("user_agreement.html", agreement[1]);

        Intent about = clickMineRow(main, 2);
        AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        assertEquals("客服QQ: " + qq, ((TextView) aboutUs.findViewById(R.id.tv_customer_service)).getText().toString());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, clickMineRow(main, 1)).setup().get();
        feedback.findViewById(R.id.tv_submit).performClick();
        assertEquals("谢谢您的宝贵建议~", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void purchaseNoticeGetsVipContent() throws Exception {
        // Type 2 selects the purchase notice, the same extra VipActivity's agreement link sends.
        // Its script calls setqq in lower case, and any number is accepted.
        String[] notice = open(new Intent().putExtra("type", 2));
        assertEquals("购买须知", notice[0]);
        assertEquals("vip.html", notice[1]);
        assertTrue(notice[2].startsWith("setqq('"));
    }
}
