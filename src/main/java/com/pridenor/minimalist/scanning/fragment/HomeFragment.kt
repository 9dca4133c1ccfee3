/*
 * Home screen that starts text recognition from an image (album or camera), a video or audio (file
 * or recording list), and lists saved recognition records newest first. Each button tap stores the
 * tapped view and runs a base-class access check; onAccessGranted later dispatches on that stored
 * view. Every chosen source ends in turnToTextLauncher opening ToTextActivity, and a RESULT_OK
 * return reloads the list from LitePal. Both launchers are registered in onAttach, before
 * initViews wires the buttons that use them.
 */
package com.pridenor.minimalist.scanning.fragment

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pridenor.minimalist.scanning.R
import com.pridenor.minimalist.scanning.ViewIds
import com.pridenor.minimalist.scanning.activity.RecordListActivity
import com.pridenor.minimalist.scanning.activity.ToTextActivity
import com.pridenor.minimalist.scanning.ad.BaseGateFragment
import com.pridenor.minimalist.scanning.entity.TextIdentifyModel
import com.pridenor.minimalist.scanning.helper.PermissionHelper
import com.pridenor.minimalist.scanning.helper.PhotoCapture
import com.pridenor.minimalist.scanning.view.BottomDialog
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerParameter
import com.doris.media.picker.result.contract.MediaPickerContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import lib.common.ui.util.DisplayUtils
import org.litepal.LitePal

/**
 * 首页
 * 图片识别
 * 语音转文本
 */
class HomeFragment : BaseGateFragment() {
    private lateinit var pickerMediaLauncher: ActivityResultLauncher<MediaPickerParameter>
    private lateinit var turnToTextLauncher: ActivityResultLauncher<Intent>
    private lateinit var adapter: HomeAdapter
    /**
     * Last tapped home button; onAccessGranted compares it with the current buttons to know which
     * action to continue.
     */
    private var clickedView: View? = null

