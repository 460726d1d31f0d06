/*
 * Extracts an unsigned run of bits from a byte array, most significant bit first. The value comes
 * back through a one-element array and the return is a status code: 1 on success, and negative
 * codes for null arrays or for a range that runs past bufferLength.
 */
package com.sellalia.common.protocol;

public class BitReader {

    BitReader() {
    }

    // Reads bitCount bits starting at bitOffset (most significant bit first) into outValue[0]
    int readBits(byte[] buffer, int bufferLength, int bitOffset, int[] outValue, int bitCount) {
        int[] temp = new int[1];
        if (buffer != null && outValue != null) {

            if (bitOffset + bitCount > bufferLength) {

                return -1610612721;
            }

            outValue[0] = 0;
            int byteIndex = bitOffset >> 3;
            int remainingBits = bitOffset - (byteIndex << 3);
            int remainingBitsInByte = 8 - remainingBits;

            if (remainingBitsInByte >= bitCount) {
                // 0xFF >> remainingBits binds before &, so this masks off the bits before
                // bitOffset; e.g. offset 3 and count 4 keep mask 0x1F, then shift right by 1,
                // leaving bits 3 to 6.
                outValue[0] = (buffer[byteIndex] & 0xFF >> remainingBits) & 0xFF;
                outValue[0] >>= (remainingBitsInByte - bitCount);
                return 1;

            } else {
                outValue[0] = (buffer[byteIndex] & 0xFF >> remainingBits) & 0xFF;
                int newBitCount = bitCount - remainingBitsInByte;
                int newBitOffset = bitOffset + remainingBitsInByte;

                // When a read crosses a byte boundary, this byte's low bits become the high part,
                // and the rest is read recursively from the next byte boundary and appended below
                // them.
                int ret = readBits(buffer, bufferLength, newBitOffset, temp, newBitCount);
                if (ret < 0) {

                    return ret;
                }

                outValue[0] = (outValue[0] << newBitCount) | temp[0];

                return 1;

            }

        } else {

            return -1610612734;

        }

    }

}
