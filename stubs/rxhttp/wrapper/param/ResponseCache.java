// Part of the RxHttp stand-in: disk cache of response bodies for RxHttpPlugins.setCache.
package rxhttp.wrapper.param;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import rxhttp.RxHttpPlugins;

final class ResponseCache {
    private static final Object LOCK = new Object();

    private ResponseCache() {
    }

    /** md5 hex of method, url and the params not excluded by RxHttpPlugins.setExcludeCacheKeys. */
    static String key(String method, String url, List<String[]> params) {
        Set<String> excluded = RxHttpPlugins.getExcludeCacheKeys();
        StringBuilder sb = new StringBuilder(method).append(' ').append(url);
        for (String[] p : params) {
            if (!excluded.contains(p[0])) sb.append('\n').append(p[0]).append('=').append(p[1]);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps only the UTF-8 body text, whereas RxHttp's own cache, built on OkHttp's DiskLruCache,
     * also stores the response headers.
     */
    static void put(String key, String body) {
        File dir = RxHttpPlugins.getCacheDir();
        if (dir == null) return;
        synchronized (LOCK) {
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) return;
                File tmp = new File(dir, key + ".tmp");
                File dest = new File(dir, key);
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                if (!tmp.renameTo(dest) && (!dest.delete() || !tmp.renameTo(dest))) tmp.delete();
                trim(dir, RxHttpPlugins.getCacheMaxSize());
            } catch (IOException | RuntimeException ignored) {
                // caching is best effort
            }
        }
    }

    static String get(String key) {
        File dir = RxHttpPlugins.getCacheDir();
        if (dir == null) return null;
        synchronized (LOCK) {
            File f = new File(dir, key);
            if (!f.isFile()) return null;
            try (InputStream in = new FileInputStream(f)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** Deletes the oldest files until the directory holds at most maxSize bytes. */
    private static void trim(File dir, long maxSize) {
        File[] files = dir.listFiles();
        if (files == null || maxSize <= 0) return;
        long total = 0;
        for (File f : files) total += f.length();
        // Orders by write time, and get never updates lastModified, so a file read often can still
        // be deleted first, unlike the least-recently-used order of DiskLruCache.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > maxSize; i++) {
            long len = files[i].length();
            if (files[i].delete()) total -= len;
        }
    }
}