    /**
     * Shown by the adapter whenever the record list is empty; the image is centred inside a
     * full-width, 200dp-tall box.
     */
    private fun createEmptyView(): View {
        return ImageView(mContext).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp2px(mContext, 200)
            )
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.mipmap.ic_home_empty)
        }
    }

    /**
     * Both dialogs are built on first use and kept, so their click listeners are attached only
     * once.
     */
    private var imgDialog: Dialog? = null
    private var speechDialog: Dialog? = null

    /**
     * Album opens the media picker with default parameters; camera asks for permissions first and
     * then hands capture to PhotoCapture with this fragment, so the photo result arrives in
     * onActivityResult.
     */
    private fun showImageDialog() {
        if (imgDialog == null) {
            imgDialog = BottomDialog(mContext, R.layout.dialog_img)
            imgDialog!!.findViewById<ImageView>(ViewIds.iv_img_album).setOnClickListener {
                imgDialog!!.dismiss()
                pickerMediaLauncher.launch(
                    MediaPickerParameter()
                )
            }
            imgDialog!!.findViewById<ImageView>(ViewIds.iv_img_camera).setOnClickListener {
                imgDialog!!.dismiss()
                // Only the granted callback is handled, so a denied request leaves the user on the
                // home screen with nothing launched.
                PermissionHelper.requestPermissions(
                    mActivity,
                    object : PermissionHelper.PermissionCallback {
                        override fun onGranted() {
                            PhotoCapture.startCapture(mActivity, this@HomeFragment)
                        }
                    },
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            }
            imgDialog!!.findViewById<ImageView>(ViewIds.iv_img_cancel).setOnClickListener {
                imgDialog!!.dismiss()
            }
        }
        // Prevents a second show call while the dialog is already on screen.
        if (imgDialog!!.isShowing) {
            return
        }
        imgDialog!!.show()
    }

    /**
     * Audio file picks go through the picker's audio mode; the record option opens
     * RecordListActivity through turnToTextLauncher, so its RESULT_OK return also refreshes the
     * list.
     */
    private fun showSpeechDialog() {
        if (speechDialog == null) {
            speechDialog = BottomDialog(mContext, R.layout.dialog_speech)
            speechDialog!!.findViewById<ImageView>(ViewIds.iv_speech_file).setOnClickListener {
                speechDialog!!.dismiss()
                pickerMediaLauncher.launch(
                    MediaPickerParameter()
                        .audio()
                )
            }
            speechDialog!!.findViewById<ImageView>(ViewIds.iv_speech_record).setOnClickListener {
                speechDialog!!.dismiss()
                turnToTextLauncher.launch(Intent(mContext, RecordListActivity::class.java))
            }

            speechDialog!!.findViewById<ImageView>(ViewIds.iv_speech_cancel).setOnClickListener {
                speechDialog!!.dismiss()
            }

        }
        if (speechDialog!!.isShowing) {
            return
        }
        speechDialog!!.show()
    }

    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun initViews() {
        // The image button uses the cooldown check, while video and speech go through the ad
        // check; all three continue in onAccessGranted.
        requireView().findViewById<QMUIAlphaImageButton>(ViewIds.qib_home_image).setOnClickListener {
            clickedView = it
            checkAccessWithCooldown()
        }
        requireView().findViewById<QMUIAlphaImageButton>(ViewIds.qib_home_video).setOnClickListener {
            clickedView = it
            checkAccessWithAd()
        }
        requireView().findViewById<QMUIAlphaImageButton>(ViewIds.qib_home_speech).setOnClickListener {
            clickedView = it
            checkAccessWithAd()
        }
        adapter = HomeAdapter().apply {
            setEmptyView(createEmptyView())
            // Opens the tapped record in ToTextActivity through turnToTextLauncher, so edits
            // reported with RESULT_OK are reloaded.
            setOnItemClickListener { _, _, position ->
                turnToTextLauncher.launch(
                    ToTextActivity.createTextIntent(
                        this@HomeFragment.context,
                        this@HomeFragment.adapter.getItem(position)
                    )
                )
            }
        }
        requireView().findViewById<RecyclerView>(ViewIds.recycler_home).apply {
            layoutManager = LinearLayoutManager(mContext)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = this@HomeFragment.adapter
        }
        // Initial load orders by id descending, so the most recently saved record is on top.
        adapter.setList(
            LitePal.order("id desc")
                .find(
                    TextIdentifyModel::class.java
                )
        )
    }

    // 访问通过后，按点击的按钮继续操作
    override fun onAccessGranted() {
        super.onAccessGranted()
        // Posting defers the dispatch to the view's message queue, after the access callback has
        // returned.
        requireView().findViewById<QMUIAlphaImageButton>(ViewIds.qib_home_image).post {
            // If the stored view matches none of the three buttons, nothing is launched.
            when (clickedView) {
                view?.findViewById<QMUIAlphaImageButton>(ViewIds.qib_home_image) -> {
                    showImageDialog()
                }
                view?.findViewById<QMUIAlphaImageButton>(ViewIds.qib_home_video) -> {
                    pickerMediaLauncher.launch(MediaPickerParameter().video())
                }
                view?.findViewById<QMUIAlphaImageButton>(ViewIds.qib_home_speech) -> {
                    showSpeechDialog()
                }
            }
        }
    }

    /**
     * Handles the camera capture started by PhotoCapture; getResultPath gives no path for a
     * cancelled or failed capture, and the method then stops.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = PhotoCapture.getResultPath(resultCode)
        if (path.isNullOrEmpty()) {
            return
        }
        val obj = MediaModel()
        obj.path = path
        obj.type = 1
        // The name is the text after the last slash: for "/a/b/img.jpg" lastIndexOf gives 4, s is
        // 5 and name is "img.jpg"; with no slash s is 0 and the whole path is used.
        val s = path.lastIndexOf("/") + 1
        obj.name = path.substring(s)
        turnToTextLauncher.launch(ToTextActivity.createMediaIntent(context, obj))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Results other than RESULT_OK leave the list unchanged; OK reloads all records newest
        // first.
        turnToTextLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ activityResult->
            if (activityResult.resultCode == Activity.RESULT_OK){
                adapter.setList(LitePal.order("id desc").find(TextIdentifyModel::class.java))
            }
        }!!
        // Only a completed pick (isPicker) goes on to recognition, using the first selected item;
        // a cancelled pick does nothing.
        pickerMediaLauncher = registerForActivityResult(MediaPickerContract()) { result ->
            if (result.isPicker) {
                turnToTextLauncher.launch(
                    ToTextActivity.createMediaIntent(
                        context,
                        result.first
                    )
                )
            }
            }!!
    }

    /**
     * Binds each record's name and date; records with type 3 show the fixed speech icon, all
     * others load their path through Glide and fall back to ic_fail when loading fails.
     */
    private class HomeAdapter() : BaseQuickAdapter<TextIdentifyModel, BaseViewHolder>(R.layout.item_home) {
        override fun convert(helper: BaseViewHolder, item: TextIdentifyModel) {
            helper.setText(R.id.tv_item1, item.name)
            helper.setText(R.id.tv_item2, item.date)
            if (item.type == 3) {
                helper.setImageResource(R.id.qiv2_item, R.mipmap.ic_item_speech)
            } else {
                Glide.with(context)
                    .load(item.path)
                    .error(R.mipmap.ic_fail)
                    .into(helper.getView<ImageView>(R.id.qiv2_item))
            }
        }
    }


}
