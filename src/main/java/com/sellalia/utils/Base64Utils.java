package com.sellalia.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 编码 (UTF-8 文本, 不换行)
 */
public class Base64Utils {

    public static String encode(String text) {
        // NO_WRAP keeps the output on one line with no trailing newline. Null text throws.
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
