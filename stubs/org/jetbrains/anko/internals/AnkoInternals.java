// Stand-in for Anko's AnkoInternals: builds Intents with extras from kotlin.Pair arrays and starts activities.
package org.jetbrains.anko.internals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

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

    public static Intent createIntent(Context ctx, Class<?> clazz, Pair<String, ?>[] params) {
        Intent intent = new Intent(ctx, clazz);
        if (params != null) {
            for (Pair<String, ?> p : params) putExtra(intent, p.getFirst(), p.getSecond());
        }
        return intent;
    }

    private static void putExtra(Intent i, String key, Object v) {
        if (v == null) i.putExtra(key, (Serializable) null);
        else if (v instanceof Integer) i.putExtra(key, (int) (Integer) v);
        else if (v instanceof Long) i.putExtra(key, (long) (Long) v);
        else if (v instanceof String) i.putExtra(key, (String) v);
        else if (v instanceof CharSequence) i.putExtra(key, (CharSequence) v);
        else if (v instanceof Boolean) i.putExtra(key, (boolean) (Boolean) v);
        else if (v instanceof Float) i.putExtra(key, (float) (Float) v);
        else if (v instanceof Double) i.putExtra(key, (double) (Double) v);
        else if (v instanceof Character) i.putExtra(key, (char) (Character) v);
        else if (v instanceof Short) i.putExtra(key, (short) (Short) v);
        else if (v instanceof Byte) i.putExtra(key, (byte) (Byte) v);
        else if (v instanceof Bundle) i.putExtra(key, (Bundle) v);
        else if (v instanceof Parcelable) i.putExtra(key, (Parcelable) v);
        else if (v instanceof int[]) i.putExtra(key, (int[]) v);
        else if (v instanceof long[]) i.putExtra(key, (long[]) v);
        else if (v instanceof float[]) i.putExtra(key, (float[]) v);
        else if (v instanceof double[]) i.putExtra(key, (double[]) v);
        else if (v instanceof char[]) i.putExtra(key, (char[]) v);
        else if (v instanceof short[]) i.putExtra(key, (short[]) v);
        else if (v instanceof byte[]) i.putExtra(key, (byte[]) v);
        else if (v instanceof boolean[]) i.putExtra(key, (boolean[]) v);
        else if (v instanceof String[]) i.putExtra(key, (String[]) v);
        else if (v instanceof CharSequence[]) i.putExtra(key, (CharSequence[]) v);
        else if (v instanceof Parcelable[]) i.putExtra(key, (Parcelable[]) v);
        else if (v instanceof Serializable) i.putExtra(key, (Serializable) v);
        else throw new IllegalArgumentException("Intent extra " + key + " has wrong type " + v.getClass().getName());
    }
}
