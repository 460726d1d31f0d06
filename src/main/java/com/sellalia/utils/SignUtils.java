package com.sellalia.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名: 文本的 MD5 (小写十六进制)
 */
public class SignUtils {

    public static String sign(String text) {
        try {
            // Fixing UTF-8 makes the same text give the same hash on any device. Null text throws
            // NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // 16 digest bytes become 32 lowercase hex characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 must exist on every Java platform, so this is rethrown unchecked rather than
            // handled.
            throw new IllegalStateException(e);
        }
    }
}
