package com.bradetec.mf.common.license;

final class Coder32Decode {

	/**
	 * This constant identifies if this class should generate informative
	 * messages, normally <b> false </b>. As such feature may relay sensitive
	 * data it SHALL BE NOT SET TO <b> TRUE </b>
	 */
	public final static boolean bTraceEvents = false;

	/**
	 * a common object, which holds all "constants" of this encoding
	 */
	Coder32Common coder32 = null;

	Coder32Decode() {
		coder32 = new Coder32Common();
	}

	Coder32Decode(int bytesize) {
		coder32 = new Coder32Common(bytesize);
	}

	Coder32Decode(int bytesize, long seed) {
		coder32 = new Coder32Common(bytesize, seed);
	}

	/**
	 * Each character becomes its symbol value, and any character outside the set throws. Case
	 * matters, so callers must match the case of the set.
	 */
	byte[] decode(String data) throws Exception {
		byte[] tmp = new byte[data.length()];
		data.getBytes(0, data.length(), tmp, 0);
		for (int i = 0; i < tmp.length; i++) {
			int val = coder32.m_Ascii[tmp[i]];
			if (val < 0) {
				throw new Exception("Invalid data");
			}
			tmp[i] = (byte) val;
		}
		return _decode(tmp);
	}

	/**
	 * receives an array of characters and decodes it
	 */
	private byte[] _decode(byte[] val) throws Exception {
		byte result[] = null;
		// Bytes available at BYTESIZE bits per symbol. A length that yields the same count at one
		// bit fewer is rejected. For example, 15 symbols give 9 bytes (against 7) and pass, while
		// 2 symbols give 1 either way and fail.
		int len = val.length * coder32.BYTESIZE / Byte.SIZE;
		if (len == 0 || len == val.length * (coder32.BYTESIZE - 1) / Byte.SIZE) {
			throw new Exception("Invalid data");
		}
		result = new byte[len];
		byte tmp = 0;
		for (int i = 0, j = 0, bpos = 0; i < val.length; i++) {
			// Each value must fit in BYTESIZE bits.
			if ((val[i] & coder32.N_MASK) != 0) {
				throw new Exception("Invalid data");
			}
			// Symbols are joined most significant bit first, and bpos tracks the bits still
			// pending in tmp. The byte casts drop bits already emitted, and trailing bits that
			// fill no whole byte are discarded.
			if (bpos == 0) {
				tmp = val[i];
			} else {
				if (bpos > coder32.BYTESIZE) {
					tmp = (byte) ((tmp << coder32.BYTESIZE) | val[i]);
					bpos -= coder32.BYTESIZE + coder32.GAP;
				} else {
					result[j++] = (byte) ((tmp << bpos)
							| (val[i] >>> (coder32.BYTESIZE - bpos)));
					tmp = val[i];
				}
			}
			bpos = (bpos + coder32.GAP) % Byte.SIZE;
		}
		return result;
	}

}
