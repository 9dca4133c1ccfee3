package com.pridenor.minimalist.scanning.helper.ocr;

/**
 * Receives either an error message or a success string from an asynchronous request chain.
 */
public interface OcrCallback {

    void onError(String err);

    void onSuccess(String str);

}
