/*
 * Static helpers only; the private constructor means the class is never instantiated.
 */
package com.pridenor.minimalist.scanning.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers of the app: a duration as text, and deleting a file.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour on; for example 65000 gives "01:05".
     */
    public static String formatDuration(long millis) {
        // Negative input is clamped to 0 and the division truncates, so 1999 ms shows as 00:01.
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        // From one hour on, the hours lead without padding: 3725000 ms is 3725 s, which gives
        // 1:02:05.
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, secs);
    }

    /**
     * Deletes the file at path; true when it is gone afterwards.
     */
    public static boolean deleteFile(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        // A file that is already gone counts as deleted, so calling this again still returns true.
        return !file.exists() || file.delete();
    }
}
