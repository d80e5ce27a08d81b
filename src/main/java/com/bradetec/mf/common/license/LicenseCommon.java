package com.bradetec.mf.common.license;

/**
 * This class contains common code for license encoding and decoding
 */
final class LicenseCommon {

	/**
	 * <b> PASSLEN </b> constant - size in bytes of the encrypted password
	 */
	final static int PASSLEN = 9;

	/**
	 * <b> SIZE_PROD </b> constant - size in bytes of the product code
	 */
	final static int SIZE_PROD = 2;

	/**
	 * <b> SIZE_LICENSE </b> constant - size in bytes of the license number
	 */
	final static int SIZE_LICENSE = 4;

	/**
	 * <b> SIZE_COUNT </b> constant - size in bytes of the administered objects
	 * count
	 */
	final static int SIZE_COUNT = 2;

	/**
	 * <b> SIZE_CRC </b> constant - size in bytes of the CRC
	 */
	final static int SIZE_CRC = 1;

	/**
	 * This constant identifies if this class should generate informative
	 * messages, normally <b> false </b>. As such feature may relay sensitive
	 * data it SHALL BE NOT SET TO <b> TRUE </b>
	 */
	public final static boolean bTraceEvents = false;

	/**
	 * encrypts an array of bytes with a key.
	 * 
	 * @param data
	 *            an array of bytes needed to be encrypted
	 * @param randKey
	 *            a key to encrypt
	 */
	static void _encrypt(byte[] data, Random16 randKey) {
		// XOR with the keystream is its own inverse, so this both encrypts and decrypts. Each byte
		// consumes one value, so arrays must be fed in the same order from the same generator.
		for (int i = 0; i < data.length; i++) {
			data[i] ^= randKey.nextInt() & 0xFF;
		}
	}

	/**
	 * copies the contents of a source array to a destination array
	 */
	static void _arraycopy(byte[] src, byte[] dest, int index) {
		// If src fits, all of src goes into dest at index. If src is longer, dest.length bytes are
		// taken from src at index, which is how the decoder slices fields out of a stream.
		int start_src = 0;
		int start_dest = index;
		int len = src.length;
		if (len > dest.length) {
			start_src = index;
			start_dest = 0;
			len = dest.length;
		}
		System.arraycopy(src, start_src, dest, start_dest, len);
	}

	/**
	 * gets a CRC for an array of bytes
	 */
	static byte _getCRC(byte[] buff, byte crc) {
		for (int i = buff.length - 1; i >= 0; i--) {
			// Index-weighted additive sum that wraps modulo 256 through the byte type. Passing the
			// previous result chains several arrays.
			crc += buff[i] + i;
		}
		return crc;
	}

	/**
	 * transforms an array of bytes into a long value
	 * 
	 * @param bytes
	 *            an array of bytes
	 * 
	 * @return a long value obtained from the array of bytes
	 */
	static long _fromBytes(byte[] bytes) {
		long result = 0;
		// bytes[0] is least significant, e.g. {0x34, 0x12} gives 0x1234. Bytes past the eighth
		// shift out.
		for (int i = bytes.length - 1; i >= 0; i--) {
			result = result << 8;
			result += bytes[i] & 0xFF;
		}
		return result;
	}

	/**
	 * transforms a long value into an array of bytes
	 * 
	 * @param l
	 *            a long value
	 * 
	 * @return an array of bytes as a fixed-size representation of a long value
	 */
	static byte[] _toBytes(long l, int size) {
		// Inverse of _fromBytes, least significant byte first; bytes of l beyond size are dropped.
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (l & 0xFF);
			l = l >>> 8;
		}
		return bytes;
	}

	/**
	 * get a License Seed from Version String
	 * 
	 * @param versionStr,
	 *            a string
	 * @return int seed for version
	 */
	static int getSeed(String versionStr) throws Exception {
		int digitEnd;
		if (null == versionStr) {
			throw new Exception("Version is mandatory");
		}
		// Trailing non-digits are cut off, e.g. "3.5b" gives "3.5" and seed 35. A string with no
		// digit makes substring throw.
		for (digitEnd = versionStr.length() - 1; digitEnd >= 0; digitEnd--)
			if (Character.isDigit(versionStr.charAt(digitEnd))) {
				digitEnd += 1;
				break;
			}
		return (int) (Float.valueOf(versionStr.substring(0, digitEnd))
				.floatValue() * 10);
	}

	/**
	 * transforms an array of bytes into an Decimal string
	 */
	static String _toDecString(byte[] data) {
		String str = "";
		if (data == null)
			return str;
		int dataLen = data.length;
		if (dataLen == 0)
			return str;
		for (int i = 0; i < dataLen; i++) {
			// Unsigned values joined by ", ", e.g. {-1, 2} gives "255, 2".
			str += (data[i] & 0xFF);
			if (i < dataLen - 1) {
				str += ", ";
			}
		}
		return str;
	}

	/**
	 * transforms an array of bytes into an Hex string
	 */
	static String _toHexString(byte[] data) {
		String str = "";
		if (data == null)
			return str;
		int dataLen = data.length;
		if (dataLen == 0)
			return str;
		for (int i = 0; i < dataLen; i++) {
			int tmp = (int) (data[i] & 0xFF);
			Integer.toString(tmp, 16);
			// Always two lowercase hex digits per byte.
			if (tmp < 0x10) {
				str += "0" + Integer.toString(tmp, 16);
			} else {
				str += Integer.toString(tmp, 16);
			}
		}
		return str;
	}

}
