/*
 * Provides static helpers the tests call in setUp and in wait loops. startServer binds the
 * StubServer to the port of the backend URL. resetAds restores static ad fields, which keep their
 * values between tests in one JVM. waitUntil alternates short real sleeps with 100 ms advances of
 * the main looper's fake clock.
 */
package com.pridenor.minimalist.scanning;

import android.net.Uri;
import android.os.Looper;

import com.pridenor.minimalist.scanning.ad.AdConfig;
import com.pridenor.minimalist.scanning.ad.BaseAdActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the local stand-in server on the port the app's setting names, resetting
 * the app's process-wide ad state, and waiting for answers that arrive on the main looper.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static StubServer startServer() throws IOException {
        // getPort gives -1 when the URL names no port, which is mapped to 80; a URL with :8080
        // gives 8080. The data file path is relative to the working directory.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.backend_url)).getPort();
        return StubServer.start(port < 0 ? 80 : port, new File("stubs/stubserver/data.json"));
    }

    /** Ad state as a fresh process has it, except that it may be set VIP (ads off). */
    public static void resetAds(boolean vip) {
        // These static fields outlive each test in the same JVM, so every one is set back
        // explicitly.
        AdConfig.isVip = vip;
        AdConfig.adMode = 0;
        AdConfig.adsEnabled = true;
        AdConfig.setSplashFlag("1");
        AdConfig.setAppCodeId("");
        AdConfig.setBannerCodeId("");
        AdConfig.setFullScreenCodeId("");
        BaseAdActivity.adIntervalMillis = 120000L;
        // 0 means no ad has been shown yet. The interval is two minutes, written in milliseconds.
        BaseAdActivity.lastAdShownTime = 0;
        BaseAdActivity.pendingAdActivity = null;
    }

    /** Runs the main looper, letting fake time pass, until the condition holds or 20 s pass. */
    public static void waitUntil(BooleanSupplier condition) {
        // Allows 20 s of wall clock. Each round sleeps 20 ms of real time so that background
        // threads can progress, then runs 100 ms of looper time. The fake clock therefore moves
        // far faster than the real one.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
