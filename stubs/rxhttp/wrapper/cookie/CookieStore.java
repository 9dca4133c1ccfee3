// Stand-in for RxHttp's CookieStore: in-memory CookieJar persisted to a file, one "url<TAB>cookie" line each.
package rxhttp.wrapper.cookie;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * RxHttp's CookieStore also has removeCookie and removeAllCookie; this one offers no way to drop a
 * cookie except a newer or expired one with the same name, domain and path.
 */
public class CookieStore implements CookieJar {
    private final File file;
    private final List<HttpUrl> urls = new ArrayList<HttpUrl>();
    private final List<Cookie> cookies = new ArrayList<Cookie>();

    /** Cookies persist to {@code file} (a directory gets a "cookies" file inside); null keeps them in memory. */
    public CookieStore(File file) {
        this.file = file != null && file.isDirectory() ? new File(file, "cookies") : file;
        load();
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
        long now = System.currentTimeMillis();
        for (Cookie c : newCookies) {
            for (int i = cookies.size() - 1; i >= 0; i--) {
                Cookie old = cookies.get(i);
                if (old.name().equals(c.name()) && old.domain().equals(c.domain()) && old.path().equals(c.path())) {
                    cookies.remove(i);
                    urls.remove(i);
                }
            }
            if (c.expiresAt() > now) { // an expired cookie only deletes the stored one
                cookies.add(c);
                urls.add(url);
            }
        }
        persist();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        boolean removed = removeExpired();
        List<Cookie> result = new ArrayList<Cookie>();
        for (Cookie c : cookies) if (c.matches(url)) result.add(c);
        if (removed) persist();
        return result;
    }

    private boolean removeExpired() {
        long now = System.currentTimeMillis();
        boolean removed = false;
        for (int i = cookies.size() - 1; i >= 0; i--) {
            if (cookies.get(i).expiresAt() <= now) {
                cookies.remove(i);
                urls.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private void load() {
        if (file == null || !file.isFile()) return;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                int tab = line.indexOf('\t');
                if (tab <= 0) continue;
                HttpUrl url = HttpUrl.parse(line.substring(0, tab));
                Cookie c = url == null ? null : Cookie.parse(url, line.substring(tab + 1));
                if (c != null) {
                    urls.add(url);
                    cookies.add(c);
                }
            }
        } catch (IOException ignored) {
            // unreadable file: start empty
        }
        if (removeExpired()) persist();
    }

    private void persist() {
        if (file == null) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cookies.size(); i++) {
            sb.append(urls.get(i)).append('\t').append(cookies.get(i)).append('\n');
        }
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file) && (!file.delete() || !tmp.renameTo(file))) throw new IOException("rename failed");
        } catch (IOException | RuntimeException ignored) {
            // persistence is best effort; memory copy stays valid
        }
    }
}
