/*
 * Shows the device's media of the requested type, in a four-column grid or a single column for
 * audio, and returns the chosen models through setResult. onCreate reads the parameter, labels the
 * title and empty text by type, wires the back and done buttons and the adapter, then calls
 * loadMedia. loadMedia runs queryMedia on a background thread and posts the list back to the main
 * thread. The adapter holds the selection that the done button reads, and the activity is the
 * adapter's listener for preview clicks and the selection limit.
 */
package com.doris.media.picker.ui

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerParameter
import com.doris.media.picker.result.contract.MediaPickerContract
import lib.media.picker.core.R
import lib.media.picker.core.adapter.MediaPickerItemAdapter
import lib.media.picker.core.adapter.MediaPickerListener
import java.io.File
import kotlin.concurrent.thread

/**
 * Lists the device's images, videos or audio files (newest first) and returns the selection.
 * "完成" finishes with RESULT_OK and the selected models, the back text or key with
 * RESULT_CANCELED; both results carry the parameter's request code.
 */
class MediaPickerActivity : AppCompatActivity(), MediaPickerListener {
    private lateinit var parameter: MediaPickerParameter
    private lateinit var adapter: MediaPickerItemAdapter
    private lateinit var emptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_picker)
        // Falls back to the default parameter, one image, when the Intent carries none, so the
        // screen still opens when started without the contract.
        parameter = intent.getParcelableExtra(MediaPickerContract.EXTRA_PARAMETER)
            ?: MediaPickerParameter()
        // Any type other than 2 or 3 is labelled and queried as images, which matches queryMedia's
        // fallback.
        val kind = when (parameter.type) {
            2 -> "视频"
            3 -> "音频"
            else -> "图片"
        }
        view<TextView>(R.id.media_picker_title).text = "选择$kind"
        emptyView = view(R.id.media_picker_empty)
        emptyView.text = "暂无$kind"
        view<View>(R.id.media_picker_back).setOnClickListener { cancel() }
        view<View>(R.id.media_picker_done).setOnClickListener {
            // RESULT_OK is set whatever the selection holds; the models go back in the order the
            // adapter gives them.
            val data = adapter.getSelectedData()
            setResult(
                Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra(MediaPickerContract.EXTRA_DATA, data)
            )
            finish()
        }
        // The load callback and the done button both use this adapter.
        adapter = MediaPickerItemAdapter(parameter, this)
        view<RecyclerView>(R.id.media_picker_recycler).apply {
            // Audio rows use one column and other types use four.
            layoutManager = GridLayoutManager(this@MediaPickerActivity, if (parameter.type == 3) 1 else 4)
            // The activity's adapter is named explicitly because inside apply the bare name refers
            // to the RecyclerView's own adapter property.
            adapter = this@MediaPickerActivity.adapter
        }
        loadMedia()
    }

    /**
     * Throws NullPointerException when the layout lacks the ID, so a missing view fails in
     * onCreate.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    @Deprecated("Kept for the platform back key on every API level")
    override fun onBackPressed() {
        cancel()
    }

    /** Queries MediaStore off the main thread, then fills the list (or shows the empty text). */
    private fun loadMedia() {
        // The type is read on the main thread before the worker thread starts.
        val type = parameter.type
        thread {
            val list = queryMedia(type)
            runOnUiThread {
                // The activity may have closed while the query ran; the list is then not applied.
                if (!isFinishing && !isDestroyed) {
                    adapter.setList(list)
                    // The empty text shows both when nothing matches and when the query failed,
                    // since a failed query leaves the list empty.
                    emptyView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Reads path, name, size, duration and date of every row of the type's external table. Rows
     * without a path or whose file is missing are skipped; a null name or size falls back to the
     * file's. Rows are sorted by date added, newest first, keeping the provider's order for ties.
     */
    private fun queryMedia(type: Int): List<MediaModel> {
        val uri: Uri = when (type) {
            2 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            3 -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        // DATA is the file path column, which the row filter below needs.
        val columns = arrayListOf(
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED
        )
        // Older image tables have no duration column, so it is only asked for video and audio.
        if (type != 1) columns.add(MediaStore.Video.VideoColumns.DURATION)
        val rows = ArrayList<Pair<Long, MediaModel>>()
        try {
            // A null cursor leaves the list empty; use closes the cursor even when reading a row
            // throws.
            contentResolver.query(
                uri, columns.toTypedArray(), null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC"
            )?.use { cursor ->
                val pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                val dateIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
                val durationIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)
                while (cursor.moveToNext()) {
                    val path = cursor.text(pathIndex)
                    if (path.isNullOrEmpty()) continue
                    val file = File(path)
                    // Rows whose file no longer exists on disk are dropped, so entries for deleted
                    // files are not listed.
                    if (!file.exists()) continue
                    val model = MediaModel()
                    model.path = path
                    model.type = type
                    model.name = cursor.text(nameIndex).takeUnless { it.isNullOrEmpty() } ?: file.name
                    // A missing size, or a size of 0 or less, falls back to the file's length on
                    // disk.
                    model.size = cursor.number(sizeIndex).takeIf { it > 0 } ?: file.length()
                    model.duration = cursor.number(durationIndex)
                    // The date is paired with the model only for sorting, and the final map drops
                    // it.
                    rows.add(cursor.number(dateIndex) to model)
                }
            }
        } catch (e: Exception) {
            // Without storage permission the query throws; the screen then shows its empty text.
        }
        return rows.sortedByDescending { it.first }.map { it.second }
    }

    /**
     * Returns null for both a missing column and a SQL NULL, so callers treat the two alike.
     */
    private fun Cursor.text(index: Int): String? =
        if (index < 0 || isNull(index)) null else getString(index)

    /**
     * A missing column, a NULL and a value getLong cannot read all give 0, so an image row gets
     * duration 0.
     */
    private fun Cursor.number(index: Int): Long =
        if (index < 0 || isNull(index)) 0L else try {
            getLong(index)
        } catch (e: RuntimeException) {
            0L
        }

    override fun onPreview(view: View, item: MediaModel) {
        // There is no preview screen; selection happens through the item's number or click area.
    }

    /**
     * Listener callback for the selection limit; the message quotes parameter.max.
     */
    override fun onSelectLimit() {
        Toast.makeText(this, "最多只能选择${parameter.max}个", Toast.LENGTH_SHORT).show()
    }
}
