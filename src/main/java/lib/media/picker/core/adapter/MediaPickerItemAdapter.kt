/*
 * Binds one media grid cell and wires its selection clicks, using selectedList as the ordered
 * selection: an item's index plus one is the number it shows. Type 3 items show an audio state
 * icon and possibly a tint instead of a thumbnail, and types 2 and 3 show a duration. With
 * needPreview, tapping the image opens a preview, and selection moves to the number view or to a
 * separate click area; without it, tapping the image selects. Every handler deselects by removing
 * the item and re-binding the later selections, appends while below max, swaps the single
 * selection when max is 1, and otherwise calls listener.onSelectLimit.
 */
package lib.media.picker.core.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerParameter
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import lib.common.ui.util.DensityUtils
import lib.media.picker.core.R

internal class MediaPickerItemAdapter(parameter: MediaPickerParameter, listener: MediaPickerListener) :
    BaseMediaAdapter(parameter, listener, R.layout.item_media_picker) {
    override fun convert(holder: BaseViewHolder, item: MediaModel) {
        // The adapter position is compared later with getSelectedPosition to pick the audio state
        // icon.
        val position = getItemPosition(item)
        val imageView: QMUIRadiusImageView2 = holder.getView(R.id.iv_media)
        // Items of type 3 load no image (a recycled holder's thumbnail is cleared) and take a tint
        // only when a non-default colour is configured. Every other type loads its thumbnail from
        // path, untinted.
        if (item.type == 3) {
            Glide.with(context).clear(imageView)
            if (parameter.audioIconColorRes != R.color.audio_icon_default) {
                imageView.setColorFilter(
                    ContextCompat.getColor(
                        context,
                        parameter.audioIconColorRes
                    )
                )
            }
        } else {
            // Clearing the filter stops a holder recycled from a tinted type 3 cell from carrying
            // its tint onto a thumbnail.
            imageView.clearColorFilter()
            Glide.with(context).load(item.path).into(imageView)
        }

        if (item.type == 2 || item.type == 3) {
            holder.setText(R.id.tv_duration, item.durationTransform)
        } else {
            // The duration is blanked so a recycled holder does not keep the previous item's
            // duration.
            holder.setText(R.id.tv_duration, "")
        }

        val checkBox: CheckBox = holder.getView(R.id.cb_select)
        val clickArea: View = holder.getView(R.id.v_select)
        val badgeView: TextView = holder.getView(R.id.tv_badge)
        val numberView: TextView = holder.getView(R.id.tv_num)
        val selectIcon: ImageView = holder.getView(R.id.iv_audio_state)

        // Every optional view starts hidden and is turned on below according to the mode. This
        // stops a recycled holder from showing controls left over from another state.
        checkBox.visibility = View.GONE
        clickArea.visibility = View.GONE
        checkBox.isChecked = selectedList.contains(item)
        badgeView.visibility = View.GONE
        numberView.visibility = View.GONE
        selectIcon.visibility = View.GONE

        // The index is zero-based, so the third selected item shows "3" and an unselected item
        // shows an empty string.
        val index = selectedList.indexOf(item)
        badgeView.text = if (index < 0) "" else (index + 1).toString()
        numberView.text = if (index < 0) "" else (index + 1).toString()
        // tv_badge's background must be a GradientDrawable for this cast; it is given a 1dp border
        // in numBorderColorRes.
        val drawable = badgeView.background as GradientDrawable
        drawable.setStroke(
            DensityUtils.dp2px(
                context,
                1
            ), ContextCompat.getColor(
                context,
                parameter.numBorderColorRes
            )
        )
        badgeView.background = drawable

        // This icon follows getSelectedPosition, a single position, rather than membership in
        // selectedList.
        if (item.type == 3) {
            selectIcon.visibility = View.VISIBLE
            selectIcon.setImageResource(
                if (getSelectedPosition() == position) R.drawable.ic_audio_selected else R.drawable.ic_audio_unselected
            )
        }

        if (parameter.needPreview) {
            // In preview mode, an image tap only previews; the number view or the click area below
            // handles selection.
            imageView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    listener.onPreview(imageView,item)
                }

            })
            if (parameter.showNum) {
                // In this mode the number view is always visible, showing the selection number or
                // nothing.
                numberView.visibility = View.VISIBLE
                numberView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (selectedList.contains(item)) {
                            val index = selectedList.indexOf(item)
                            // After the removal, later selections shift one slot earlier, so their
                            // cells are re-bound to show smaller numbers. Removing the 2nd of 4
                            // re-binds the former 3rd and 4th, which now read 2 and 3. This cell's
                            // own text is cleared directly.
                            selectedList.removeAt(index)
                            val size = selectedList.size
                            for (i in index until size) {
                                notifyItemChanged(getItemPosition(selectedList[i]))
                            }
                            numberView.text = ""
                        } else {
                            if (selectedList.size < parameter.max) {
                                selectedList.add(item)
                            } else {
                                // When max is 1 and a selection exists, the old item is replaced
                                // and its cell is re-bound so it loses its number.
                                if (parameter.max == 1) {
                                    val prePosition =
                                        getItemPosition(selectedList[0])
                                    selectedList.clear()
                                    selectedList.add(item)
                                    notifyItemChanged(prePosition)
                                } else {
                                    // The return leaves this cell's number unchanged.
                                    listener.onSelectLimit()
                                    return
                                }
                            }
                            // The new item sits at the end of the list, so its number equals the
                            // new size.
                            numberView.text = selectedList.size.toString()
                        }
                    }
                })
            } else {
                // When numbers are off, the checkbox shows the state and the separate click area
                // takes the taps.
                checkBox!!.visibility = View.VISIBLE
                clickArea!!.visibility = View.VISIBLE
                clickArea.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (selectedList.contains(item)) {
                            val index = selectedList.indexOf(item)
                            selectedList.removeAt(index)
                            val size = selectedList.size
                            for (i in index until size) {
                                notifyItemChanged(getItemPosition(selectedList[i]))
                            }
                            // This cell's checkbox is updated directly rather than through
                            // notifyItemChanged.
                            checkBox.isChecked = false
                        } else {
                            if (selectedList.size < parameter.max) {
                                selectedList.add(item)
                            } else {
                                if (parameter.max == 1) {
                                    val prePosition =
                                        getItemPosition(selectedList[0])
                                    selectedList.clear()
                                    selectedList.add(item)
                                    notifyItemChanged(prePosition)
                                } else {
                                    listener.onSelectLimit()
                                    return
                                }
                            }
                            checkBox.isChecked = true
                        }
                    }
                })
            }
        } else {
            // Without preview, showNum displays the number badge only on selected cells; otherwise
            // the checkbox shows the state.
            if (parameter.showNum) {
                if (selectedList.contains(item)) {
                    badgeView.visibility = View.VISIBLE
                } else {
                    badgeView.visibility = View.GONE
                }
            } else {
                checkBox.visibility = View.VISIBLE
            }

            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (selectedList.contains(item)) {
                        val index = selectedList.indexOf(item)
                        selectedList.removeAt(index)
                        val size = selectedList.size
                        for (i in index until size) {
                            notifyItemChanged(getItemPosition(selectedList[i]))
                        }
                        checkBox.isChecked = false
                        badgeView.visibility = View.GONE
                    } else {
                        if (selectedList.size < parameter.max) {
                            selectedList.add(item)
                            checkBox.isChecked = true
                            // The appended item is last, so the badge shows the list size. With
                            // showNum off, returning here keeps the badge hidden.
                            badgeView.text = selectedList.size.toString()
                            if (!parameter.showNum) {
                                return
                            }
                        } else {
                            if (parameter.max == 1) {
                                val prePosition =
                                    getItemPosition(selectedList[0])
                                selectedList.clear()
                                selectedList.add(item)
                                // The previous single selection's cell is re-bound so its checkbox
                                // and badge clear.
                                notifyItemChanged(prePosition)
                                checkBox.isChecked = true
                                badgeView.text = selectedList.size.toString()
                                if (!parameter.showNum) {
                                    return
                                }
                            } else {
                                listener.onSelectLimit()
                                return
                            }
                        }
                        // This is reached only when showNum is true after an item is added, so the
                        // badge becomes visible with its new number.
                        badgeView.visibility = View.VISIBLE
                    }
                }
            })
        }
    }
}
