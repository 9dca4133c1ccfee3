/*
 * getSelectedPosition and getSelectedData both read selectedList, which subclasses fill, so that
 * one list is the source of both the selection shown and the selection returned.
 */
package lib.media.picker.core.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerParameter

/**
 * Holds the picker's parameter, listener and selection. Subclasses bind the items and change
 * selectedList in place; it keeps the order in which items were selected.
 */
abstract class BaseMediaAdapter(
    val parameter: MediaPickerParameter,
    val listener: MediaPickerListener,
    layoutResId: Int
) : BaseQuickAdapter<MediaModel, BaseViewHolder>(layoutResId) {

    val selectedList: MutableList<MediaModel> = ArrayList()

    /** The position of the (first) selected item, used for single audio selection; -1 if none. */
    fun getSelectedPosition(): Int =
        if (selectedList.isEmpty()) -1 else getItemPosition(selectedList[0])

    /** A copy of the selection in selection order, ready to put in a result Intent. */
    fun getSelectedData(): ArrayList<MediaModel> = ArrayList(selectedList)
}
