/*
 * Runs the app's launcher activity under Robolectric with native graphics and writes each visible
 * window to a PNG under target/screens. start reads the port of the backend_url string, may start
 * StubServer on it, and resolves the launcher activity. It passes each Intent to start(Intent),
 * which builds the activity, lets the main looper run, then calls save. With the agree property it
 * clicks btn_agree on the latest dialog and follows the Intents recorded as started. save keeps
 * the saved set and the shot counter across calls, so each window is written once and file names
 * follow screen order.
 */
package com.pridenor.minimalist.scanning.run;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the local stand-in server comes up on this machine, the
 * manifest's launcher activity starts under Robolectric, and every window on screen (dialogs
 * included) is saved as a PNG in target/screens, which it prints.
 * With -Dagree=true it agrees to the consent dialog and follows each screen the app opens next,
 * saving each, up to -Dsteps screens (default 4). -Dserver=false leaves the stand-in server off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    /**
     * Relative to the directory the test runs in; start creates it before the first save.
     */
    private final File screens = new File("target/screens");
    /**
     * Windows already written, kept across screens so a window still attached on a later screen is
     * not written again; View does not override equals, so membership is by object.
     */
    private final Set<View> saved = new HashSet<>();
    /**
     * Counts calls to save and gives the two-digit file prefix, so the files sort in the order the
     * screens were reached.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(
                RuntimeEnvironment.getApplication().getResources().getIdentifier("backend_url", "string",
                        RuntimeEnvironment.getApplication().getPackageName()))).getPort();
        // An absent property or "true" in any case starts the server; the finally block stops it
        // only when one was started.
        StubServer server = Boolean.parseBoolean(System.getProperty("server", "true"))
                ? StubServer.start(port < 0 ? 80 : port, new File("stubs/stubserver/data.json")) : null;
        try {
            screens.mkdirs();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // get(0) throws when the package declares no launcher activity; with several, the
            // first one the package manager lists is used.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0);
            // setClassName changes launch and returns it, so intent and launch are the same
            // object.
            Intent intent = launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = start(intent);
            // Boolean.getBoolean is true only when the system property agree is set to "true" in
            // any case.
            if (Boolean.getBoolean("agree")) {
                // The first screen must already show a dialog containing btn_agree, since neither
                // the latest dialog nor the found view is checked for null.
                ShadowDialog.getLatestDialog().findViewById(
                        activity.getResources().getIdentifier("btn_agree", "id", activity.getPackageName())).performClick();
                // step starts at 1 because the launcher screen counts as the first, so steps=4
                // follows at most three more screens and steps of 1 or less follows none.
                for (int step = 1; step < Integer.getInteger("steps", 4); step++) {
                    // Takes the oldest Intent Robolectric recorded as started and removes it; null
                    // means nothing new was started, and the walk ends early.
                    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    if (next == null) {
                        break;
                    }
                    activity = start(next);
                }
            }
            System.out.println("Screenshots saved in " + screens.getAbsolutePath());
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private Activity start(Intent intent) throws Exception {
        // The Intent must name a component whose class extends Activity, or asSubclass throws
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through creation to resumed and visible before the waiting
        // starts.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Let the network answers and the posted work of the next seconds arrive.
        for (int i = 0; i < 40; i++) {
            // Forty rounds give about 2 s of real time for background threads and 4 s of looper
            // time, since each round sleeps 50 ms and then moves the main looper's clock on by 100
            // ms.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // Files are named after the activity class's simple name.
        save(type.getSimpleName());
        return activity;
    }

    @SuppressWarnings("unchecked")
    private void save(String name) throws Exception {
        // mViews is the window manager's private list of root views of all added windows, dialogs
        // included; it can only be read after setAccessible.
        Field field = WindowManagerGlobal.class.getDeclaredField("mViews");
        field.setAccessible(true);
        // The copy keeps the walk on a fixed list while views are drawn.
        List<View> views = new ArrayList<>((List<View>) field.get(WindowManagerGlobal.getInstance()));
        // Counted before any file is written, so a screen with no new windows still uses up its
        // number.
        shot++;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // Each window once: those of earlier screens were saved with them.
            if (view.getWidth() == 0 || view.getHeight() == 0 || !view.isShown() || !saved.add(view)) {
                continue;
            }
            // The bitmap takes the window's laid-out size; filling it white first gives a
            // background where the window leaves pixels transparent.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            view.draw(canvas);
            // The window number is the index in the full list, skipped windows included; for
            // example, the third screen's second window gives 03-<name>-window1.png.
            File file = new File(screens, String.format("%02d-%s-window%d.png", shot, name, i));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless and ignores the quality value; try-with-resources closes the
                // stream even when compress throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file.getPath());
        }
    }
}
