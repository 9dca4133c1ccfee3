package com.pridenor.minimalist.scanning.helper.ocr;

import androidx.lifecycle.i_2;

import com.rxjava.rxlife.f_2;
import com.rxjava.rxlife.h_2;

import l.f.i.r;
import l.f.i.t;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文字识别
 */
public class OcrHelper {

    public static void recognize(i_2 owner, String imgBase64, OcrCallback callback) {
        requestToken(owner, new OcrCallback() {
            @Override
            public void onError(String err) {
                if (callback != null) {
                    callback.onError(err);
                }
            }

            @Override
            public void onSuccess(String accessToken) {
                requestOcr(owner, new OcrCallback() {
                    @Override
                    public void onError(String err) {
                        if (callback != null) {
                            callback.onError(err);
                        }
                    }

                    @Override
                    public void onSuccess(String str) {
                        if (callback != null) {
                            callback.onSuccess(parseWords(str));
                        }
                    }
                }, accessToken, imgBase64);
            }
        });
    }

    private static String parseWords(String str) {
        StringBuilder words = new StringBuilder();
        try {
            JSONObject resp = new JSONObject(str);
            JSONArray words_result = resp.getJSONArray("words_result");
            for (int i = 0; i < words_result.length(); i++) {
                JSONObject w = words_result.getJSONObject(i);
                String word = w.getString("words");
                words.append(word).append('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return words.toString();
    }

    private static void requestToken(i_2 owner, OcrCallback callback) {
        ((f_2) r.l("https://aip.baidubce.com/oauth/2.0/token")
                .t("grant_type", "client_credentials")
                .t("client_id", "")
                .t("client_secret", "")
                .e()
                .g(h_2.c(owner))).c(new h.a.a.g.a<String>() {
            @Override
            public void b() {

            }

            @Override
            public void f(String str) {
                try {
                    String accessToken = (new JSONObject(str)).getString("access_token");
                    if (callback != null) callback.onSuccess(accessToken);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) callback.onError("accessToken is null");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                if (callback != null) callback.onError("accessToken request error");
            }
        });
    }

    private static void requestOcr(i_2 owner, OcrCallback callback, String accessToken, String imgBase64) {
        try {
            t request = r.q("https://aip.baidubce.com/rest/2.0/ocr/v1/accurate_basic");
            request.t("access_token", accessToken);
            request.t("image", imgBase64);
            ((f_2) request.e().g(h_2.c(owner)))
                    .c(new h.a.a.g.a<String>() {
                        @Override
                        public void b() {

                        }

                        @Override
                        public void f(String str) {
                            if (callback != null) callback.onSuccess(str);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            throwable.printStackTrace();
                            if (callback != null) callback.onError("");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError("");
        }
    }

}
