/*
 * Configures the app-wide RxHttp client from an Application. It sets up persistent cookies,
 * 10-second connect, read and write timeouts, debug logging, a base domain taken from resources,
 * and a disk cache.
 */
package com.pridenor.minimalist.scanning.helper;

import android.app.Application;

import java.io.File;
import java.util.concurrent.TimeUnit;

import com.pridenor.minimalist.scanning.R;

import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.wrapper.cookie.CookieStore;
import rxhttp.wrapper.param.RxHttp;

import okhttp3.OkHttpClient;

/**
 * HTTP请求初始化
 */
public class HttpInitializer {

    static {
        new OkHttpClient.Builder().build();
    }

    public static void init(Application app) {
        File cookie = new File(app.getExternalCacheDir(), "RxHttpCookie");
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(new CookieStore(cookie))
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS);
        RxHttp.init(builder.build());
        RxHttp.setDebug(true, true);
        // 后台地址（设置项）
        RxHttp.setDomain(app.getString(R.string.backend_url));

        // 缓存配置
        File cacheDir = new File(app.getExternalCacheDir(), "RxHttpCache");
        // The cache lives in the external cache directory with a size limit of 100000. In this
        // mode, requests go to the network and fall back to cached data when the network request
        // fails.
        RxHttpPlugins.setCache(cacheDir, 100000L, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);

        // A parameter named time is left out of cache keys, so requests that differ only in that
        // parameter share one cache entry.
        RxHttpPlugins.setExcludeCacheKeys("time");
    }

}
