package com.bradetec.mtstorage.replication.util;

/**
 * Reads and writes shorts, ints and longs in byte arrays, most significant byte first
 * (big-endian), the order used in pages, log notes and replication packets.
 */
public class BitUtil {

	protected BitUtil() {
	}

	/**
	 * Masking with 0xFF stops a negative byte from sign-extending; bytes 12 34 (hex) give 0x1234.
	 */
	public static short getShort(byte[] buffer, int offset) {
		return (short)(((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF));
	}

	public static void putShort(byte[] buffer, int offset, short value) {
		buffer[offset] = (byte)(value >>> 8);
		buffer[offset + 1] = (byte)value;
	}

	/**
	 * Each byte is masked before shifting. Bytes 00 00 01 02 give 258, and 80 00 00 00 gives
	 * Integer.MIN_VALUE.
	 */
	public static int getInt(byte[] buffer, int offset) {
		return ((buffer[offset] & 0xFF) << 24)
			| ((buffer[offset + 1] & 0xFF) << 16)
			| ((buffer[offset + 2] & 0xFF) << 8)
			| (buffer[offset + 3] & 0xFF);
	}

	public static void putInt(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte)(value >>> 24);
		buffer[offset + 1] = (byte)(value >>> 16);
		buffer[offset + 2] = (byte)(value >>> 8);
		buffer[offset + 3] = (byte)value;
	}

	public static long getLong(byte[] buffer, int offset) {
		// The low half is masked to 32 bits so its sign bit does not fill the high word.
		return ((long)getInt(buffer, offset) << 32) | (getInt(buffer, offset + 4) & 0xFFFFFFFFL);
	}

	public static void putLong(byte[] buffer, int offset, long value) {
		putInt(buffer, offset, (int)(value >>> 32));
		putInt(buffer, offset + 4, (int)value);
	}
}
