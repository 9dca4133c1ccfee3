package com.pridenor.minimalist.scanning.activity

import com.qmuiteam.qmui.widget.dialog.b
import com.qmuiteam.qmui.widget.dialog.c

/**
 * Used as the "确定" button handler of the error-message dialog in ToTextActivity.
 */
internal object ResultDialogDismissListener : c.b {
    override fun a(dialog: b, index: Int) {
        dialog.dismiss()
    }
}
