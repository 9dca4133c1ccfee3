/*
 * Reads the screen size from the default display's real metrics, which count system bars, and
 * converts pixels to dp. Each getter fetches fresh metrics through realMetrics, so the results
 * follow rotation. When there is no window service, the resource display metrics are used instead.
 */
package com.pridenor.minimalist.scanning.ad;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen sizes from the real display metrics (including system bars).
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    private static DisplayMetrics realMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            dm.setTo(context.getResources().getDisplayMetrics());
        }
        return dm;
    }

    /** Screen width in px. */
    public static int getScreenWidth(Context context) {
        return realMetrics(context).widthPixels;
    }

    /** Screen height in px. */
    public static int getScreenHeight(Context context) {
        return realMetrics(context).heightPixels;
    }

    /** Screen width in dp. */
    public static float getScreenWidthDp(Context context) {
        DisplayMetrics dm = realMetrics(context);
        // Divides by density; for example 1080 px at density 3.0 gives 360 dp.
        return dm.widthPixels / dm.density;
    }

    public static float px2dp(Context context, float px) {
        // Uses the resource metrics' density rather than realMetrics; for example 90 px at density
        // 3.0 gives 30 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }
}
