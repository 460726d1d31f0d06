package com.sellalia.common.protocol;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Body cipher of the frames (crypt flag 1). Keys are 17-byte arrays: 16 key bytes and a 0.
 * The cipher is AES-128 in counter mode, so the same call encrypts and decrypts and the length
 * does not change. A trade link starts with DEFAULT_KEY for the [146,0] handshake, then keys
 * itself with deriveKey over the handshake's random bytes and again over reply field 21.
 */
public final class CryptoUtil {

    /** Key of the frames sent before a session key exists. */
    public static final byte[] DEFAULT_KEY = {
            'D', 'e', 'f', 'a', 'u', 'l', 't', 'T', 'r', 'a', 'd', 'e', 'K', 'e', 'y', '!', 0};

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Encrypts or decrypts in[inOff..inOff+inLen) into out[outOff..) (in place when the two
     * ranges are the same). Returns inLen, or a negative value when out has less than inLen
     * bytes of room or the cipher fails.
     */
    public static int crypt(byte[] in, int inOff, int inLen, byte[] out, int outOff, long outCap, byte[] key) {
        // Only the output side is checked here. An input range past the end of in makes doFinal
        // throw, and the call returns -2.
        if (inLen < 0 || outCap < inLen || outOff + inLen > out.length) {
            return -1;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // Only key[0..16) is used, and the counter starts from the same all-zero IV on every
            // call. Applying the call twice with one key therefore restores the input.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
            byte[] result = cipher.doFinal(in, inOff, inLen);
            // doFinal returns a new array, so copying it out works even when in and out overlap.
            System.arraycopy(result, 0, out, outOff, result.length);
            return result.length;
        } catch (Exception e) {
            return -2;
        }
    }

    /** Sets key[0..keyLen) (at most 16 bytes) from the MD5 digest of src[0..srcLen). */
    public static void deriveKey(byte[] src, int srcLen, byte[] key, int keyLen) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(src, 0, Math.min(srcLen, src.length));
            // At most 16 bytes are copied, so key[16], the terminating 0, is left untouched.
            System.arraycopy(md5.digest(), 0, key, 0, Math.min(keyLen, 16));
        } catch (Exception e) {
            // A negative srcLen makes update throw, and that also ends up here.
            throw new IllegalStateException(e);
        }
    }

    /** Fills buf[0..n) with random bytes. */
    public static void fillRandom(byte[] buf, int n) {
        byte[] random = new byte[n];
        RANDOM.nextBytes(random);
        System.arraycopy(random, 0, buf, 0, n);
    }
}
