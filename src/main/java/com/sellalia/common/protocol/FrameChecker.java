package com.sellalia.common.protocol;

/**
 * Writes and checks the 16-byte little-endian frame header that precedes every body.
 * <pre>
 *  0 u16 mainType        2 u16 childType      4 u8 pageId
 *  5 u8  flags: bit0 crypt, bit1 zip, bit2 errorFlag, bit3 unused (body is a RecordTable2),
 *               bits4-5 replyType (2 = pushed update)
 *  6 u16 bodyLength      8 u32 sessionId     12 u8 packageNum     13 u8 packageNo
 * 14 u16 requestCode (requests) / errorCode (replies)
 * </pre>
 */
public final class FrameChecker {

    /**
     * Writes the header of a single-package request at buf[off..off+16); the body of
     * totalLen - 16 bytes follows it. Returns totalLen, or -1 when it does not fit.
     */
    public static int buildFrame(int mainType, int childType, int pageId, int sessionId, int requestCode,
                                 byte[] buf, int off, int totalLen, int crypt) {
        PacketHeader head = new PacketHeader();
        head.mainType = (short) mainType;
        head.childType = (short) childType;
        head.pageId = (byte) pageId;
        head.sessionId = sessionId;
        head.requestCode = requestCode;
        head.crypt = (byte) crypt;
        head.packageNum = 1;
        // The short cast turns a body over 32767 bytes negative, e.g. totalLen 32784 gives -32768,
        // which the other overload then rejects with -1.
        head.bodyLength = (short) (totalLen - 16);
        // A totalLen below 16 returns -1 before anything is written.
        return totalLen < 16 ? -1 : buildFrame(head, buf, off);
    }

    /**
     * Writes every field of head at buf[off..off+16) (requestCode, or errorCode when requestCode
     * is 0, at offset 14). Returns 16 + bodyLength, or -1 when that does not fit in buf.
     */
    public static int buildFrame(PacketHeader head, byte[] buf, int off) {
        int totalLen = 16 + head.bodyLength;
        if (head.bodyLength < 0 || off < 0 || off + totalLen > buf.length) {
            return -1;
        }
        ByteReader.writeShort(buf, off, head.mainType);
        ByteReader.writeShort(buf, off + 2, head.childType);
        buf[off + 4] = head.pageId;
        // Each flag is masked to its width, e.g. crypt 1, zip 1 and replyType 2 give 0x23.
        buf[off + 5] = (byte) ((head.crypt & 1) | (head.zip & 1) << 1 | (head.errorFlag & 1) << 2
                | (head.unused & 1) << 3 | (head.replyType & 3) << 4);
        ByteReader.writeShort(buf, off + 6, head.bodyLength);
        ByteReader.writeInt(buf, off + 8, head.sessionId);
        buf[off + 12] = (byte) head.packageNum;
        buf[off + 13] = (byte) head.packageNo;
        // A non-zero requestCode takes precedence, and either value is cut to its low 16 bits.
        ByteReader.writeShort(buf, off + 14, (short) (head.requestCode != 0 ? head.requestCode : head.errorCode));
        return totalLen;
    }

    /**
     * Reads the header at the start of buf into head. Returns the frame length (16 + body),
     * 0 when fewer than that many bytes are there yet, or a negative value for a header that is
     * not valid.
     */
    public static int checkFrame(byte[] buf, int len, PacketHeader head) {
        // 0 means wait for more bytes, not an error.
        if (buf == null || len < 16) {
            return 0;
        }
        int flags = buf[5] & 0xFF;
        head.mainType = (short) (ByteReader.readShort(buf, 0) & 0xFFFF);
        head.childType = (short) (ByteReader.readShort(buf, 2) & 0xFFFF);
        head.pageId = buf[4];
        head.crypt = (byte) (flags & 1);
        head.zip = (byte) (flags >> 1 & 1);
        head.errorFlag = (byte) (flags >> 2 & 1);
        head.unused = (byte) (flags >> 3 & 1);
        head.replyType = (byte) (flags >> 4 & 3);
        int bodyLength = ByteReader.readShort(buf, 6) & 0xFFFF;
        // The short field turns a body over 32767 bytes negative, but the returned length uses the
        // unmasked value.
        head.bodyLength = (short) bodyLength;
        head.sessionId = ByteReader.readInt(buf, 8);
        head.packageNum = (short) (buf[12] & 0xFF);
        head.packageNo = (short) (buf[13] & 0xFF);
        // Both codes come from the same two bytes: FF FF reads as errorCode -1 and requestCode
        // 65535.
        head.errorCode = ByteReader.readShort(buf, 14);
        head.requestCode = head.errorCode & 0xFFFF;
        // This is checked before the length test, so a bad package count is reported even while
        // the body is still incomplete. For example, packageNum 1 allows only packageNo 0.
        if (bodyLength < 0 || head.packageNum == 0 || head.packageNo >= head.packageNum) {
            return -1;
        }
        if (len < 16 + bodyLength) {
            return 0;
        }
        return 16 + bodyLength;
    }
}
