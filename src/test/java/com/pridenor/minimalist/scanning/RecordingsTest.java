/*
 * Covers recording, listing, playing and converting audio takes. speakIntoMicrophone loads
 * ShadowAudioRecord with espeak-ng samples so SoundRecordActivity records real speech. record()
 * opens the recorder from RecordListActivity and lets wall-clock time pass while the looper runs.
 * rows() reads AudioModel records from LitePal, newest first. setUp grants RECORD_AUDIO, resets
 * ads as VIP and clears the session. tearDown stops the server and clears the audio source.
 * Playback is checked on the AudioPlayer singleton, after media info for the file path is
 * registered with ShadowMediaPlayer.
 */
package com.pridenor.minimalist.scanning;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.doris.media.picker.model.MediaModel;
import com.pridenor.minimalist.scanning.activity.MainActivity;
import com.pridenor.minimalist.scanning.activity.RecordListActivity;
import com.pridenor.minimalist.scanning.activity.SoundRecordActivity;
import com.pridenor.minimalist.scanning.activity.ToTextActivity;
import com.pridenor.minimalist.scanning.entity.AudioModel;
import com.pridenor.minimalist.scanning.helper.AudioPlayer;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.util.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAds(true);
        UserSession.getInstance().saveUser(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // The audio source is static in ShadowAudioRecord, so clearing it stops one test's samples
        // from reaching the next test's microphone.
        ShadowAudioRecord.clearSource();
    }

    /** The microphone hears the WAV's 16-bit samples (espeak-ng writes 22050 Hz mono), then silence. */
    private void speakIntoMicrophone(String words) throws Exception {
        File wav = tmp.newFile("mic.wav");
        new ProcessBuilder("espeak-ng", "-w", wav.getPath(), words).start().waitFor();
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // Skips the 44-byte canonical WAV header and reads the rest as little-endian 16-bit
        // samples. For example, 1 s at 22050 Hz mono is 44100 bytes, or 22050 shorts.
        ShortBuffer pcm = ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Hands over whatever samples remain and fills the rest of the request with zeros.
                // It always reports the full size, so the recorder never sees a short read; once
                // the speech runs out, every read is silence.
                int n = Math.min(size, pcm.remaining());
                pcm.get(data, offset, n);
                java.util.Arrays.fill(data, offset + n, offset + size, (short) 0);
                return size;
            }
        });
    }

    /** Opens the record screen from the list and keeps it recording for about the given time. */
    private SoundRecordActivity record(RecordListActivity list, long millis) {
        // The list's record button must start SoundRecordActivity. That intent is then built into
        // a real activity.
        list.findViewById(R.id.recordButton).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SoundRecordActivity.class.getName(), next.getComponent().getClassName());
        SoundRecordActivity rec = Robolectric.buildActivity(SoundRecordActivity.class, next).setup().get();
        // Waits on wall-clock time because the condition reads System.currentTimeMillis. waitUntil
        // keeps running the looper meanwhile, so the recorder's UI work still happens.
        long end = System.currentTimeMillis() + millis;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > end);
        return rec;
    }

    private static List<AudioModel> rows() {
        // Newest first by id, so get(0) is the take saved last.
        return LitePal.order("id desc").find(AudioModel.class);
    }

    private static RecyclerView.ViewHolder row(RecordListActivity list, int position) {
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // measure(0, 0) passes UNSPECIFIED specs. The fixed 1000x2000 layout then binds the
        // visible holders; a position outside that area gives null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void recordFromHomeListPlayAndConvert() throws Exception {
        // A VIP user keeps the home speech button from stopping at the gate.
        User vip = new User();
        vip.setUsername("rec");
        vip.setIsVip(1);
        UserSession.getInstance().saveUser(vip);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.qib_home_speech).performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog's record option starts the list for a result, which the test answers at the
        // end.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_speech_record).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecordListActivity.class.getName(), open.getComponent().getClassName());

        speakIntoMicrophone("hello world this is a recording");
        ActivityController<RecordListActivity> controller = Robolectric.buildActivity(RecordListActivity.class, open).setup();
        RecordListActivity list = controller.get();
        // About 2.6 s of recording, above the minimum that the 0.6 s take in
        // shortTakeIsRefusedAndDiscardLeavesNoFileOrRow falls below.
        SoundRecordActivity rec = record(list, 2600);
        assertTrue(((TextView) rec.findViewById(R.id.tvSoundRecordDuration)).getText().toString().startsWith("00:0"));
        // A second press on the record button stops the take and saves it.
        rec.findViewById(R.id.recordButton).performClick();
        TestSupport.waitUntil(rec::isFinishing);
        assertEquals("录音已保存！", ShadowToast.getTextOfLatestToast());
        AudioModel saved = rows().get(0);
        // The saved time is at least 2000 ms, and the file is larger than a bare 44-byte header,
        // so samples were actually written.
        assertTrue(saved.getTime() >= 2000 && new File(saved.getPath()).length() > 44);

        // Pausing and resuming makes the list reload and show the new take as row 0.
        controller.pause().resume();
        RecyclerView.ViewHolder holder = row(list, 0);
        assertEquals(saved.getName(), ((TextView) holder.itemView.findViewById(R.id.tv_name)).getText().toString());
        // ShadowMediaPlayer must know a data source before it can prepare it: a 3000 ms duration
        // with no preparation delay.
        shadowOf(new android.media.MediaPlayer()).addMediaInfo(DataSource.toDataSource(saved.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // The first tap starts playback and a second tap on the same row stops it.
        holder.itemView.findViewById(R.id.iv_play).performClick();
        TestSupport.waitUntil(() -> AudioPlayer.getInstance().isPlaying());
        holder.itemView.findViewById(R.id.iv_play).performClick();
        assertFalse(AudioPlayer.getInstance().isPlaying());

        // The conversion button starts ToTextActivity for a result, with a MediaModel under MODEL
        // that carries the take's path.
        holder.itemView.findViewById(R.id.iv_conversion).performClick();
        Intent convert = shadowOf(list).getNextStartedActivityForResult().intent;
        MediaModel model = convert.getParcelableExtra("MODEL");
        assertEquals(saved.getPath(), model.getPath());
        ToTextActivity toText = Robolectric.buildActivity(ToTextActivity.class, convert).setup().get();
        EditText text = toText.findViewById(R.id.et_text);
        TestSupport.waitUntil(() -> text.length() > 0);
        // A saved conversion closes the list too.
        shadowOf(list).receiveResult(convert, Activity.RESULT_OK, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void shortTakeIsRefusedAndDiscardLeavesNoFileOrRow() {
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        // A 0.6 s take is refused with a tip, and the recorder stays open.
        SoundRecordActivity rec = record(list, 600);
        rec.findViewById(R.id.recordButton).performClick();
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        assertFalse(rec.isFinishing());
        // This is simply getExternalFilesDir(null); the take is expected there, and discarding it
        // must leave the folder empty.
        File take = new File(rec.getExternalFilesDir(null), "x").getParentFile();
        // Back asks for confirmation. Clicking the confirm text discards the take and closes the
        // recorder.
        rec.onBackPressed();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        TestSupport.waitUntil(rec::isFinishing);
        assertEquals(0, take.list().length);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void rowsWhoseFileIsGoneAreHiddenNewestFirst() throws Exception {
        new AudioModel(tmp.newFile("a.wav").getPath(), "a.wav", "2026-01-01 10:00:00", 3000).save();
        new AudioModel(tmp.getRoot() + "/gone.wav", "gone.wav", "2026-01-01 11:00:00", 3000).save();
        // 65000 ms is 65 s, which must display as 01:05.
        new AudioModel(tmp.newFile("b.wav").getPath(), "b.wav", "2026-01-01 12:00:00", 65000).save();
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        TextView first = row(list, 0).itemView.findViewById(R.id.tv_name);
        // b.wav comes first, being both the last row saved and the one with the latest time.
        assertEquals("b.wav", first.getText().toString());
        assertEquals("01:05", ((TextView) row(list, 0).itemView.findViewById(R.id.tv_record_time)).getText().toString());
    }

    @Test
    public void playbackStopsOnlyWhenThePlayingRowScrollsAway() throws Exception {
        // Forty rows overflow the 2000-pixel list, so it can scroll.
        for (int i = 0; i < 40; i++) {
            new AudioModel(tmp.newFile(i + ".wav").getPath(), i + ".wav", "2026-01-01 10:00:00", 3000).save();
        }
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // EXACTLY specs force the RecyclerView to 1000x2000, so only the first rows get bound.
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder second = rv.findViewHolderForAdapterPosition(1);
        shadowOf(new android.media.MediaPlayer()).addMediaInfo(DataSource.toDataSource(rows().get(1).getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // Plays row 1, the second newest, which has media info registered above.
        second.itemView.findViewById(R.id.iv_play).performClick();
        TestSupport.waitUntil(() -> AudioPlayer.getInstance().isPlaying());
        int height = second.itemView.getHeight();
        // Scrolling 1 pixel first shifts every row by one. After the next scroll of one row
        // height, row 0 ends at -1 and is gone, while row 1 starts at -1 and is still partly on
        // screen.
        rv.scrollBy(0, 1);
        // The first row leaves the screen; the playing second row stays and keeps playing.
        rv.scrollBy(0, height);
        assertTrue(AudioPlayer.getInstance().isPlaying());
        // Now the total scroll is 2 × height + 1, so row 1 ends at -1 and leaves the screen, and
        // playback must stop.
        rv.scrollBy(0, height);
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    /**
     * Searches depth first for a TextView whose text equals text and clicks it. The search ends
     * only when performClick reports the click as handled; otherwise it goes on to the remaining
     * views.
     */
    private static boolean clickText(android.view.View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
