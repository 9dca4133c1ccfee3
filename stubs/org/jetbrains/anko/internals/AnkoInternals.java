// Stand-in for Anko's AnkoInternals: builds Intents with extras from kotlin.Pair arrays and starts activities.
package org.jetbrains.anko.internals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import kotlin.Pair;

public final class AnkoInternals {
    private AnkoInternals() {
    }

    /** Starts {@code activity}; FLAG_ACTIVITY_NEW_TASK is added when ctx is not an Activity. */
    public static void internalStartActivity(Context ctx, Class<? extends Activity> activity, Pair<String, ?>[] params) {
        Intent intent = createIntent(ctx, activity, params);
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    private static Intent createIntent(Context ctx, Class<?> clazz, Pair<String, ?>[] params) {
        Intent intent = new Intent(ctx, clazz);
        if (params != null) {
            for (Pair<String, ?> p : params) putExtra(intent, p.getFirst(), p.getSecond());
        }
        return intent;
    }

    /** The app passes Integer and Boolean extras only. */
    private static void putExtra(Intent i, String key, Object v) {
        // Only Integer and Boolean values work in this stub, and any other value, null included,
        // throws, whereas Anko also puts strings, other numbers, Serializable and Parcelable
        // values.
        if (v instanceof Integer) i.putExtra(key, (int) (Integer) v);
        else if (v instanceof Boolean) i.putExtra(key, (boolean) (Boolean) v);
        else throw new IllegalArgumentException("extra " + key + " is neither an Integer nor a Boolean");
    }
}
