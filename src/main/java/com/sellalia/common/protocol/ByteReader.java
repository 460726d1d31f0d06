package com.sellalia.common.protocol;

public class ByteReader {

    public static byte readByte(byte b[], int bOffset) {
        return b[bOffset];
    }

	/* ****************************************** 3. 读取字节数据 */
	public static short readShort(byte b[], int bOffset) {
		return (short) (((b[bOffset] & 0xff) + (b[bOffset + 1] << 8 & 0xff00)));
	}

	public static int readInt(byte b[], int bOffset) {
		return (((b[bOffset] & 0xff) + (b[bOffset + 1] << 8 & 0xff00))
				+ (b[bOffset + 2] << 16 & 0xff0000) + (b[bOffset + 3] << 24 & 0xff000000));
	}

	/** 读取八个字节的长整型 */
	public static long readLong(byte b[], int bOffset) {
		return (((b[bOffset] & 0xffL) + ((long) b[bOffset + 1] << 8 & 0xff00L))
				+ ((long) b[bOffset + 2] << 16 & 0xff0000L) + ((long) b[bOffset + 3] << 24 & 0xff000000L)
				+ ((long) b[bOffset + 4] << 32 & 0xff00000000L) + ((long) b[bOffset + 5] << 40 & 0xff0000000000L)
				+ ((long) b[bOffset + 6] << 48 & 0xff000000000000L) + ((long) b[bOffset + 7] << 56 & 0xff00000000000000L));
	}

	/** 读取两个字节的char */
	public static char readChar(byte b[], int bOffset) {
		if (bOffset >= b.length) {
			return '\u0000';
		}
		return (char) ((b[bOffset] & 0xff) + (b[bOffset + 1] << 8 & 0xff00));
	}

	/** 读取一个无符号字节 */
	public static int readUnsignedByte(byte b[], int bOffset) {
		return b[bOffset] & 0xff;
	}

	/** 读取四个字节的浮点数 */
	public static float readFloat(byte b[], int bOffset) {
		return Float.intBitsToFloat(readInt(b, bOffset));
	}

	/** 读取八个字节的双精度数 */
	public static double readDouble(byte b[], int bOffset) {
		return Double.longBitsToDouble(readLong(b, bOffset));
	}

	/** 取字节的第 bit 位 (0 为最低位) */
	public static byte getBit(byte value, int bit) {
		return (byte) ((value >> bit) & 1);
	}

	/** 读取从 bOffset 到数组末尾的字节 */
	public static byte[] read(byte b[], int bOffset) {
		byte[] out = new byte[b.length - bOffset];
		System.arraycopy(b, bOffset, out, 0, out.length);
		return out;
	}

	/* ******************************************** 4. 写字节数据 */
	/** 写入一个字节 */
	public static void writeByte(byte b[], int i, byte value) {
		b[i] = value;
	}

	/**
	 * 从源数组的指定位置复制指定长度的字节到目标数组
	 */
	public static void writeBytes(byte b[], int dstOffset, byte value[], int srcOffset, int length) {
		System.arraycopy(value, srcOffset, b, dstOffset, length);
	}

	/** 写入两个字节 */
	public static void writeShort(byte b[], int bOffset, short value) {
		b[bOffset] = (byte) (value & 0xff);
		b[bOffset + 1] = (byte) (value >> 8 & 0xff);
	}

	/** 写入两个字节char */
	public static void writeChar(byte b[], int bOffset, char value) {
		b[bOffset] = (byte) (value & 0xff);
		b[bOffset + 1] = (byte) (value >> 8 & 0xff);
	}

	/** 写入四个字节 */
	public static void writeInt(byte b[], int bOffset, int value) {
		b[bOffset] = (byte) (value & 0xff);
		b[bOffset + 1] = (byte) (value >> 8 & 0xff);
		b[bOffset + 2] = (byte) (value >> 16 & 0xff);
		b[bOffset + 3] = (byte) (value >> 24 & 0xff);
	}

	/** 写入八个字节 */
	public static void writeLong(byte b[], int bOffset, long value) {
		b[bOffset] = (byte) (value & 0xff);
		b[bOffset + 1] = (byte) (value >> 8 & 0xff);
		b[bOffset + 2] = (byte) (value >> 16 & 0xff);
		b[bOffset + 3] = (byte) (value >> 24 & 0xff);
		b[bOffset + 4] = (byte) (value >> 32 & 0xff);
		b[bOffset + 5] = (byte) (value >> 40 & 0xff);
		b[bOffset + 6] = (byte) (value >> 48 & 0xff);
		b[bOffset + 7] = (byte) (value >> 56 & 0xff);
	}
}
