/*
 * Records microphone audio to a WAV file under the app's storage path, shows elapsed time and a
 * waveform while recording, and saves the take as an AudioModel row. initViews configures the
 * recorder and calls toggleRecording once, which takes the start branch because recording begins
 * false; the record button calls it again to stop. The listener from createRecordListener keeps
 * the shared recording, recordStartTime and recordDuration fields current. Its callbacks b and a
 * either save or delete the file, and both then finish the activity. onBackPressed sets discarding
 * before stopping, so b deletes the file instead of saving it.
 */
package com.pridenor.minimalist.scanning.activity;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridenor.minimalist.scanning.App;
import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.ad.BaseAdActivity;
import com.pridenor.minimalist.scanning.entity.AudioModel;
import com.pridenor.minimalist.scanning.helper.FileUtils;
import com.pridenor.minimalist.scanning.util.AppUtils;
import com.pridenor.minimalist.scanning.view.WaveView;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * 录音功能 Activity
 */
public final class SoundRecordActivity extends BaseAdActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sound_record; // 根布局名称
    }

    /**
     * Empty until the first start. toggleRecording treats a non-empty path as an earlier file and
     * deletes it before choosing a new name.
     */
    private String filePath = "";
    private String fileName = "";
    private m.a.a.a idealRecorder;
    private m.a.a.a.i_2 recordConfig;
    /**
     * Only the listener changes this: callback f sets it true and g sets it false. A button press
     * alone does not flip it.
     */
    private boolean recording;
    /**
     * Set only by the confirm action of the back-press dialog, and read in callback b.
     */
    private boolean discarding; // 是否是要删除录音文件
    /**
     * Recomputed from recordStartTime on each c callback. It stays 0 until the first sample batch
     * arrives, so a stop pressed before then is refused by the 2000 ms check.
     */
    private long recordDuration; // 一次录音时长
    private long recordStartTime;

    @Override
    protected void initViews() {

        // topbar
        QMUITopBarLayout topbar = (QMUITopBarLayout) findViewCached(ViewIds.topBar);
        topbar.setTitle("录音");
        topbar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        idealRecorder = m.a.a.a.j();
        // Microphone, 22050 samples per second, mono, 16-bit PCM. Each sample fits in one short,
        // which is the element type of the data the c callback receives.
        recordConfig = new m.a.a.a.i_2(
                MediaRecorder.AudioSource.MIC,
                22050,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        ((QMUIAlphaImageButton) findViewCached(ViewIds.recordButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        // Runs with recording still false, so a new file is set up as soon as the screen opens,
        // without a button press.
        toggleRecording();

        FrameLayout adContainer = (FrameLayout) findViewCached(ViewIds.adContainer);
        showBannerAd(adContainer);
    }

    private void toggleRecording() {
        if (recording) {
            // 结束录音
            if (recordDuration < 2000) {
                Toast.makeText(this, "录音时间太短", Toast.LENGTH_SHORT).show();
                return;
            }
            idealRecorder.v();
        } else {
            // 开始录音
            // 如果文件已存在则删除
            if (filePath.length() > 0) {
                // Removes the file left by an earlier start in this activity before the new name
                // is chosen.
                AppUtils.deleteFile(activity, filePath);
                fileName = "";
            }
            // The name is record_ plus the suffix from FileUtils.getFileNameSuffix plus .wav. The
            // full path joins it to the app storage directory with a slash.
            fileName = "record_" + FileUtils.getFileNameSuffix() + ".wav";
            filePath = App.getContext().getStoragePath() + "/" + fileName;
            // The setters r, q, p, t and s receive the path, the config, the numbers 3540000 and
            // 200, and the listener, in that order. u is called only after all of them.
            idealRecorder.r(filePath);
            idealRecorder.q(recordConfig);
            idealRecorder.p(3540000);
            idealRecorder.t(200);
            idealRecorder.s(createRecordListener());
            idealRecorder.u();
        }
    }

    private m.a.a.b createRecordListener() {
        return new m.a.a.b() {
            @Override
            public void f() {
                recording = true;
                // The start time comes from this callback, not from the button press, so durations
                // count from here.
                recordStartTime = System.currentTimeMillis();
            }

            @Override
            public void c(short[] data, int length) {
                // 更新录音时间
                recordDuration = System.currentTimeMillis() - recordStartTime;
                // Views are fetched through findViewCached because this block runs for every
                // sample batch.
                TextView textView = (TextView) findViewCached(ViewIds.tvSoundRecordDuration);
                textView.setText(AppUtils.formatDuration(recordDuration));

                // 显示音波图
                final int waveDataInterval = 60;
                // Only every 60th sample reaches the wave view. For example, a batch of 600 shorts
                // adds 10 points, at indices 0, 60, …, 540.
                for (int i = 0; i < length; i += waveDataInterval) {
                    ((WaveView) findViewCached(ViewIds.waveView)).addData(data[i]);
                }
            }

            @Override
            public void g() {
                recording = false;
                // recordDuration is not reset here, because callback b still needs it for the
                // saved row.
                recordStartTime = 0;
            }

            @Override
            public void b(String s) {
                // When the back-press dialog was confirmed, the file is deleted and no row is
                // written. The activity finishes in both branches.
                if (discarding) {
                    AppUtils.deleteFile(activity, filePath);
                } else {
                    // 更新数据库
                    AudioModel audio = new AudioModel(
                            filePath,
                            fileName,
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime()),
                            recordDuration
                    );
                    // The row holds the path, the name, the current time at save (yyyy-MM-dd
                    // HH:mm:ss, default locale) and the last duration computed in c.
                    audio.save();
                    // 提示
                    Toast.makeText(SoundRecordActivity.this, "录音已保存！", Toast.LENGTH_SHORT).show();
                }
                finish();
            }

            @Override
            public void a(String s) {
                // The partial file is deleted, a failure toast is shown and the screen closes.
                AppUtils.deleteFile(activity, filePath);
                Toast.makeText(SoundRecordActivity.this, "录音保存失败！", Toast.LENGTH_SHORT).show();
                finish();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // During a recording, leaving needs confirmation and Cancel only dismisses the dialog.
        // Otherwise the normal back behaviour runs at once.
        if (recording) {
            new com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder(this).setMessage("正在录音中，是否退出？")
                .addAction("取消", CancelClickListener.INSTANCE)
                .addAction("确定", new com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(com.qmuiteam.qmui.widget.dialog.QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        // Must be set before v is called, since callback b reads it to choose
                        // between deleting and saving.
                        discarding = true;
                        idealRecorder.v();
                    }
                })
                .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Maps view id to View, created lazily on first lookup.
     */
    private HashMap viewCache;

    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        // A null result from findViewById is cached as well, but the null check makes the next
        // call look it up again.
        View view = (View) viewCache.get(id);
        if (view != null) {
            return view;
        }
        view = findViewById(id);
        viewCache.put(id, view);
        return view;
    }
}
