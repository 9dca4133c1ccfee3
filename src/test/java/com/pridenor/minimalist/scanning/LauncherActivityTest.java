/*
 * Drives LauncherActivity against the stub config server and checks what the fetched config leaves
 * in AdConfig and BaseAdActivity before the launcher moves on to MainActivity. Most tests preset a
 * splash flag and an app code id, so the launcher takes the per-flag request, and each test feeds
 * a different status, channel value, closeAd and vacation. The final test replaces the server with
 * one that always fails, and the launcher must still reach MainActivity.
 */
package com.pridenor.minimalist.scanning;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.pridenor.minimalist.scanning.activity.LauncherActivity;
import com.pridenor.minimalist.scanning.activity.MainActivity;
import com.pridenor.minimalist.scanning.ad.AdConfig;
import com.pridenor.minimalist.scanning.ad.BaseAdActivity;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetAds(false);
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // The server can be null here because the failing-backend test stops and clears it itself.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the launcher and runs it until it opens the next screen. */
    private Intent runLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A one-slot array, because the lambda cannot assign to a local variable yet has to hand
        // out the intent it saw.
        Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The per-flag request, taken when a flag and a splash code id are set already. */
    private void runFlagConfig(String status, String channelValue, int closeAd, int vacation) {
        AdConfig.setSplashFlag("scan_flag");
        AdConfig.setAppCodeId("887000001");
        Map<String, String> obj = new HashMap<>();
        obj.put("status", status);
        obj.put("huawei", channelValue);
        // Stores the config under the flag name, with status and the channel value in the object,
        // and closeAd and vacation passed alongside.
        server.putConfig("scan_flag", obj, closeAd, vacation);
        runLauncher();
    }

    @Test
    public void launcherShowsSplashAdThenMainScreenWithBothTabs() {
        Intent main = runLauncher();
        // The full config came in: the flag and the ad code ids are set, ads stay on.
        assertEquals("scan_flag", AdConfig.getSplashFlag());
        assertEquals("887000001", AdConfig.getAppCodeId());
        assertEquals("946000003", AdConfig.getBannerCodeId());
        assertFalse(AdConfig.isVip);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        QMUITabSegment tabs = activity.findViewById(R.id.tabSegment);
        assertEquals(2, tabs.getTabCount());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        TestSupport.waitUntil(() -> ((android.view.ViewGroup) activity.findViewById(R.id.bannerContainer)).getChildCount() > 0);
    }

    @Test
    public void statusZeroWithChannelValueSetsVipAndDefaultInterval() {
        // With status "0", isVip is turned on, adMode stays 0 and the interval is 120000 ms even
        // though vacation is 2.
        runFlagConfig("0", "1.1", -1, 2);
        assertTrue(AdConfig.isVip);
        assertEquals(0, AdConfig.adMode);
        assertEquals(120000L, BaseAdActivity.adIntervalMillis);
    }

    @Test
    public void closeAdDecidesForHuaweiChannel() {
        // Status "1" with closeAd 1 is enough to set isVip.
        runFlagConfig("1", "887000001", 1, 0);
        assertTrue(AdConfig.isVip);
    }

    @Test
    public void adModeSetsInterval() {
        // Vacation 1 gives a 60000 ms interval and vacation 2 gives 30000 ms. resetAds runs
        // between the two runs so the second one starts from a clean state.
        runFlagConfig("1", "887000001", -1, 1);
        assertEquals(60000L, BaseAdActivity.adIntervalMillis);
        TestSupport.resetAds(false);
        runFlagConfig("1", "887000001", -1, 2);
        assertEquals(30000L, BaseAdActivity.adIntervalMillis);
    }

    @Test
    public void emptySplashCodeIdTurnsVipOn() {
        Map<String, String> obj = new HashMap<>();
        obj.put("appName", "scan_flag");
        obj.put("huawei", "");
        obj.put("status", "1");
        // No flag is preset here, so the config is stored under the package name and carries the
        // flag as appName. The channel value is blank, and the launcher is expected to end with
        // isVip set.
        server.putConfig("com.pridenor.minimalist.scanning", obj, -1, 0);
        runLauncher();
        assertTrue(AdConfig.isVip);
    }

    @Test
    public void threeFailedTriesGoOnWithoutConfig() throws IOException {
        int port = server.port();
        server.stop();
        server = null;
        // A backend that always fails, counting the tries.
        AtomicInteger tries = new AtomicInteger();
        // Binds to the port the stub server used, so the app's requests reach this server instead.
        // Every request gets status 500 with no body, and each one is counted.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        failing.createContext("/", exchange -> {
            tries.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            assertNotNull(runLauncher());
            // The customer-service QQ lookup, then the config's three tries.
            assertEquals(1 + 3, tries.get());
            assertTrue(AdConfig.isVip);
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            failing.stop(0);
        }
    }
}
