/*
 * Uploads local files to OSS buckets through one lazily built singleton that holds two SDK
 * clients, one per endpoint resource. Both clients share one key provider and one configuration.
 * uploadFile sends a single file asynchronously to the Shanghai client and reports back a day-long
 * signed URL. uploadFiles sends a list in sequence on an AsyncTask through the Hangzhou client,
 * then returns the generated object keys, or null if any file is missing or any put throws. The
 * static key fields are overwritten by loadKeys when the instance is first built.
 */
package com.pridenor.minimalist.scanning.oss;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.pridenor.minimalist.scanning.App;
import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.helper.FileUtils;
import com.pridenor.minimalist.scanning.util.UserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OssUploader {
    static {
        // The block assigns both fields before the constructor runs. loadKeys overwrites them on
        // the first getInstance(), so reads before then see these initial values.
        accessKeyId = "";
        accessKeySecret = "";
    }

    /**
     * These are public, static and mutable, and loadKeys writes them. Later changes do not reach
     * the clients, because the provider captured the values at construction.
     */
    public static String accessKeyId;
    public static String accessKeySecret;

    private static final String TAG = "c";

    /**
     * The Shanghai client serves uploadFile and presignUrl. The Hangzhou client serves only
     * uploadFiles.
     */
    private final OSS shanghaiClient;
    private final OSS hangzhouClient;

    /**
     * Uses the holder idiom: JVM class initialisation builds the single instance once, on the
     * first call, without explicit locking.
     */
    public static OssUploader getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final OssUploader instance = new OssUploader();
    }

    private OssUploader() {
        // This must run before the provider is created, because the provider is given the key
        // strings as they stand at that moment.
        loadKeys();
        OSSPlainTextAKSKCredentialProvider provider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setMaxErrorRetry(3);  // 请求失败后最大的重试次数。
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // Socket超时
        conf.setHttpDnsEnable(false); // 这里设置是否优先使用httpdns
        // Asks the SDK to verify CRC64 checksums of transferred data.
        conf.setCheckCRC64(true);
        // The endpoints are a setting naming this machine by address; the SDK then needs the host.
        conf.setIpWithHeader(Uri.parse(App.getContext().getString(R.string.oss_endpoint_shanghai)).getHost());

        shanghaiClient = new OSSClient(App.getContext(), App.getContext().getString(R.string.oss_endpoint_shanghai), provider, conf);
        // Both clients receive the same conf, so the Hangzhou client also carries the header host
        // taken from the Shanghai endpoint.
        hangzhouClient = new OSSClient(App.getContext(), App.getContext().getString(R.string.oss_endpoint_hangzhou), provider, conf);
    }

    /**
     * Reads the key id and secret from string resources, then removes fixed substrings.
     * String.replace removes every occurrence, and each replace works on the result of the one
     * before it.
     */
    private void loadKeys() {
        accessKeyId = App.getContext().getString(R.string.oss_key1);
        accessKeySecret = App.getContext().getString(R.string.oss_key2);
        // strip the padding stored inside the resource values
        accessKeyId = accessKeyId.replace("29f", "");
        accessKeyId = accessKeyId.replace("uy7", "");
        accessKeySecret = accessKeySecret.replace("iu9", "");
        accessKeySecret = accessKeySecret.replace("Xds", "");
    }

    /**
     * Concatenates the current epoch milliseconds with the username when a session is logged in.
     * For example, time 1000 with user "ab" gives "1000ab", and time 1000 with no login gives
     * "1000". Two calls in the same millisecond for the same user produce the same key.
     */
    public String generateFileName() {
        return System.currentTimeMillis() + (UserSession.getInstance().isLoggedIn() ?
                UserSession.getInstance().getCurUser().getUsername() : "");
    }

    public String presignUrl(String key) {
        try {
            // The URL is valid for 24*60*60 = 86400 seconds. If signing throws, the stack trace is
            // printed and null is returned, so callers must handle a null URL.
            return shanghaiClient.presignConstrainedObjectURL("scan-uploads", key, 24 * 60 * 60);
        } catch (ClientException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void uploadFile(String filePath, final UploadCallback callback) {
        // The object key comes from FileUtils.getTimeName, not from generateFileName, and it is
        // captured as final so the success handler can sign the same key.
        final String name = FileUtils.getTimeName();
        PutObjectRequest putObjectRequest = new PutObjectRequest("scan-uploads", name, filePath);
        shanghaiClient.asyncPutObject(putObjectRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d(TAG, "onSuccess: UploadSuccess");

                // The server callback body is only logged and is not passed to the caller.
                String serverCallbackReturnBody = result.getServerCallbackReturnBody();
                Log.d(TAG, "onSuccess: " + serverCallbackReturnBody);
                if (callback != null) {
                    // The URL handed on may be null if presignUrl fails, even though the upload
                    // itself succeeded.
                    callback.onSuccess(presignUrl(name));
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Log.d(TAG, "onFailure: UploadFailure");
                if (callback != null) {
                    // No error detail is passed on; the caller learns only that the upload failed.
                    callback.onFailure();
                }
            }
        });
    }

    public void uploadFiles(List<String> files, ResultCallback<List<String>> callback) {
        // Work runs in AsyncTask.doInBackground off the main thread, and the callback runs from
        // onPostExecute on the main thread.
        new UploadFilesTask(callback).execute(files);
    }

    private class UploadFilesTask extends AsyncTask<List<String>, Integer, List<String>> {
        private final ResultCallback<List<String>> listener;

        public UploadFilesTask(ResultCallback<List<String>> listener) {
            this.listener = listener;
        }

        @Override
        protected List<String> doInBackground(List<String>... params) {
            // Only the first varargs list is read; any further lists passed to execute are
            // ignored.
            List<String> files = params[0];
            List<String> result = new ArrayList<>();
            for (String filePath : files) {
                File file = new File(filePath);
                if (!file.exists()) {
                    // A missing file ends the whole batch with null, even if earlier files were
                    // already uploaded. For example, with [a present, b missing], a is stored but
                    // the listener receives null.
                    return null;
                }
                String fileName = generateFileName();
                // Keys are added in input order before each put, but the list is returned only
                // when every put succeeds.
                result.add(fileName);

                PutObjectRequest request = new PutObjectRequest("circleimg", fileName, filePath);
                request.setCRC64(OSSRequest.CRC64Config.YES);
                try {
                    // putObject is synchronous and blocks this background thread. Any exception
                    // aborts the remaining files and yields null.
                    hangzhouClient.putObject(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // An empty input list produces an empty list here, not null.
            return result;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            // A null listener is allowed; the result is then dropped.
            if (listener != null) {
                listener.onResult(result);
            }
        }
    }
}
