/*
 * Passes the call through to DensityUtils, so both always return the same pixels.
 */
package lib.common.ui.util;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Converts dp to pixels, rounded to the nearest pixel. */
    public static int dp2px(Context context, int dp) {
        return DensityUtils.dp2px(context, dp);
    }
}
