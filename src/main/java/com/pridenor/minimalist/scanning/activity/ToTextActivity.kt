/*
 * Shows text taken from a picked media file, or from a saved record, in an editable field that can
 * be copied and saved. initViews chooses the path. A MODEL1 record is only displayed. A MediaModel
 * is routed by type: images go through OcrHelper on a background thread, videos are first
 * converted to MP3 and then follow the audio route, and other files are sent by size, as bytes or
 * as an OssUploader URL, to startCloudRecognition. The activity passes itself to client.p, and its
 * f override turns the returned lines into plain text. mediaModel and originalPath are state that
 * saveTextResult reads later.
 */
package com.pridenor.minimalist.scanning.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.doris.media.picker.model.MediaModel
import com.pridenor.minimalist.scanning.App
import com.pridenor.minimalist.scanning.R
import com.pridenor.minimalist.scanning.ViewIds
import com.pridenor.minimalist.scanning.ad.BaseAdActivity
import com.pridenor.minimalist.scanning.entity.TextIdentifyModel
import com.pridenor.minimalist.scanning.entity.ToTextModel
import com.pridenor.minimalist.scanning.helper.Base64Util
import com.pridenor.minimalist.scanning.helper.FileUtils
import com.pridenor.minimalist.scanning.helper.ocr.OcrCallback
import com.pridenor.minimalist.scanning.helper.ocr.OcrHelper
import com.pridenor.minimalist.scanning.oss.OssUploader
import com.pridenor.minimalist.scanning.oss.UploadCallback
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.thread

class ToTextActivity : BaseAdActivity(), g.f.a.a.d.c {
    companion object {
        /**
         * Puts the model under the MODEL key, which initViews reads only when no MODEL1 extra is
         * present.
         */
        fun createMediaIntent(context: Context?, model: MediaModel): Intent {
            val intent = Intent(context, ToTextActivity::class.java)
            intent.putExtra("MODEL", model)
            return intent
        }

        /**
         * Puts a saved record under MODEL1, which initViews checks first, so the record's stored
         * content is shown with no save button and no recognition.
         */
        fun createTextIntent(context: Context?, model: TextIdentifyModel): Intent {
            val intent = Intent(context, ToTextActivity::class.java)
            intent.putExtra("MODEL1", model)
            return intent
        }
    }

    /**
     * Assigned only on the media path of initViews; with a MODEL1 record it stays uninitialized,
     * and nothing that reads it is wired up.
     */
    private lateinit var mediaModel: MediaModel

    // 视频转音频前的原文件路径
    private var originalPath = ""

    private fun recognizeImageText() {
        showLoading("正在提取...")
        // Reading and encoding run off the main thread, so each UI update in this method is posted
        // with runOnUiThread.
        thread {
            var imagedata = FileUtils.readFileBytes(mediaModel.path)
            // A null read ends the worker early after the loading state is cleared.
            if (imagedata == null) {
                runOnUiThread {
                    hideLoading()
                    showErrorTip(findViewById(ViewIds.top_bar), "文件错误")
                }
                return@thread
            }
            val base64Data = Base64Util.encode(imagedata)
            OcrHelper.recognize(this, base64Data, object : OcrCallback {
                override fun onError(msg: String) {
                    runOnUiThread {
                        hideLoading()
                        showErrorTip(findViewById(ViewIds.top_bar), msg)
                    }
                }

                override fun onSuccess(result: String) {
                    runOnUiThread {
                        hideLoading()
                        // An empty result leaves the field as it was and only shows a warning.
                        if (result.isEmpty()) {
                            showWarningTip(findViewById(ViewIds.top_bar), "未识别到内容")
                        } else {
                            findViewById<EditText>(ViewIds.et_text).setText(result)
                        }
                    }
                }
            })
        }
    }

    private fun startCloudRecognition(url: String?) {
        showLoading("正在提取文字")
        var client = g.f.a.a.d.b(
            "YOUR_APP_ID",
            "YOUR_SECRET_ID",
            "YOUR_SECRET_KEY"
        )
        client.p(this)
        val p = g.f.a.a.b.c.x()
        var type: g.f.a.a.a.b
        // A null or empty url means the whole file at mediaModel.path is read into a buffer and
        // handed to p.O with the data source type; otherwise the url goes to p.V with the URL
        // source type.
        if (url == null || url.isEmpty()) {
            var stream = FileInputStream(mediaModel.path)
            val buffer = ByteArray(stream.available())
            stream.read(buffer)
            stream.close()
            p.O(buffer)
            type = g.f.a.a.a.b.QCloudSourceTypeData
        } else {
            p.V(url)
            type = g.f.a.a.a.b.QCloudSourceTypeUrl
        }
        p.U(type)
        p.Q(2)
        p.R(0)
        p.N(1)
        p.S("")
        client.o(p)
    }

