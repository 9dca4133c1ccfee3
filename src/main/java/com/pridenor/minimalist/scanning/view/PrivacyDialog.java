/*
 * Reads a flag from the "privacy" preferences and, when it is unset, shows a dialog with agree and
 * disagree buttons. Only agreeing stores the flag, so someone who disagrees sees the dialog again
 * on the next call.
 */
package com.pridenor.minimalist.scanning.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.pridenor.minimalist.scanning.R;

/**
 * The privacy-consent dialog of the first start. Agreeing is remembered, so later starts skip it.
 */
public class PrivacyDialog {
    private static final String PREFS = "privacy";
    private static final String KEY_AGREED = "agreed";

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }

    /**
     * Shows the dialog unless consent was given before; returns whether it was shown. The dialog
     * can be closed only through its two buttons.
     */
    public static boolean showPrivacy(Activity activity, OnClickBottomListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_AGREED, false)) {
            // false also means the listener is never called, so the caller must continue on its
            // own.
            return false;
        }
        Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_privacy);
        dialog.setCancelable(false);
        dialog.findViewById(R.id.btn_agree).setOnClickListener(v -> {
            // The flag is written before the listener runs, so a listener that calls showPrivacy
            // again gets false.
            prefs.edit().putBoolean(KEY_AGREED, true).apply();
            dialog.dismiss();
            listener.onPositiveClick();
        });
        dialog.findViewById(R.id.btn_disagree).setOnClickListener(v -> {
            // Disagreeing stores nothing and leaves what happens next to the listener.
            dialog.dismiss();
            listener.onNegtiveClick();
        });
        dialog.show();
        return true;
    }
}
