/*
 * Header fields for a protocol message: type defaults to 101, version to 1, flag and reserved to
 * 0, and length to -1 until it is set.
 */
package com.sellalia.common.bean;

public class ProtocolHeader {
    public byte type;
    public byte version;
    public byte flag;
    public short reserved;
    public short length;

    public ProtocolHeader() {
        this.type = 101;
        this.version = 1;
        this.flag = 0;
        this.reserved = 0;
        this.length = -1;
    }
}
