/*
 * Accumulates bytes into one growing array. Every append allocates a new array of the combined
 * size and copies the old and new contents into it, so data holds the constructor's bytes plus
 * everything appended since. data stays null until the first append and after reset, and size and
 * toText treat that as empty.
 */
package com.welvilio.buffer;

/**
 *
 * 功能说明: 构建者对象，用于向数组中添加内容
 */
public final class ByteArrayBuilder {

    private byte[] data;

    /**
     * 无参构造
     */
    public ByteArrayBuilder () {
    }

    /**
     * @param data 构造方法设置data
     */
    public ByteArrayBuilder (byte[] data) {
        this.data = data;
    }

    /**
     * 添加字节数组中的内容到ByteArrayBuilder中
     *
     * @param array 添加到ByteArrayBuilder中的内容
     */
    public final void append (byte[] array) {
        if (array == null) {
            return;
        }
        // Appends the whole array, starting at offset 0.
        appendBytes(array, array.length, 0);
    }

    /**
     * 添加字节数组中的内容到ByteArrayBuilder中
     *
     * @param array  添加到ByteArrayBuilder中的内容
     * @param length 添加到ByteArrayBuilder中内容的长度，如果length比array的length大，则length=array.lenght
     */
    public final void append (byte[] array, int length) {
        // A null array is ignored by appendBytes.
        appendBytes(array, length, 0);
    }

    /**
     * 添加字节数组中的内容到ByteArrayBuilder中
     *
     * @param array  添加到ByteArrayBuilder中的内容
     * @param length 添加到ByteArrayBuilder中内容的长度，如果length比array的length大，则length=array.lenght
     * @param offset 添加内容时，起始的偏移量
     */
    public final void appendBytes (byte[] array, int length, int offset) {
        if (array == null) {
            return;
        }

        // Only the length is clamped: offset plus length must stay within the array, or
        // System.arraycopy throws IndexOutOfBoundsException, and a negative length fails when the
        // new array is sized.
        if (length >= array.length) {
            length = array.length;
        }

        if (data == null) {
            data = new byte[length];
            System.arraycopy(array, offset, data, 0, data.length);
        } else {
            // Example: 3 stored bytes plus a 2-byte append give a new 5-byte array, with the old
            // bytes at 0..2 and the new ones at 3..4, so each append costs a copy of everything
            // stored.
            byte[] tmp = new byte[data.length + length];
            System.arraycopy(data, 0, tmp, 0, data.length);
            System.arraycopy(array, offset, tmp, data.length, length);
            data = tmp;
        }
    }

    /**
     * @return 获取ByteArrayBuilder的内容
     */
    public final byte[] getData () {
        return data;
    }

    /**
     * @return ByteArrayBuilder的大小
     */
    public final int size () {
        return data != null ? data.length : 0;
    }

    /**
     * @return 获取ByteArrayBuilder中的字符串
     */
    public final String toText () {
        if (data == null) {
            return "";
        }

        // Decodes with the platform default charset.
        return new String(data);
    }

    /**
     * 添加字节内容，在byte[]中追加一个字节
     *
     * @param value 向ByteArrayBuilder中添加的内容
     */
    public final void appendByte (byte value) {
        // Grows by one element per call and copies the existing bytes each time.
        if (data == null) {
            data = new byte[1];
            data[0] = value;
        } else {
            byte[] tmp = new byte[data.length + 1];
            System.arraycopy(data, 0, tmp, 0, data.length);
            tmp[data.length] = value;
            data = tmp;
        }
    }

    /**
     * 重置，清空
     */
    public final void reset () {
        if (data != null) {
            // Clearing to null makes size return 0 and toText return an empty string until the
            // next append.
            data = null;
        }
    }

    /**
     * 读字节切片，固定读取偏移量4处的4个字节
     *
     * @param startIndex 未使用
     * @param size       未使用
     * @return 返回读到的字节片段，数据不足8字节时返回null
     */
    public final byte[] readSlice (int startIndex, int size) {
        // Integer.SIZE / Byte.SIZE is 32 / 8, so the slice is 4 bytes long.
        int intSize = Integer.SIZE / Byte.SIZE;
        if (data != null && 8 <= data.length) {
            byte[] result = new byte[intSize];
            // Copies bytes 4 to 7, which is why at least 8 bytes are required.
            System.arraycopy(data, 4, result, 0, result.length);
            return result;
        } else {
            return null;
        }
    }
}
