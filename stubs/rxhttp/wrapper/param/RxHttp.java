// Stand-in for RxHttp's generated RxHttp entry class: global OkHttp client, domain and debug logging.
package rxhttp.wrapper.param;

import android.util.Log;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;

public final class RxHttp {
    private static final String TAG = "RxHttp";
    private static final int SEGMENT = 3000;
    private static final Gson GSON = new Gson();
    private static volatile OkHttpClient client;
    private static volatile boolean debug, segmentPrint;
    private static volatile String domain;

    private RxHttp() {
    }

    public static void init(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /** debug: log requests/responses via android.util.Log; segmentPrint: split long messages into chunks. */
    public static void setDebug(boolean isDebug, boolean segment) {
        debug = isDebug;
        segmentPrint = segment;
    }

    /** Default domain prefixed to relative urls. */
    public static void setDomain(String baseUrl) {
        domain = baseUrl;
    }

    /**
     * Unlike RxHttp's postForm and get, which also take url format arguments, these take the url
     * alone.
     */
    public static RxHttpFormParam postForm(String url) {
        return new RxHttpFormParam(url);
    }

    public static RxHttpNoBodyParam get(String url) {
        return new RxHttpNoBodyParam(url);
    }

    static OkHttpClient client() {
        OkHttpClient c = client;
        if (c == null) {
            synchronized (RxHttp.class) {
                if (client == null) client = new OkHttpClient();
                c = client;
            }
        }
        return c;
    }

    static Gson gson() {
        return GSON;
    }

    static String resolve(String url) {
        String lower = url.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) return url;
        String base = domain;
        if (base == null) throw new IllegalArgumentException("Relative url without a domain: " + url);
        int end = base.length();
        while (end > 0 && base.charAt(end - 1) == '/') end--;
        int start = 0;
        while (start < url.length() && url.charAt(start) == '/') start++;
        return base.substring(0, end) + "/" + url.substring(start);
    }

    static boolean isDebug() {
        return debug;
    }

    static void log(String msg) {
        if (!debug) return;
        try {
            if (!segmentPrint || msg.length() <= SEGMENT) {
                Log.d(TAG, msg);
            } else {
                for (int i = 0; i < msg.length(); i += SEGMENT) {
                    Log.d(TAG, msg.substring(i, Math.min(msg.length(), i + SEGMENT)));
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // android.util.Log is unavailable on a plain JVM
        }
    }
}
