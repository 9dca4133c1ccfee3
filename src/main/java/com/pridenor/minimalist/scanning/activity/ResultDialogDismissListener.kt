/*
 * Action listener that closes the QMUI dialog it belongs to; ToTextActivity.f attaches it to its
 * error-message dialog.
 */
package com.pridenor.minimalist.scanning.activity

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

internal object ResultDialogDismissListener : QMUIDialogAction.ActionListener {
    override fun onClick(dialog: QMUIDialog, index: Int) {
        dialog.dismiss()
    }
}
