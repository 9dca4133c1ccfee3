/*
 * Dialog action listener whose click only dismisses the dialog it belongs to. One stateless shared
 * INSTANCE serves every cancel button, such as the one SoundRecordActivity adds.
 */
package com.pridenor.minimalist.scanning.activity;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

final class CancelClickListener implements QMUIDialogAction.ActionListener {
    public static final CancelClickListener INSTANCE = new CancelClickListener();

    CancelClickListener() {
    }

    @Override
    public final void onClick(QMUIDialog dialog, int index) {
        dialog.dismiss();
    }
}
