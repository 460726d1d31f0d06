package com.sellalia.common.protocol;

/**
 * Growable byte buffer behind RecordBuffer: data holds size valid bytes.
 */
public class ByteQueue {
    public byte[] data = new byte[256];
    public int size = 0;

    public void append(byte[] bytes, int length) {
        if (size + length > data.length) {
            // The array grows to double its size or to the exact need, whichever is larger. With
            // 200 of 256 bytes used, appending 100 grows it to 512.
            byte[] grown = new byte[Math.max(data.length * 2, size + length)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        System.arraycopy(bytes, 0, data, size, length);
        size += length;
    }

    public void clear() {
        // The array is kept, so capacity never shrinks.
        size = 0;
    }

    /** A copy of the size valid bytes followed by a terminating 0. */
    public byte[] getBytes() {
        byte[] bytes = new byte[size + 1];
        System.arraycopy(data, 0, bytes, 0, size);
        return bytes;
    }
}
