/*
 * Links a caller's activity-result launcher to MediaPickerActivity. createIntent puts the
 * parameter under EXTRA_PARAMETER, and parseResult reads the models that the picker put under
 * EXTRA_DATA. The picker reads and writes these same two keys, so a change to either one must
 * match on both sides.
 */
package com.doris.media.picker.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerParameter
import com.doris.media.picker.result.MediaPickerResult
import com.doris.media.picker.ui.MediaPickerActivity

/**
 * Opens MediaPickerActivity with a parameter. RESULT_OK gives the selected models; a cancel or a
 * missing Intent gives an empty result (isPicker false).
 */
class MediaPickerContract : ActivityResultContract<MediaPickerParameter, MediaPickerResult>() {

    companion object {
        const val EXTRA_PARAMETER = "media_picker_parameter"
        const val EXTRA_DATA = "media_picker_data"
    }

    override fun createIntent(context: Context, input: MediaPickerParameter): Intent =
        Intent(context, MediaPickerActivity::class.java).putExtra(EXTRA_PARAMETER, input)

    override fun parseResult(resultCode: Int, intent: Intent?): MediaPickerResult {
        // Any code other than RESULT_OK, including a custom one, gives an empty result even when
        // the Intent carries data.
        val data = if (resultCode == Activity.RESULT_OK) {
            intent?.getParcelableArrayListExtra<MediaModel>(EXTRA_DATA)
        } else null
        // Also covers RESULT_OK with a missing extra, so the result never holds null.
        return MediaPickerResult(data ?: ArrayList())
    }
}
