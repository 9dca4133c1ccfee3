/*
 * Runs ToTextActivity end to end under Robolectric with real media files. Each test builds a WAV
 * or MP4 with the external espeak-ng or ffmpeg command in a temporary folder, opens the activity
 * on it through the app's media intent, and pumps the main looper until text appears or a dialog
 * explains why not. setUp resets ad state as VIP, clears the session user and starts the
 * StubServer, and tearDown stops it. A test that needs the backend unreachable stops the server
 * early and nulls the field, so tearDown skips it. Results are read from the EditText, from the
 * newest LitePal row, and from every TextView inside the dialogs shown so far.
 */
package com.pridenor.minimalist.scanning;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.content.Intent;

import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.pridenor.minimalist.scanning.activity.MainActivity;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.pridenor.minimalist.scanning.activity.ToTextActivity;
import com.pridenor.minimalist.scanning.entity.TextIdentifyModel;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaToTextTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so generated
     * media never carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * May be null during tearDown, because failedUploadAndErrorBodyShowDialogs stops the server
     * and clears this field itself.
     */
    private StubServer server;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetAds(true);
        UserSession.getInstance().saveUser(null);
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs cmd with the output path appended as its last argument. For example, make("speech.wav",
     * "espeak-ng", "text", "-w") runs espeak-ng text -w <tmp>/speech.wav. Stderr is merged into
     * stdout, and the test fails unless the process exits with 0. The file object is returned
     * without checking that the tool created it, so callers rely on the exit code.
     */
    private File make(String name, String... cmd) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // One extra slot holds the output path. Both espeak-ng after -w and ffmpeg take that path
        // last.
        String[] full = new String[cmd.length + 1];
        System.arraycopy(cmd, 0, full, 0, cmd.length);
        full[cmd.length] = f.getPath();
        assertEquals(0, new ProcessBuilder(full).redirectErrorStream(true).start().waitFor());
        return f;
    }

    private File speech() throws Exception {
        return make("speech.wav", "espeak-ng", "hello world this is a test", "-w");
    }

    /**
     * Fills a MediaModel with the file's path, name, type and byte size, then builds the activity
     * from the same intent factory the app uses; setup runs create, start and resume. These tests
     * pass 3 for audio and 2 for video, the same picker types homePicksVideoOrAudioPastTheGate
     * asserts.
     */
    private static ToTextActivity open(File file, int type) {
        MediaModel model = new MediaModel();
        model.setPath(file.getPath());
        model.setName(file.getName());
        model.setType(type);
        model.setSize(file.length());
        return Robolectric.buildActivity(ToTextActivity.class,
                ToTextActivity.Companion.createMediaIntent(RuntimeEnvironment.getApplication(), model)).setup().get();
    }

    private static String text(Activity a) {
        return ((EditText) a.findViewById(R.id.et_text)).getText().toString();
    }

    /** Every text shown by dialogs so far (tips, loading, message dialogs), one per line. */
    private static String dialogTexts() {
        StringBuilder all = new StringBuilder();
        // Covers every dialog in the shown list, not only the latest one, so text from an earlier
        // dialog still counts after a later dialog appears.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            collect(d.getWindow().getDecorView(), all);
        }
        return all.toString();
    }

    /**
     * Walks the tree depth first and appends each TextView's text followed by a newline. EditText
     * and Button extend TextView, so their text is included too. A view that is neither a TextView
     * nor a ViewGroup adds nothing.
     */
    private static void collect(View v, StringBuilder all) {
        if (v instanceof TextView) {
            all.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), all);
            }
        }
    }

    @Test
    public void spokenAudioTurnsIntoTextWithoutTimeMarksAndSaves() throws Exception {
        ToTextActivity activity = open(speech(), 3);
        // Recognition finishes asynchronously, so waitUntil keeps pumping the looper until the
        // field holds some text.
        TestSupport.waitUntil(() -> text(activity).length() > 0);
        // The first transcript must already have its bracketed time marks removed.
        assertFalse(text(activity).contains("["));
        // Each non-empty line loses its time marks.
        activity.f(null, 9, "[0:0.300,0:1.220]hello world\n\n[0:2.000,0:3.500]one more", 2, null);
        // The blank line between the two entries is dropped, and every kept line ends in a
        // newline, including the last one.
        assertEquals("hello world\none more\n", text(activity));
        // The top bar's right text saves the result. The test then expects RESULT_OK and a new
        // TextIdentifyModel row; ordering by id desc picks the newest row.
        activity.findViewById(R.id.top_bar_right_text).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TextIdentifyModel saved = LitePal.order("id desc").find(TextIdentifyModel.class).get(0);
        assertEquals(3, saved.getType());
        assertEquals("hello world\none more\n", saved.getContent());
    }

    @Test
    public void homePicksVideoOrAudioPastTheGate() {
        // A VIP user is saved first so that the home buttons lead straight to the picker.
        User vip = new User();
        vip.setUsername("media");
        vip.setIsVip(1);
        UserSession.getInstance().saveUser(vip);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The video button starts the picker directly, and its parameter must carry type 2.
        main.findViewById(R.id.qib_home_video).performClick();
        assertEquals(2, pickerType(main));
        // The speech button opens a dialog instead. That dialog's file option then starts the
        // picker with type 3.
        main.findViewById(R.id.qib_home_speech).performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_speech_file).performClick();
        assertEquals(3, pickerType(main));
    }

    /**
     * Pumps the looper until an activity start is recorded, then reads the MediaPickerParameter
     * parcelled under the contract's key. The one-element array lets the lambda keep the intent it
     * found, because a lambda cannot assign to a local variable. getNextStartedActivity removes
     * the intent it returns, so each call sees the next start.
     */
    private static int pickerType(Activity main) {
        Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        MediaPickerParameter parameter = next[0].getParcelableExtra(MediaPickerContract.EXTRA_PARAMETER);
        return parameter.getType();
    }

    @Test
    public void videoIsConvertedFirstAndSavedUnderItsOwnPath() throws Exception {
        // Builds a 3-second, 160x120 blue clip with the speech as its audio track. -shortest ends
        // the output when the shorter input runs out.
        File video = make("talk.mp4", "ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=blue:s=160x120:d=3",
                "-i", speech().getPath(), "-shortest", "-c:v", "libx264", "-c:a", "aac");
        ToTextActivity activity = open(video, 2);
        TestSupport.waitUntil(() -> text(activity).length() > 0);
        activity.findViewById(R.id.top_bar_right_text).performClick();
        // The saved row keeps the video's own path, not the path of the audio taken from it.
        assertEquals(video.getPath(), LitePal.order("id desc").find(TextIdentifyModel.class).get(0).getPath());
        // The extracted audio is named by the time it was made and a random number.
        String[] audio = new File(((App) RuntimeEnvironment.getApplication()).getAudioPath()).list();
        // The name must be 14 digits, an underscore, 5 digits and .mp3. Reading audio[0] assumes
        // this is the only file in the folder.
        assertTrue(audio[0].matches("\\d{14}_\\d{5}\\.mp3"));

        // An empty file named .mp4 cannot be converted. A failure tip must appear and the text
        // field must stay empty.
        ToTextActivity broken = open(tmp.newFile("broken.mp4"), 2);
        TestSupport.waitUntil(() -> dialogTexts().contains("转换音频文件失败"));
        assertEquals("", text(broken));
    }

    @Test
    public void over5MbGoesThroughTheUpload() throws Exception {
        // Pads the speech with 30 s of silence and resamples it to 48 kHz stereo. At 16-bit
        // samples that is 48000 × 2 × 2 × 30 ≈ 5.76 MB, which clears the 5 × 1024 × 1024 =
        // 5,242,880-byte check that follows.
        File big = make("big.wav", "ffmpeg", "-loglevel", "error", "-i", speech().getPath(),
                "-af", "apad=pad_dur=30", "-ar", "48000", "-ac", "2");
        assertTrue(big.length() > 5 * 1024 * 1024);
        ToTextActivity activity = open(big, 3);
        TestSupport.waitUntil(() -> text(activity).length() > 0);
        // The upload progress text must have been shown on the way to the result.
        assertTrue(dialogTexts().contains("正在上传文件"));
    }

    @Test
    public void failedUploadAndErrorBodyShowDialogs() throws Exception {
        // Stopping the server makes the upload fail. Nulling the field keeps tearDown from
        // stopping it a second time.
        server.stop();
        server = null;
        // Thirty seconds of 48 kHz stereo silence, large enough to go through the upload, which
        // then fails.
        File big = make("big.wav", "ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "anullsrc=r=48000:cl=stereo",
                "-t", "30");
        ToTextActivity activity = open(big, 3);
        TestSupport.waitUntil(() -> dialogTexts().contains("文件上传失败了！"));

        // Passes f an error body shaped like a cloud API response; its Message text must then
        // appear in a dialog.
        activity.f(null, 9, "{\"Response\":{\"Error\":{\"Code\":\"InvalidParameter\",\"Message\":\"bad audio\"},"
                + "\"RequestId\":\"r1\"}}", -1, null);
        assertTrue(dialogTexts().contains("bad audio"));
    }
}
