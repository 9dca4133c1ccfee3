// Stand-in for RxHttp's param base: collects params, runs the OkHttp call on Schedulers.io(),
// applies the RxHttpPlugins disk cache (REQUEST_NETWORK_FAILED_READ_CACHE) and parses with Gson.
package rxhttp.wrapper.param;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.cahce.CacheMode;

public abstract class BaseRxHttpParam<P extends BaseRxHttpParam<P>> {
    private final String method;
    private final String url;
    private final List<String[]> params = new ArrayList<String[]>();

    BaseRxHttpParam(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /** Adds a parameter; a null value is skipped. */
    @SuppressWarnings("unchecked")
    public P add(String key, Object value) {
        if (key != null && value != null) params.add(new String[]{key, String.valueOf(value)});
        return (P) this;
    }

    public Observable<String> asString() {
        return Observable.fromCallable(this::execute).subscribeOn(Schedulers.io());
    }

    public <T> Observable<T> asClass(final Class<T> type) {
        return Observable.fromCallable(() -> {
            String body = execute();
            T result = type == String.class ? type.cast(body) : RxHttp.gson().fromJson(body, type);
            if (result == null) throw new IOException("Empty response body for " + url);
            return result;
        }).subscribeOn(Schedulers.io());
    }

    abstract Request buildRequest(String fullUrl, List<String[]> params);

    private String execute() throws IOException {
        String fullUrl = RxHttp.resolve(url);
        List<String[]> ps = new ArrayList<String[]>(params);
        Request request = buildRequest(fullUrl, ps);
        boolean cache = RxHttpPlugins.getCacheMode() == CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE;
        String key = cache ? ResponseCache.key(method, fullUrl, ps) : null;
        if (RxHttp.isDebug()) RxHttp.log("--> " + method + " " + fullUrl + " " + join(ps));
        long start = System.nanoTime();
        try {
            Response response = RxHttp.client().newCall(request).execute();
            try {
                ResponseBody body = response.body();
                String text = body == null ? "" : body.string();
                if (RxHttp.isDebug()) RxHttp.log("<-- " + response.code() + " " + request.url()
                        + " (" + (System.nanoTime() - start) / 1000000 + "ms)\n" + text);
                if (!response.isSuccessful()) {
                    // A failure status gives a plain IOException here, where RxHttp throws its
                    // HttpStatusCodeException.
                    throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + request.url());
                }
                if (cache) ResponseCache.put(key, text);
                return text;
            } finally {
                response.close();
            }
        } catch (IOException e) {
            if (RxHttp.isDebug()) RxHttp.log("<-- FAILED " + request.url() + ": " + e);
            String cached = cache ? ResponseCache.get(key) : null;
            if (cached == null) throw e;
            if (RxHttp.isDebug()) RxHttp.log("<-- CACHE " + request.url() + "\n" + cached);
            return cached;
        }
    }

    static String join(List<String[]> ps) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : ps) {
            if (sb.length() > 0) sb.append('&');
            sb.append(p[0]).append('=').append(p[1]);
        }
        return sb.toString();
    }
}
