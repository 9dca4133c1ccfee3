/*
 * Gives callers the app's own file folder through getStoragePath.
 */
package com.pridenor.minimalist.scanning.base;

import android.app.Application;

import java.io.File;

/**
 * The app's base Application: where its own files (recordings) are kept.
 */
public class BaseApplication extends Application {

    /**
     * The app's storage folder, made on first use: the external files folder when there is one,
     * else the internal one.
     */
    public String getStoragePath() {
        File dir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, and the internal
        // folder is used then.
        if (dir == null) {
            dir = getFilesDir();
        }
        // Checked on every call, so a removed folder is made again.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
