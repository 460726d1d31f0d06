/*
 * Decodes a variable-width LZW stream into dest, reading codes through the inherited readBits and
 * starting at 9 bits per code. Code 256 ends the stream and code 257 widens every later code by
 * one bit. Each decoded code after the first adds a dictionary entry made of the previous code as
 * prefix and the first byte of the current string as suffix. pushCode expands a code into
 * outputStack in reverse, and decompress copies it out backwards to restore the order.
 */
package com.sellalia.common.protocol;

// Decompressor for LZW-compressed data
public class LzwDecoder extends BitReader {
    private static final int InitCodes = 256;            // 0-255
    private static final int FirstCode = InitCodes + 2;    // 258
    private static final int MaxCodes = 9973;

    /**
     * entryPrefix and entrySuffix are parallel tables: entry n expands to the expansion of
     * entryPrefix[n] followed by the byte entrySuffix[n]. Codes below MaxCodes fit in a short.
     */
    private short[] entryLink = new short[MaxCodes];
    private short[] entryPrefix = new short[MaxCodes];
    private byte[] entrySuffix = new byte[MaxCodes];

    // Reverse the order of the characters on the stack
    private byte[] outputStack = new byte[MaxCodes];

    // 在堆栈中压入字符序列
    int pushCode(int start, int code) {
        // The prefix chain is walked from code down to a literal byte, writing bytes last-first
        // from index start; the index after the last byte written is returned. Example: entry 258
        // = (prefix 65, suffix 'B') gives outputStack[start]='B', outputStack[start+1]=65, and
        // returns start+2.
        int ostack = start;

        while (code > 255) {
            if (ostack >= MaxCodes || code >= MaxCodes) {
                return -1610612719;
            }

            outputStack[ostack] = entrySuffix[code];
            code = entryPrefix[code];
            ostack++;
        }

        outputStack[ostack] = (byte) code;
        ostack++;

        return ostack;
    }

    /**
     * LZW解压缩
     *
     * @param srcBuf  源缓冲
     * @param srcLen  源缓冲长度
     * @param dest    目标缓冲
     * @param destLen 目标缓冲长度
     * @return 返回解压后的字节数，若有错误，则返回负数
     */
    public int decompress(byte[] srcBuf, int srcLen, byte[] dest, int destLen) {
        int read = 0;
        int totalBits = srcLen << 3;
        int[] lastCode = new int[1];//记忆最近一个代码
        int[] code = new int[1];

        int lastBits;//lastBits指示了压缩代码中二进制位数
        int newCode = 0;

        lastBits = 9;
        read = readBits(srcBuf, totalBits, 0, lastCode, lastBits);
        if (read < 0)
            return read;

        // The first code is written unchanged as the first output byte, and it seeds both lastCode
        // and lastChar.
        dest[0] = (byte) lastCode[0];
        byte lastChar = (byte) lastCode[0];
        int bitPos = lastBits;

        int nextentry = FirstCode;
        int count=1; //dest filled bytes
        while (true) {
            // Any non-positive result from readBits ends decoding and is returned unchanged.
            if ((read = readBits(srcBuf, totalBits, bitPos, code, lastBits)) <= 0)
                return read;

            if (code[0] == 256)	//代码是256,则结束,解压缩完成
                break;

            if (code[0] == 257)	//代码是257,则调整代码的位宽度
            {
                // The 257 code is consumed at the old width before the width grows.
                bitPos += lastBits;
                lastBits++;
                continue;
            }
            bitPos += lastBits;
            //解析代码
            if (code[0] >= nextentry) //若代码表没有，则顺延
            {
                // This handles a code that is not in the table yet: its string is the previous
                // string plus that string's first byte. Putting lastChar at index 0 makes that
                // byte come out last once the stack is read in reverse.
                outputStack[0] = lastChar;
                newCode = pushCode(1, lastCode[0]);
            } else
                newCode = pushCode(0, code[0]);

            if (newCode < 0) {
                return newCode;
            }

            if (newCode > MaxCodes) {
                return -1610612719;
            }
            // The top of the reversed stack is the first byte of the decoded string, and it
            // becomes the suffix of the new entry.
            lastChar = outputStack[newCode - 1];
            while (--newCode >= 0)	//字码反序输出,顺序恢复
            {
                if (count >= destLen)
                    return -1610612722;

                dest[count++] = outputStack[newCode];
            }
            //LZW算法的核心:根据编码向表中添加索引
            if (nextentry >= MaxCodes)
            {
                return -1610612719;
            }

            entryPrefix[nextentry] = (short) lastCode[0];
            entrySuffix[nextentry] = lastChar;
            nextentry++;
            lastCode[0] = code[0];

        }
        // count includes the first byte written before the loop.
        return count;
    }
}
