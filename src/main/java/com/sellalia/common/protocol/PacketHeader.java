package com.sellalia.common.protocol;

/**
 * A plain mutable holder with no logic. Every field starts at zero until the code that fills it
 * assigns a value.
 */
public class PacketHeader {
    public byte byteA;
    public byte byteB;
    public byte byteC;
    public byte byteD;
    public int intE;

    public short shortF;
    public short shortG;
    public short shortH;

    public int intI;
    public int intJ;
    public byte byteK;
    public short shortL;
    public short shortM;
    public short shortN;

    public byte byteO;
    public byte byteP;

    public PacketHeader() {
    }
}
