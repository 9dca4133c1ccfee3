/*
 * Uses Android's Base64 with NO_WRAP, so the result is a single line with no line breaks.
 */
package com.pridenor.minimalist.scanning.helper;

import android.util.Base64;

/**
 * Base64 of a file's bytes, as the OCR service takes the image.
 */
public class Base64Util {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
