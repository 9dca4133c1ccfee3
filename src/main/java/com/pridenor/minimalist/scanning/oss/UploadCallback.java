/*
 * Reports the outcome of uploadFile: either onFailure, or onSuccess with a signed URL that may be
 * null.
 */
package com.pridenor.minimalist.scanning.oss;

public interface UploadCallback {
    void onFailure();

    void onSuccess(String url);
}
