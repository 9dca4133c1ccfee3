package com.pridenor.minimalist.scanning.helper;

import android.app.Application;

import java.io.File;
import java.util.concurrent.TimeUnit;

import l.e_2;
import l.f.b.b;
import l.f.i.r;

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
                .cookieJar(new l.f.e.a(cookie))
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS);
        r.p(builder.build());
        r.s(true, true);

        // 缓存配置
        File cacheDir = new File(app.getExternalCacheDir(), "RxHttpCache");
        e_2.h(cacheDir, 100000L, b.REQUEST_NETWORK_FAILED_READ_CACHE);

        e_2.j("time");
    }

}
