/*
 * Builds a Dialog in the CustomDialog style with the given layout, then pins its window to the
 * bottom edge at full width and the height of its content.
 */
package com.pridenor.minimalist.scanning.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.pridenor.minimalist.scanning.R;

/**
 * A dialog of the given layout along the bottom of the screen, full width.
 */
public class BottomDialog extends Dialog {
    public BottomDialog(Context context, int layoutId) {
        super(context, R.style.CustomDialog);
        setContentView(layoutId);
        Window window = getWindow();
        // getWindow can return null, and then the dialog keeps its default placement.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
