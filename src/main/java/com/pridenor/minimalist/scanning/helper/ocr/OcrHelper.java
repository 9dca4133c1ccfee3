/*
 * Recognises text in a Base64 image through two chained HTTP calls: a token request, then an OCR
 * form post that uses the token. Both requests are bound to the given LifecycleOwner and deliver
 * their results on the main thread. Every failure along the chain ends in the caller's onError,
 * and success passes on the recognised lines joined by newlines.
 */
package com.pridenor.minimalist.scanning.helper.ocr;

import androidx.lifecycle.LifecycleOwner;

import com.pridenor.minimalist.scanning.App;
import com.pridenor.minimalist.scanning.R;
import com.rxjava.rxlife.ObservableLife;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.observers.DefaultObserver;
import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文字识别
 */
public class OcrHelper {

    public static void recognize(LifecycleOwner owner, String imgBase64, OcrCallback callback) {
        requestToken(owner, new OcrCallback() {
            @Override
            public void onError(String err) {
                if (callback != null) {
                    callback.onError(err);
                }
            }

            @Override
            public void onSuccess(String accessToken) {
                // Runs only after a token has been parsed, so no OCR request is sent when the
                // token step fails.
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
                            // A response without a words_result array parses to null and is
                            // reported as an error. An empty array yields an empty string, which
                            // is passed on as a success.
                            String words = parseWords(str);
                            if (words == null) callback.onError("words_result is null");
                            else callback.onSuccess(words);
                        }
                    }
                }, accessToken, imgBase64);
            }
        });
    }

    /**
     * Appends the words value of each entry followed by a newline, so entries A and B give A and B
     * each followed by a newline, including the last. One malformed entry discards everything and
     * returns null.
     */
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
            return null;
        }
        return words.toString();
    }

    private static void requestToken(LifecycleOwner owner, OcrCallback callback) {
        ((ObservableLife<String>) RxHttp.get(App.getContext().getString(R.string.ocr_url) + "oauth/2.0/token")
                .add("grant_type", "client_credentials")
                .add("client_id", "")
                .add("client_secret", "")
                .asString()
                .to(RxLife.toMain(owner))).subscribe(new DefaultObserver<String>() {
            // Left empty because onNext already delivers the single response.
            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(String str) {
                try {
                    // The body must be JSON with an access_token field. Anything else is reported
                    // as accessToken is null.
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
                // Network and HTTP failures map to a fixed message, and the throwable itself is
                // only printed.
                if (callback != null) callback.onError("accessToken request error");
            }
        });
    }

    private static void requestOcr(LifecycleOwner owner, OcrCallback callback, String accessToken, String imgBase64) {
        try {
            // The token and the Base64 image are sent as form fields to the accurate_basic path
            // under the OCR base URL.
            RxHttpFormParam request = RxHttp.postForm(App.getContext().getString(R.string.ocr_url) + "rest/2.0/ocr/v1/accurate_basic");
            request.add("access_token", accessToken);
            request.add("image", imgBase64);
            ((ObservableLife<String>) request.asString().to(RxLife.toMain(owner)))
                    .subscribe(new DefaultObserver<String>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onNext(String str) {
                            // The raw response body is passed on unparsed, and recognize does the
                            // parsing.
                            if (callback != null) callback.onSuccess(str);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            throwable.printStackTrace();
                            // Failures here are reported with an empty message, whether they come
                            // from the subscription or from building the request.
                            if (callback != null) callback.onError("");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError("");
        }
    }

}
