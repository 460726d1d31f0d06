// Stand-in servers: a growing little-endian byte buffer for the binary quote answers, written with
// the client's ByteReader.
package com.lz.zs.stub;

import com.sellalia.common.protocol.ByteReader;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Bin {
    private byte[] buf = new byte[256];
    private int size;

    private int grow(int n) {
        if (size + n > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + n));
        }
        int at = size;
        size += n;
        return at;
    }

    int size() {
        return size;
    }

    Bin u8(int v) {
        int at = grow(1);
        buf[at] = (byte) v;
        return this;
    }

    Bin i16(int v) {
        int at = grow(2);
        ByteReader.writeShort(buf, at, (short) v);
        return this;
    }

    Bin i32(long v) {
        int at = grow(4);
        ByteReader.writeInt(buf, at, (int) v);
        return this;
    }

    Bin i64(long v) {
        int at = grow(8);
        ByteReader.writeLong(buf, at, v);
        return this;
    }

    Bin f64(double v) {
        return i64(Double.doubleToLongBits(v));
    }

    Bin f32(float v) {
        return i32(Float.floatToIntBits(v));
    }

    /** text as bytes in a slot of n bytes, NUL-padded */
    Bin text(String s, int n) {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        int at = grow(n);
        System.arraycopy(b, 0, buf, at, Math.min(b.length, n));
        return this;
    }

    /** text as UTF-16LE characters in a slot of n bytes, NUL-terminated inside it */
    Bin chars(String s, int n) {
        int at = grow(n);
        String t = s == null ? "" : s;
        for (int i = 0; i < t.length() && (i + 1) * 2 < n; i++) {
            ByteReader.writeChar(buf, at + i * 2, t.charAt(i));
        }
        return this;
    }

    Bin bytes(byte[] b) {
        int at = grow(b.length);
        System.arraycopy(b, 0, buf, at, b.length);
        return this;
    }

    /** writes v at an earlier position */
    void i16At(int at, int v) {
        ByteReader.writeShort(buf, at, (short) v);
    }

    void i32At(int at, int v) {
        ByteReader.writeInt(buf, at, v);
    }

    void u8At(int at, int v) {
        buf[at] = (byte) v;
    }

    byte[] toBytes() {
        return Arrays.copyOf(buf, size);
    }
}
