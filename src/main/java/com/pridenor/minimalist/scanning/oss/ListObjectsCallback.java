/*
 * Receives the completion of an OSS list-objects request. Both onSuccess and onFailure have empty
 * bodies, so the listing result and any client or service exception reach no further code.
 */
package com.pridenor.minimalist.scanning.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;

class ListObjectsCallback implements OSSCompletedCallback<ListObjectsRequest, ListObjectsResult> {
    @Override
    public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
    }

    @Override
    public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
    }
}
