package com.pridenor.minimalist.scanning.activity;

import com.qmuiteam.qmui.widget.dialog.b;
import com.qmuiteam.qmui.widget.dialog.c;

/**
 * Stateless listener that only dismisses the dialog; the single INSTANCE is shared by all callers.
 */
final class CancelClickListener implements c.b {
    public static final CancelClickListener INSTANCE = new CancelClickListener();

    CancelClickListener() {
    }

    @Override
    public final void a(b dialog, int index) {
        dialog.dismiss();
    }
}
