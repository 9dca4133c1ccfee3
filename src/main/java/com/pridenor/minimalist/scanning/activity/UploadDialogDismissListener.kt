/*
 * Action listener that closes its QMUI dialog; ToTextActivity.uploadFile attaches it to the
 * upload-failure dialog.
 */
package com.pridenor.minimalist.scanning.activity

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

internal object UploadDialogDismissListener : QMUIDialogAction.ActionListener {
    override fun onClick(dialog: QMUIDialog, index: Int) {
        dialog.dismiss()
    }
}
