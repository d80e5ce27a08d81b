/*
 * Shared static helpers for the license code: masking bytes by XOR with a generator's output, a
 * chained byte checksum, little-endian conversion between byte arrays and longs, decimal and hex
 * rendering, and turning a version string into an integer seed. The decoder uses them together to
 * split a 9-byte code into fields, unmask the fields in a fixed order and check them against the
 * stored checksum byte.
 */
package com.bradetec.mf.common.license;

final class LicenseCommon
{
	/**
	 * Equals the sum of the four field sizes below (4 + 2 + 2 + 1), which is the byte length a
	 * decoded code must have.
	 */
	static final int PASSLEN = 9; // 2+1+2+4
	static final int SIZE_LICENSE    = 4;   // 32 bits for license
	static final int SIZE_PROD       = 2;   // 2 bytes for product
	static final int SIZE_COUNT      = 2;   // 2 bytes for 'max count value'
	static final int SIZE_CRC        = 1;   // 1 byte for checksum

	static final boolean bTraceEvents = false;

	/**
	 * XORs each byte with the low 8 bits of the next generator value; XOR is its own inverse, so
	 * the same sequence both masks and unmasks, and the generator's state carries over between
	 * calls.
	 */
	static void _encrypt(byte[] pByteSource, Random16 nepher16)
	{

		for (int nIdx = 0; nIdx < pByteSource.length; nIdx++)
		{
			int nRand = nepher16.nextInt() & 0xFF;
			pByteSource[nIdx] ^= nRand;
		}

	}

	/**
	 * If the source fits, copies all of it into the destination at iOffset; if it is longer, fills
	 * the whole destination from source[iOffset..], e.g. 9 source bytes into 2 at offset 3 copies
	 * bytes 3 and 4.
	 */
	static void _arraycopy(byte[] pbSrc, byte[] pbDst, int iOffset)
	{

		int nSrcIdx = 0;
		int nDstIdx = iOffset;
		int nLen    = pbSrc.length;

		if (nLen > pbDst.length)
		{
			nSrcIdx = iOffset;
			nDstIdx = 0;
			nLen    = pbDst.length;
		}

		System.arraycopy(pbSrc, nSrcIdx, pbDst, nDstIdx, nLen);
	}

	static byte _getCRC(byte[] pByteSource, byte byteSum)
	{

		// Adds each byte plus its index, last to first, wrapping modulo 256; {1, 2} from 0 gives
		// (2+1)+(1+0) = 4, and the result can seed the next call to chain fields.
		for (int nIdx = pByteSource.length - 1; nIdx >= 0; nIdx--)
		{
			 byteSum += (pByteSource[nIdx] + nIdx);
		}

		return byteSum;
	}

	static long _fromBytes(byte[] pBytes)
	{

		long lRet = 0;

		// Little-endian: index 0 is the least significant byte, so {0x01, 0x02} gives 0x0201 =
		// 513.
		for (int nIdx = pBytes.length - 1; nIdx >= 0; nIdx--)
		{
			lRet <<= 8;    // shift previous bytes left
			lRet += (pBytes[nIdx] & 0xFF);
		}

		return lRet;
	}

	static byte[] _toBytes(long lVal, int iSize)
	{

		byte []pbRet = new byte[iSize];

		// Inverse of _fromBytes, keeping only the low iSize bytes of lVal.
		for (int nIdx = 0; nIdx < iSize; nIdx++)
		{
			 pbRet[nIdx] = (byte)(lVal & 0xFF);
			 lVal >>>= 8;
		}

		return pbRet;
	}

	static String _toDecString(byte[] pByteSource)
	{
		String strRet = "";

		if (pByteSource == null)
		{
			return strRet;
		}

		int nLen = pByteSource.length;

		if (nLen == 0)
		{
			return strRet;
		}

		for (int nIdx = 0; nIdx < nLen; nIdx++)
		{
			 // Masking with 0xFF prints bytes unsigned, so {1, -1} gives "1, 255".
			 strRet += (pByteSource[nIdx] & 0xFF);

			 if (nIdx < (nLen - 1))
			 {
				 strRet += ", ";      // comma separator
			 }
		}

		return strRet;
	}

	static String _toHexString(byte[] pByteSource)
	{
		String strRet = "";

		if (pByteSource == null)
		{
			return strRet;
		}

		int nLen = pByteSource.length;

		if (nLen == 0)
		{
			return strRet;
		}

		for (int nIdx = 0; nIdx < nLen; nIdx++)
		{
			 int iVal = (pByteSource[nIdx] & 0xFF);
			 Integer.toString(iVal, 16);

			 // Pads to two lowercase hex digits with no separator, so {10, 255} gives "0aff".
			 if (iVal < 16)
			 {
				 strRet += "0";
				 strRet += Integer.toString(iVal, 16);
			 }
			 else
			 {
				 strRet += Integer.toString(iVal, 16);
			 }
		}

		return strRet;
	}

	static int getSeed(String strVersion)
	throws Exception
	{

		if (strVersion == null)
		{
			throw new Exception("Version is mandatory");
		}

		int nPos;
		int nLen   = strVersion.length() - 1;

		// Finds the last digit and cuts just after it, dropping any suffix; if there is no digit
		// nPos ends at 0 and substring yields "", which Float.valueOf rejects.
		for (nPos = nLen; nPos >= 0; nPos--)
		{
			 if (Character.isDigit(strVersion.charAt(nPos)))
			 {
				 nPos++;
				 break;
			 }
		}
		 
		Float V     = Float.valueOf(strVersion.substring(0, nPos));
		float fSeed = V.floatValue();

		// Truncates the scaled float, e.g. "7.5b" becomes "7.5" and then 75.
		return (int) (fSeed * 10);
	}
}
