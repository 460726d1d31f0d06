package com.sellalia.common.protocol;

/**
 * A plain mutable holder with no logic. Every field starts at zero until the code that fills it
 * assigns a value.
 */
public class PacketHeader {
    public byte crypt;          // 0 plain, 1 encrypted
    public byte zip;            // 0 plain, 1 LZW
    public byte errorFlag;      // 1: the body is an error text
    public byte unused;         // 1: the body is a RecordTable2
    public int sessionId;

    public short mainType;
    public short childType;
    public short errorCode;       // replies

    public int requestCode;       // requests; same slot as errorCode
    public byte pageId;         // request id, echoed by the reply
    public short packageNum;
    public short packageNo;
    public short bodyLength;

    public byte replyType;       // 2: pushed update

    public PacketHeader() {
    }
}
