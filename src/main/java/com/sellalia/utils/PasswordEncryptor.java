package com.sellalia.utils;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 期货交易的会话密钥: init 生成随机密钥, getPublicKey 取其十六进制文本随连接请求发给服务器,
 * encrypt 用密钥对服务器返回的随机串做 HMAC-SHA256, 结果作为之后收发数据的密钥.
 */
public class PasswordEncryptor {

    private static final String TAG = "PasswordEncryptor";
    private static PasswordEncryptor sInstance;

    private byte[] mKey;
    private String mPublicKey;

    /**
     * Only creating the instance is synchronized. init, getPublicKey and release are not.
     */
    public static synchronized PasswordEncryptor getInstance() {
        if (sInstance == null) {
            sInstance = new PasswordEncryptor();
        }
        return sInstance;
    }

    public void init() {
        // 16 random bytes, which become 32 hex characters.
        mKey = new byte[16];
        new SecureRandom().nextBytes(mKey);
        // Clears the cached text, so the next getPublicKey reflects the new key.
        mPublicKey = null;
    }

    public String getPublicKey() {
        if (mPublicKey == null && mKey != null) {
            StringBuilder sb = new StringBuilder();
            for (byte b : mKey) {
                // %02x on a byte prints its unsigned two-digit form: -1 becomes "ff".
                sb.append(String.format("%02x", b));
            }
            mPublicKey = sb.toString();
        }
        // Before the first init, this returns an empty string.
        return mPublicKey == null ? "" : mPublicKey;
    }

    /**
     * 发出公钥后释放其文本; 密钥保留到下次 init, 供 encrypt 使用
     */
    public void release() {
        // Only the text is cleared. A later getPublicKey rebuilds the same hex from mKey until
        // init runs again.
        mPublicKey = null;
    }

    public byte[] getKey() {
        return mKey;
    }

    /**
     * @return 十六进制文本; 没有密钥或出错时为空串
     */
    public String encrypt(byte[] key, String text) {
        if (key == null || text == null) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Signs with the key given as the argument, not with mKey.
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // HMAC-SHA256 yields 32 bytes, which become 64 hex characters.
            byte[] out = mac.doFinal(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : out) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
            return "";
        }
    }
}
