/*
 * Launches the camera so that it writes a JPEG into a new MediaStore entry, then maps the result
 * back to a file path. startCapture inserts the entry and keeps its Uri in a static field, which
 * getResultPath reads later. The two calls must happen in that order, and a second capture before
 * the result arrives overwrites the pending Uri.
 */
package com.pridenor.minimalist.scanning.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridenor.minimalist.scanning.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照 工具类
 */
public class PhotoCapture {

    private static Uri photoUri;

    private static Uri insertImageUri(FragmentActivity activity) {
        //判断内存卡是否可用
        String state = Environment.getExternalStorageState();
        SimpleDateFormat sfd = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        long millis = System.currentTimeMillis();
        String date = sfd.format(new Date(millis));
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, date);
        values.put(MediaStore.Images.Media.DATE_TAKEN, millis);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // The entry goes to external image storage when that storage is mounted, and to internal
        // storage otherwise. Its display name is the 14-digit yyyyMMddHHmmss timestamp.
        return activity.getContentResolver().insert(state.equals(Environment.MEDIA_MOUNTED) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                values);
    }

    public static String getPathFromUri(Uri uri) {
        String path = null;
        String[] proj = new String[]{MediaStore.Images.Media.DATA};
        // Reads the DATA column of the first row. An empty cursor or any exception leaves the
        // result null.
        try (Cursor cursor = App.getContext().getContentResolver().query(uri, proj, "", new String[]{}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columns = cursor.getColumnIndex(proj[0]);
                path = cursor.getString(columns);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * 开始拍照
     */
    public static void startCapture(FragmentActivity activity, Fragment fragment) {
        photoUri = insertImageUri(activity);
        // 启动拍照
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        if (fragment != null) {
            // The result arrives with request code 5001 at the fragment when one is given, and at
            // the activity otherwise.
            fragment.startActivityForResult(intent, 5001);
        } else {
            activity.startActivityForResult(intent, 5001);
        }
    }

    /**
     * 拍照结果
     */
    public static String getResultPath(int resultCode) {
        // Any result other than RESULT_OK, such as a cancelled capture, gives null.
        if (resultCode == Activity.RESULT_OK) {
            return getPathFromUri(photoUri);
        } else {
            return null;
        }
    }

}
