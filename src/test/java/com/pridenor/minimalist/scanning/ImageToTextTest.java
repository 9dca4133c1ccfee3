/*
 * Follows text recognition from an image through the real screens. Home's image dialog leads
 * either to the album picker or to the camera. The chosen media goes to ToTextActivity, and the
 * saved result comes back as a row on Home. FakeMediaProvider takes over the "media" authority, so
 * MediaStore inserts and queries from the picker and the camera land in one static map that each
 * test clears first. image() draws real PNGs with ImageMagick's convert and lists them there.
 * Results are passed between activities by hand: nextForResult() pops the intent that was started,
 * and receiveResult() feeds its outcome back.
 */
package com.pridenor.minimalist.scanning;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.doris.media.picker.ui.MediaPickerActivity;
import com.pridenor.minimalist.scanning.activity.MainActivity;
import com.pridenor.minimalist.scanning.activity.ToTextActivity;
import com.pridenor.minimalist.scanning.entity.TextIdentifyModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageToTextTest {
    /** MediaStore as the picker and the camera use it: rows kept under their table's and their own URI. */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Static so that rows inserted by the app and by the test through separate provider
         * instances are all seen. It is cleared in setUp because it would otherwise outlive each
         * test.
         */
        static final Map<Uri, List<ContentValues>> ROWS = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row id is the table's row count after adding, so the first insert into a table
            // gives id 1 and the second gives id 2. The row's own URI maps to a list holding the
            // same ContentValues object, so a change made through either URI is seen through both.
            // The camera test relies on that.
            ROWS.computeIfAbsent(uri, u -> new ArrayList<>()).add(values);
            Uri row = ContentUris.withAppendedId(uri, ROWS.get(uri).size());
            ROWS.put(row, new ArrayList<>(List.of(values)));
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Each stored row becomes one cursor row with the requested columns in projection
            // order. An absent column comes back as null, and a URI with no rows gives an empty
            // cursor.
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues row : ROWS.getOrDefault(uri, new ArrayList<>())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < values.length; i++) values[i] = row.get(projection[i]);
                c.addRow(values);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAds(true);
        server = TestSupport.startServer();
        FakeMediaProvider.ROWS.clear();
        // Registers the fake under the "media" authority that MediaStore's content URIs use, so
        // the app's MediaStore calls reach it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A PNG (ImageMagick input: "label:lines", or "xc:white" for none), listed in MediaStore as an image. */
    private File image(String name, String picture) throws Exception {
        // Draws the picture in black on white at 48 points, with a 30-pixel white border. This
        // needs /usr/bin/convert and the named font on the machine running the tests. A non-zero
        // exit fails the test before any row is listed.
        File f = new File(tmp.getRoot(), name);
        Process p = new ProcessBuilder("/usr/bin/convert", "-background", "white", "-fill", "black",
                "-font", "/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf", "-pointsize", "48",
                "-bordercolor", "white", "-border", "30", picture, f.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getPath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Inserting into the external Images table is what makes the file appear in the picker's
        // list, with DISPLAY_NAME as the name later shown on Home.
        new FakeMediaProvider().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    /**
     * The RecyclerView is measured and laid out at an exact 1080x1920, because without a layout
     * pass it creates no view holders and row() would find none.
     */
    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView r = activity.findViewById(id);
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 1920);
        return r;
    }

    /**
     * Assumes the holder at that position exists, which needs laidOut() to have run first.
     */
    private static View row(RecyclerView r, int position, int id) {
        return r.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The picker as the intent opens it, its media listed. */
    private static MediaPickerActivity picker(Intent intent, int count) {
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
        RecyclerView r = picker.findViewById(R.id.media_picker_recycler);
        // The picker loads its media asynchronously, so this waits until exactly count items are
        // listed. That is the number of images inserted in the test.
        TestSupport.waitUntil(() -> r.getAdapter().getItemCount() == count);
        return picker;
    }

    private static String text(Activity activity) {
        return ((EditText) activity.findViewById(R.id.et_text)).getText().toString();
    }

    /** The latest dialog shown so far that said the message, or null (tips close after 1.5 s). */
    static Dialog said(String message) {
        // Goes through every dialog shown since the last reset, in the order they were shown, and
        // keeps the last match. A tip is therefore still found after it has closed itself.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (has(d.getWindow().getDecorView(), message)) found = d;
        }
        return found;
    }

    /**
     * Only exact matches on the full text of a TextView count, and the search goes down through
     * nested ViewGroups.
     */
    private static boolean has(View v, String message) {
        if (v instanceof TextView) return message.equals(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (has(((ViewGroup) v).getChildAt(i), message)) return true;
            }
        }
        return false;
    }

    private Intent nextForResult() {
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Recognition of the model until the tip says so; the loading is gone by then. */
    private ToTextActivity recognize(MediaModel model, String tip) {
        ToTextActivity activity = Robolectric.buildActivity(ToTextActivity.class,
                ToTextActivity.Companion.createMediaIntent(main, model)).setup().get();
        // Waits for the tip and then checks that the loading dialog, which reads 正在提取..., is no
        // longer showing. said() would return null, and the check would throw, if the loading
        // dialog had never been shown.
        TestSupport.waitUntil(() -> said(tip) != null);
        assertFalse(said("正在提取...").isShowing());
        return activity;
    }

    @Test
    public void imageFromAlbumBecomesTextSavedAndListedOnHome() throws Exception {
        image("words.png", "label:扫描文字\n图片转文本");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.qib_home_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_img_album).performClick();
        Intent pick = nextForResult();
        MediaPickerActivity picker = picker(pick, 1);
        row(laidOut(picker, R.id.media_picker_recycler), 0, R.id.iv_media).performClick();
        picker.findViewById(R.id.media_picker_done).performClick();
        // Hands the picker's result to MainActivity as the reply to the intent it started, after
        // which main starts ToTextActivity for a result.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent toText = nextForResult();
        ToTextActivity activity = Robolectric.buildActivity(ToTextActivity.class, toText).setup().get();
        TestSupport.waitUntil(() -> !text(activity).isEmpty());
        // Each recognised line is expected to end with a newline, the last one included.
        assertEquals("扫描文字\n图片转文本\n", text(activity));
        activity.findViewById(R.id.iv_copy).performClick();
        assertEquals("扫描文字\n图片转文本\n", main.getSystemService(android.content.ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        // The top-bar text saves the record and finishes with RESULT_OK. Home only lists the
        // record once that result is fed back to main.
        activity.findViewById(R.id.top_bar_right_text).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        shadowOf(main).receiveResult(toText, Activity.RESULT_OK, null);
        RecyclerView home = laidOut(main, R.id.recycler_home);
        assertEquals(1, home.getAdapter().getItemCount());
        assertEquals("words.png", ((TextView) row(home, 0, R.id.tv_item1)).getText().toString());
    }

    @Test
    public void cameraPhotoBecomesText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The camera path is taken only when both the CAMERA permission and the storage app-op are
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.qib_home_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_img_camera).performClick();
        Intent capture = nextForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes its photo to the file of the MediaStore row it was given.
        File photo = image("photo.png", "label:极简扫描\n识别结果");
        // The capture intent's EXTRA_OUTPUT is a row the app inserted through FakeMediaProvider.
        // Its DISPLAY_NAME is 14 digits. Pointing that row's DATA at the drawn PNG stands for the
        // camera writing its photo there, and because the object is shared, the table entry
        // changes too.
        ContentValues row = FakeMediaProvider.ROWS.get(capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT)).get(0);
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("\\d{14}"));
        row.put(MediaStore.MediaColumns.DATA, photo.getPath());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        ToTextActivity activity = Robolectric.buildActivity(ToTextActivity.class, nextForResult()).setup().get();
        TestSupport.waitUntil(() -> !text(activity).isEmpty());
        assertEquals("极简扫描\n识别结果\n", text(activity));
    }

    @Test
    public void unreadableFileAndImageWithoutWordsSaveNothing() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaModel model = new MediaModel();
        model.setType(1);
        model.setPath(new File(tmp.getRoot(), "gone.png").getPath());
        recognize(model, "文件错误");

        // Clears the dialogs recorded by the first run, so said() in the second run can only match
        // dialogs that run showed.
        ShadowDialog.reset();
        model.setPath(image("blank.png", "xc:white").getPath());
        ToTextActivity activity = recognize(model, "未识别到内容");
        assertEquals("", text(activity));
        activity.findViewById(R.id.top_bar_right_text).performClick();
        // With nothing recognised, the save action keeps the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeListsNewestFirstAndOpensStoredTextReadOnly() {
        for (String name : new String[]{"old.png", "new.png"}) {
            TextIdentifyModel model = new TextIdentifyModel();
            model.setType(1);
            model.setName(name);
            model.setContent("text of " + name);
            // The records are saved in the order old then new, so the newest-first order on Home
            // has to come from the app.
            assertTrue(model.save());
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView home = laidOut(main, R.id.recycler_home);
        assertEquals("new.png", ((TextView) row(home, 0, R.id.tv_item1)).getText().toString());
        assertEquals("old.png", ((TextView) row(home, 1, R.id.tv_item1)).getText().toString());
        home.findViewHolderForAdapterPosition(1).itemView.performClick();

        ToTextActivity activity = Robolectric.buildActivity(ToTextActivity.class, nextForResult()).setup().get();
        assertEquals("text of old.png", text(activity));
        // A stored record opens without the top-bar save view, which makes it read-only.
        assertNull(activity.findViewById(R.id.top_bar_right_text));
    }

    @Test
    public void pickerKeepsToItsLimit() throws Exception {
        for (String name : new String[]{"a.png", "b.png", "c.png"}) image(name, "xc:white");
        // One at a time by default: a second tap moves the choice.
        MediaPickerActivity one = picker(new MediaPickerContract().createIntent(
                RuntimeEnvironment.getApplication(), new MediaPickerParameter()), 3);
        RecyclerView r = laidOut(one, R.id.media_picker_recycler);
        row(r, 0, R.id.iv_media).performClick();
        row(r, 1, R.id.iv_media).performClick();
        one.findViewById(R.id.media_picker_done).performClick();
        assertEquals("b.png", new MediaPickerContract().parseResult(shadowOf(one).getResultCode(),
                shadowOf(one).getResultIntent()).getFirst().getName());

        // With max 2 the third tap is refused and told.
        MediaPickerActivity two = picker(new MediaPickerContract().createIntent(
                RuntimeEnvironment.getApplication(), new MediaPickerParameter().max(2)), 3);
        r = laidOut(two, R.id.media_picker_recycler);
        // Three taps with max(2): the third is refused with a toast, and only two items come back
        // in the result.
        for (int i = 0; i < 3; i++) row(r, i, R.id.iv_media).performClick();
        assertEquals("最多只能选择2个", ShadowToast.getTextOfLatestToast());
        two.findViewById(R.id.media_picker_done).performClick();
        assertEquals(2, new MediaPickerContract().parseResult(shadowOf(two).getResultCode(),
                shadowOf(two).getResultIntent()).getData().size());
    }
}
