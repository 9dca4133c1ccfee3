// Stand-in for LitePal's entry point: initialize(Context) and order(String) queries.
package org.litepal;

import android.content.Context;

import org.litepal.crud.LitePalDb;

public final class LitePal {
    private LitePal() {
    }

    /** Remembers the application context; "litepal.db" is opened on first use. */
    public static void initialize(Context context) {
        LitePalDb.init(context);
    }

    /** orderBy is an SQL ORDER BY clause without the keywords, e.g. "id desc". */
    public static FluentQuery order(String orderBy) {
        return new FluentQuery(orderBy);
    }
}
