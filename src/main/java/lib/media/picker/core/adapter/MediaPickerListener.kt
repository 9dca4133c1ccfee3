package lib.media.picker.core.adapter

import android.view.View
import com.doris.media.picker.model.MediaModel

/** Callbacks from the picker's item adapter to its screen. */
interface MediaPickerListener {
    /** A tap on an item's image while preview is enabled; view is its QMUIRadiusImageView2. */
    fun onPreview(view: View, item: MediaModel)

    /** A selection was refused because parameter.max items are already selected. */
    fun onSelectLimit()
}