    // 根据大小选择使用的识别方式
    private fun chooseRecognitionMode() {
        // Files up to 5 * 1024 * 1024 = 5,242,880 bytes are read and sent inline; a 5,242,881-byte
        // file goes through uploadFile and is sent by URL.
        if (mediaModel.size <= 5 * 1024 * 1024) {// 5Mb
            startCloudRecognition(null)
        } else {
            uploadFile()
        }
    }

    private fun saveTextResult() {
        // Only the text in the field is saved, so edits made after extraction are kept; an empty
        // field stops the save here.
        var count = findViewById<EditText>(ViewIds.et_text).text.toString().length
        if (count == 0) {
            showWarningTip(findViewById(ViewIds.top_bar), "未识别到内容")
            return
        }
        var model = TextIdentifyModel()
        model.type = mediaModel.type
        // For type 2, originalPath (the picked video) is stored rather than the converted MP3 now
        // held in mediaModel.path.
        model.path = if (model.type == 2) originalPath else mediaModel.path
        model.name = mediaModel.name
        // The date is stored as local time in the yyyy-MM-dd HH:mm:ss pattern with a 24-hour
        // clock.
        val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        var c = Calendar.getInstance()
        val dateString = currentTime.format(c.time)
        model.date = dateString
        model.content = findViewById<EditText>(ViewIds.et_text).text.toString()

        // On success RESULT_OK goes back to the caller and the activity closes; on failure it
        // stays open with the text intact.
        var suc = model.save()
        if (suc) {
            showWarningTip(findViewById(ViewIds.top_bar), "保存成功")
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            showErrorTip(findViewById(ViewIds.top_bar), "保存失败")
        }
    }

    private fun setTopBarTitle(type: Int) {
        // Type 1 gets the image title and type 3 the voice title; every other value, 2 included,
        // gets the video title.
        val title = if (type == 1) "图片提取文字" else if (type == 3) "语音提取文字" else "视频提取文字"
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle(title)
    }

    private fun substringBetween(str: String, open: String, close: String): String {
        // An empty open starts at 0 and an empty close stops at the end; otherwise the span runs
        // from just after the first open to the first close. E.g. "[00:01]hi" with "[" and "]"
        // gives start 1, stop 6, result "00:01".
        val start = if (open.isEmpty()) 0 else str.indexOf(open, 0) + open.length
        val stop = if (close.isEmpty()) str.length else str.indexOf(close)
        return str.substring(start, stop)
    }

    // conver video to audio
    private fun extractAudioToMp3() {
        showLoading("正在转换音频文件")
        // The MP3 is written to the app's audio path under a name from FileUtils.getTimeName.
        var path = App.getContext().getAudioPath() + "/" + FileUtils.getTimeName() + ".mp3"
        d.b.a(
            mediaModel.path, path, d.b.c.MP3, object : d.c {
                override fun a() {
                    runOnUiThread {
                        hideLoading()
                        showErrorTip(findViewById(ViewIds.top_bar), "转换音频文件失败")
                    }
                }

                override fun b(progress: Float) {
                    // Progress is only printed; the loading text does not change.
                    println("toAudio: $progress")
                }

                override fun onSuccess() {
                    runOnUiThread {
                        // Order matters: originalPath must take the video path before
                        // mediaModel.path is replaced. The size is recomputed so that
                        // chooseRecognitionMode compares the MP3's size, not the video's.
                        originalPath = mediaModel.path
                        hideLoading()
                        mediaModel.path = path
                        mediaModel.size = FileUtils.getFileSize(File(path))
                        chooseRecognitionMode()
                    }
                }
            })
    }

