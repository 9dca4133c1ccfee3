// Stand-in for RxHttp's RxHttpPlugins: global disk-cache configuration used by rxhttp.wrapper.param.
package rxhttp;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import rxhttp.wrapper.cahce.CacheMode;

public final class RxHttpPlugins {
    private static volatile File cacheDir;
    private static volatile long cacheMaxSize;
    private static volatile CacheMode cacheMode;
    private static volatile Set<String> excludeCacheKeys = Collections.emptySet();

    private RxHttpPlugins() {
    }

    /** Response cache in {@code dir}, kept under {@code maxSize} bytes; a null mode disables caching. */
    public static void setCache(File dir, long maxSize, CacheMode mode) {
        cacheDir = dir;
        cacheMaxSize = maxSize;
        cacheMode = mode;
    }

    /** Parameter names left out of cache keys (e.g. timestamps). */
    public static void setExcludeCacheKeys(String... keys) {
        excludeCacheKeys = keys == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(keys)));
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    public static long getCacheMaxSize() {
        return cacheMaxSize;
    }

    public static CacheMode getCacheMode() {
        return cacheDir == null ? null : cacheMode;
    }

    public static Set<String> getExcludeCacheKeys() {
        return excludeCacheKeys;
    }
}
