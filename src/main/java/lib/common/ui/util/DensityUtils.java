/*
 * One static density helper that is never instantiated.
 */
package lib.common.ui.util;

import android.content.Context;

public final class DensityUtils {

    private DensityUtils() {
    }

    /** Converts dp to pixels, rounded to the nearest pixel. */
    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds the result: at density 1.5, 3 dp is 4.5, which gives 5
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