    /**
     * Reached for files over the inline size limit; the uploaded file's URL is passed on instead
     * of its bytes.
     */
    private fun uploadFile() {
        showLoading("正在上传文件")
        var uploader = OssUploader.getInstance()

        uploader.uploadFile(mediaModel.path, object : UploadCallback {
            override fun onSuccess(url: String) = runOnUiThread {
                // The upload loading state is hidden before startCloudRecognition shows its own.
                hideLoading()
                startCloudRecognition(url)
            }

            // On failure a dialog is shown whose only action dismisses it; no recognition is
            // started.
            override fun onFailure() = runOnUiThread {
                hideLoading()
                var dialog = com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder(this@ToTextActivity)
                dialog.setMessage("文件上传失败了！")
                dialog.addAction("确定", UploadDialogDismissListener)
                dialog.show()
            }
        })
    }

    override fun getLayoutId() = R.layout.activity_to_text

    override fun initViews() {
        showBannerAd(findViewById(ViewIds.ad_container))
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        findViewById<ImageView>(ViewIds.iv_copy).setOnClickListener {
            var text = findViewById<EditText>(ViewIds.et_text).text.toString()
            // Copying is refused while the field is empty, whether or not extraction has finished.
            if (text.isEmpty()) {
                showWarningTip(findViewById(ViewIds.top_bar), "无内容")
                return@setOnClickListener
            }
            App.getContext().copyToClipboard(text)
            showSuccessTip(findViewById(ViewIds.top_bar), "已复制到剪贴板")
        }
        var type1Model = intent.getParcelableExtra<TextIdentifyModel>("MODEL1")
        // A MODEL1 record takes priority: its text is shown, and the method returns before
        // mediaModel is set, the save button is added or any recognition starts.
        if (type1Model != null) {
            setTopBarTitle(type1Model.type)
            findViewById<EditText>(ViewIds.et_text).setText(type1Model.content)
            return
        }
        // A missing MODEL extra becomes a new MediaModel, which the check below rejects if its
        // path is null or empty.
        mediaModel = intent.getParcelableExtra<MediaModel>("MODEL") ?: MediaModel()
        if (TextUtils.isEmpty(mediaModel.path)) {
            Toast.makeText(this, "文件有误", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        setTopBarTitle(mediaModel.type)
        // 保存结果
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addRightTextButton("保存", R.id.top_bar_right_text)
            .setOnClickListener {
                saveTextResult()
            }
        // Lets long results scroll inside the field.
        findViewById<EditText>(ViewIds.et_text).movementMethod = ScrollingMovementMethod.getInstance()
        // Type 2 must be converted to audio first; types other than 1 and 2 go straight to the
        // size check.
        when (mediaModel.type) {
            //图片类型
            1 -> recognizeImageText()
            // 视频
            2 -> extractAudioToMp3()
            else -> chooseRecognitionMode()
        }
    }

    override fun f(
        t: g.f.a.a.d.b?,
        taskId: Long,
        result: String?,
        errorCode: Int,
        exception: java.lang.Exception?
    ) {
        // Only codes -1, 3 and 2 are handled here; any other code changes nothing in this method.
        when (errorCode) {
            -1 -> {
                hideLoading()
                // The result is parsed by ToTextModel.getGsonModel, and its response.error.message
                // is shown in a dialog; a null parse only hides the loading state.
                val resultModel = ToTextModel.getGsonModel(result)
                resultModel?.let {
                    val dialog = com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder(this)
                    dialog.setMessage(resultModel.response.error.message)
                    dialog.addAction("确定", ResultDialogDismissListener)
                    dialog.show()
                }
            }
            3 -> {
                hideLoading()
                showErrorTip(findViewById(ViewIds.top_bar), "转文字失败！")
            }
            2 -> {
                hideLoading()

                var text = ""
                // A null or empty result leaves text as "", so the field is cleared.
                if (result.isNullOrEmpty()) {
                    showWarningTip(findViewById(ViewIds.top_bar), "转换完成，无文字内容")
                } else {
                    showSuccessTip(findViewById(ViewIds.top_bar), "转换完成")

                    // 去掉每行开头方括号中的时间信息
                    result.split("\n").forEach {
                        if (it.isNotEmpty()) {
                            var timepoint = substringBetween(it, "[", "]")
                            var d = it.replace(timepoint, "")
                            d = d.replace("[", "")
                            d = d.replace("]", "")
                            text += "$d\n"
                        }
                    }
                }
                findViewById<EditText>(ViewIds.et_text).setText(text)
            }
        }
    }
}
