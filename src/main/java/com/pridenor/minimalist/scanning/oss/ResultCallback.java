/*
 * A single-method callback delivering one result of type T, such as uploadFiles' list of keys.
 */
package com.pridenor.minimalist.scanning.oss;

public interface ResultCallback<T> {
    void onResult(T result);
}
