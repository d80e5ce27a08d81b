/*
 * Builds the tables shared by the coder for symbols of BYTESIZE bits. These are a seed-shuffled
 * alphabet of 2^BYTESIZE characters and a reverse lookup from character code to symbol value.
 * Equal size and seed always yield equal tables.
 */
package com.bradetec.mf.common.license;

final class Coder32Common {

	public final static boolean bTraceEvents = false;

	final static long DEFAULT_SEED = 19500624L;

	final static int DEFAULT_BYTESIZE = 6;

	int BYTESIZE;

	int SETSIZE;

	int MASK;

	int N_MASK;

	int GAP;

	char[] m_charSet = null;

	int m_Ascii[] = new int[256];

	Coder32Common() {
		this(DEFAULT_BYTESIZE, DEFAULT_SEED);
	}

	Coder32Common(int bytesize) {
		this(bytesize, DEFAULT_SEED);
	}

	Coder32Common(int bytesize, long seed) {

		BYTESIZE = bytesize;
		// For example, with a BYTESIZE of 5, SETSIZE is 32, MASK is 0x1F, N_MASK flags any higher
		// bit, and GAP is 3.
		SETSIZE = 1 << BYTESIZE;
		MASK = SETSIZE - 1;
		N_MASK = ~MASK;
		GAP = 8 - BYTESIZE;

		String sSet = "0123456789abcdefghjkmnpqrstuvwxyzoABCDEFGHJKLMNPQRSTUVWXYZ#+-$#=";

		char[] charSet = sSet.substring(0, SETSIZE).toCharArray();

		int[] keySet = new int[charSet.length];

		Random16 r16 = new Random16(seed);

		for (int i = 0; i < keySet.length; i++) {
			// A random 12-bit key sits above each 16-bit character, so sorting by value shuffles
			// the characters.
			keySet[i] = (r16.nextInt() & 0x0FFF) << 16 | charSet[i];
		}

		// This is an ascending selection sort with an XOR swap. After it, the low 16 bits of each
		// key give the shuffled alphabet.
		for (int i = 0; i < keySet.length - 1; i++) {
			int dest = i, tmp = keySet[dest];
			for (int j = keySet.length - 1; j > i; j--) {
				if (tmp > keySet[j]) {
					tmp = keySet[dest = j];
				}
			}
			if (dest != i) {
				keySet[i] ^= keySet[dest];
				keySet[dest] ^= keySet[i];
				keySet[i] ^= keySet[dest];
			}
		}

		m_charSet = new char[charSet.length];

		for (int i = 0; i < m_charSet.length; i++) {
			m_charSet[i] = (char) (keySet[i] & 0xFFFF);
		}

		for (int i = 0; i < 256; i++) {
			m_Ascii[i] = -1;
		}

		for (int i = 0; i < m_charSet.length; i++) {
			m_Ascii[m_charSet[i]] = i;
		}

	}

}
