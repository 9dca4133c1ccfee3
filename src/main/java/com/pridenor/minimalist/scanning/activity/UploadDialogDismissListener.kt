package com.pridenor.minimalist.scanning.activity

import com.qmuiteam.qmui.widget.dialog.b
import com.qmuiteam.qmui.widget.dialog.c

/**
 * Used as the "确定" button handler of the upload-failure dialog in ToTextActivity.
 */
internal object UploadDialogDismissListener : c.b {
    override fun a(dialog: b, index: Int) {
        dialog.dismiss()
    }
}
