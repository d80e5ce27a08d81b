/*
 * Converts key values to byte arrays whose unsigned byte-by-byte order matches the values' natural
 * order, converts them back, and classifies key classes into integer key types. keyType picks a
 * type for a class; keySize and fixedSizeKeys answer per type, and ReferenceType handles the
 * reference range. Encoders may reuse a given buffer or allocate a new one, so callers must use
 * the returned array.
 */
package com.zenvenix.util;

import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ReferenceType;

import java.util.NoSuchElementException;

public class MapKeys {

	static final int BooleanKey = 1;
	static final int CharacterKey = 2;
	static final int IntegerKey = 3;
	static final int FloatKey = 4;
	static final int LongKey = 5;
	static final int DoubleKey = 6;
	static final int StringKey = 7;
	static final int ByteArrayKey = 8;

	// don't forget to update isReferenceType if this is changed
	static final int ReferenceKey = 9;
	// last key type value used for reference keys
	static final int ReferenceKeyEnd = 13;

	/**
	 * Only values above ReferenceKey, up to ReferenceKeyEnd, count. This matches keyType, which
	 * adds an enumerated value to ReferenceKey.
	 */
	static final boolean isReferenceType(int keyType) {
		return (keyType > ReferenceKey && keyType <= ReferenceKeyEnd);
	}

	static final ReferenceType getReferenceType(int keyType) {
		// Undoes keyType's offset. For example, key type 11 gives enumeration 2.
		int refEnum = keyType - ReferenceKey;
		return ReferenceType.getReferenceType(refEnum);
	}

	// if you change this method -- then it may be necessary to change the above
	// reference offsets
	public static int keyType(Class keyClass, ObjectManager om) {
		// byte, short and int, boxed or not, all map to IntegerKey and share its 4-byte size. Any
		// class not listed here becomes a reference key.
		if ( keyClass == boolean.class ||
				keyClass == Boolean.class )
			return BooleanKey;
		else if ( keyClass == char.class ||
				keyClass == Character.class )
			return CharacterKey;
		else if ( keyClass == byte.class ||
				keyClass == short.class ||
				keyClass == int.class ||
				keyClass == Byte.class	||
				keyClass == Short.class ||
				keyClass == Integer.class )
			return IntegerKey;
		else if ( keyClass == long.class ||
				keyClass == Long.class ) 
			return LongKey;
		else if ( keyClass == float.class ||
				keyClass == Float.class )
			return FloatKey;
		else if ( keyClass == double.class ||
				keyClass == Double.class )
			return DoubleKey;
		else if ( keyClass == String.class ) 
			return StringKey;
		else if ( keyClass == byte[].class )
			return ByteArrayKey;
		else {
			return ReferenceKey + ReferenceType.getKeyReferenceType().getEnumeratedValue();
		}
	}

	public static int keySize(int keyType) {
		// String and byte-array keys get a fixed 28-byte slot. Unknown types throw
		// IllegalArgumentException.
		switch (keyType) {
		case BooleanKey:
		case CharacterKey:
		case IntegerKey:	
		case FloatKey:	
			return 4;
		case LongKey:
		case DoubleKey: 
			return 8;
		case StringKey:
		case ByteArrayKey:
			return 28;
		default:
			if (isReferenceType(keyType)) {
				return getReferenceType(keyType).size();
			}
			throw new IllegalArgumentException("Unknown key class: "+keyType);
		}
	}

	// whether keys of the given type have a fixed size
	static boolean  fixedSizeKeys(int keyType) {
		switch (keyType) {
		case BooleanKey:
		case CharacterKey:
		case IntegerKey:	
		case FloatKey:	
		case LongKey:
		case DoubleKey:
			return true;
		case StringKey:
		case ByteArrayKey:
			return false;
		default:
			if (isReferenceType(keyType)) {
				return true;
			}
			throw new IllegalArgumentException("Unknown key class: "+keyType);
		}
	}

	public static byte[] intToByteArray(int key, byte[] buffer) {
		// Flipping the sign bit makes unsigned byte order follow signed order. -1 becomes 7F FF FF
		// FF and 0 becomes 80 00 00 00, so -1 sorts first.
		key ^= 0x80000000; // flip most significant bit
		// A longer buffer is reused, and its bytes past index 3 are left unchanged.
		if (buffer == null || buffer.length < 4) {
			buffer = new byte[4];
		}
		buffer[0] = (byte)(key >>> 24);
		buffer[1] = (byte)(key >>> 16);
		buffer[2] = (byte)(key >>> 8);
		buffer[3] = (byte)key;	
		return buffer;
	}

	public static byte[] longToByteArray(long key, byte[] buffer) {
		key ^= 0x8000000000000000L; // flip most significant bit
		if (buffer == null || buffer.length < 8) {
			buffer = new byte[8];
		}
		buffer[0] = (byte)(key >>> 56);
		buffer[1] = (byte)(key >>> 48);
		buffer[2] = (byte)(key >>> 40);
		buffer[3] = (byte)(key >>> 32);
		buffer[4] = (byte)(key >>> 24);
		buffer[5] = (byte)(key >>> 16);
		buffer[6] = (byte)(key >>> 8);
		buffer[7] = (byte)key;	
		return buffer;
	}

	public static byte[] floatToByteArray(float key, byte[] buffer) {
		if (buffer == null || buffer.length < 4) {
			buffer = new byte[4];
		}
		int bits;
		if (Float.isNaN(key)) {
			// instead of a NaN value you should use a null
			// (or a BitSet)
			throw new IllegalArgumentException(
			"Illegal floating point key (NaN) passed to MapKeys.floatToByteArray");		}
		// Positive keys store the bits of -key, so the top bit is set and larger values compare
		// higher. Negative keys store inverted bits, so the top bit is clear and more negative
		// values compare lower. Both zeros store 80 00 00 00, and 1.0f and -1.0f store BF 80 00 00
		// and 40 7F FF FF.
		if (key > 0.0f) {
			bits = Float.floatToIntBits(-key);
		} else if (key < 0.0f) { 
			bits = ~Float.floatToIntBits(key);
		} else { // key == 0.0f
			bits = Float.floatToIntBits(-0.0f);
		}
		buffer[0] = (byte)(bits >>> 24);
		buffer[1] = (byte)(bits >>> 16);
		buffer[2] = (byte)(bits >>> 8);
		buffer[3] = (byte)bits;	
		return buffer;
	}

	public static byte[] doubleToByteArray(double key, byte[] buffer) {
		if (buffer == null || buffer.length < 8) {
			buffer = new byte[8];
		}
		long bits;
		if (Double.isNaN(key)) {
			throw new IllegalArgumentException(
			"Illegal floating point key (NaN) passed to OSMapKeys.doubleToByteArray");	
		}
		// This is the same scheme as floatToByteArray, applied to the 64-bit pattern.
		if (key > 0.0) {
			bits = Double.doubleToLongBits(-key);
		} else if (key < 0.0) { 
			bits = ~Double.doubleToLongBits(key);
		} else { // key == 0.0
			bits = Double.doubleToLongBits(-0.0);
		}
		buffer[0] = (byte)(bits >>> 56);
		buffer[1] = (byte)(bits >>> 48);
		buffer[2] = (byte)(bits >>> 40);
		buffer[3] = (byte)(bits >>> 32);
		buffer[4] = (byte)(bits >>> 24);
		buffer[5] = (byte)(bits >>> 16);
		buffer[6] = (byte)(bits >>> 8);
		buffer[7] = (byte)bits;	
		return buffer;
	}

	public static byte[] stringToByteArray(char[] key, int nChars, byte[] buffer) {
		// a null key is encoded as zero bytes
		int encodedLength = (key == null) ? 0 : ObjectAccess.UTF8Length(key, nChars) + 1;
		// A null key needs zero bytes, so a null buffer becomes an empty array and nothing is
		// written to it.
		if (buffer == null || buffer.length < encodedLength) {
			buffer = new byte[encodedLength];
		}
		if (buffer.length > encodedLength) {
			// need to clear out the rest of the buffer so as not to produce overkeys
			for (int i = encodedLength; i < buffer.length; i++) {
				buffer[i] = 0;
			}
		}
		if (key != null) {		
			ObjectAccess.encodeString(buffer, 1, key, nChars);
			// The UTF-8 bytes start at index 1, behind this prefix. A non-null key therefore sorts
			// after the null encoding, whose first byte is 0 or absent.
			buffer[0] = 1; // non-null strings are prefixed with a 0x01
		}
		return buffer;
	}

	public static int byteArrayToInt(byte[] key) {
		// Reads four bytes big-endian, then flips the sign bit back. key[0] needs no mask because
		// the shift by 24 pushes its sign extension out.
		int i = (
				(key[0]<<24) |
				((key[1] & 0xff)<<16) |
				((key[2] & 0xff)<<8) |
				(key[3] & 0xff));
		return i ^ 0x80000000; // flip most significant bit
	}

	public static long byteArrayToLong(byte[] key) {
		long i = ((long)key[0]<<56) |
		((long)(key[1] & 0xff)<<48) |
		((long)(key[2] & 0xff)<<40) |
		((long)(key[3] & 0xff)<<32) |
		((long)(key[4] & 0xff)<<24) |
		((long)(key[5] & 0xff)<<16) |
		((long)(key[6] & 0xff)<<8) |
		((long)(key[7] & 0xff));
		return i ^ 0x8000000000000000L; // flip most significant bit
	}

	public static float byteArrayToFloat(byte[] key) {
		int bits;
		// A set top bit marks a key that was zero or positive and was stored as the bits of -key,
		// so negating the result restores it. A clear top bit marks a negative key, whose bytes
		// are inverted back.
		if ((key[0] & 0x80) != 0) { // negative number
			bits = ((key[0] & 0xff)<<24) |
			((key[1] & 0xff)<<16) |
			((key[2] & 0xff)<<8) |
			(key[3] & 0xff);			
			return -Float.intBitsToFloat(bits);
			
		} else { // positive number		
			bits =  ((~key[0] & 0xff)<<24) |
			((~key[1] & 0xff)<<16) |
			((~key[2] & 0xff)<<8) |
			(~key[3] & 0xff);			
			return Float.intBitsToFloat(bits);
		} 
	}

	public static double byteArrayToDouble(byte[] key) {
		long bits;
		if ((key[0] & 0x80) != 0) { // negative number
			bits = ((long)(key[0] & 0xff)<<56) |
			((long)(key[1] & 0xff)<<48) |
			((long)(key[2] & 0xff)<<40) |
			((long)(key[3] & 0xff)<<32) |
			((long)(key[4] & 0xff)<<24) |
			((long)(key[5] & 0xff)<<16) |
			((long)(key[6] & 0xff)<<8) |
			((long)(key[7] & 0xff));
			return -Double.longBitsToDouble(bits);
		} else { // positive number
			bits =  ((long)(~key[0] & 0xff)<<56) |
			((long)(~key[1] & 0xff)<<48) |
			((long)(~key[2] & 0xff)<<40) |
			((long)(~key[3] & 0xff)<<32) |
			((long)(~key[4] & 0xff)<<24) |
			((long)(~key[5] & 0xff)<<16) |
			((long)(~key[6] & 0xff)<<8) |
			((long)(~key[7] & 0xff));
			return Double.longBitsToDouble(bits);
		} 
	}

	// Decodes a key produced by stringToByteArray; an empty key yields null.
	public static String byteArrayToString(byte[] key, char[] charBuffer) {
		// The scan stops at the first zero byte, so zeros left in a reused buffer are ignored.
		// length includes the prefix byte, so decoding starts at index 1 and reads length - 1
		// bytes.
		int length = 0;
		for (int max = key.length; length < max && key[length] != 0; length++)
			;
		return (length == 0) ? null : ObjectAccess.decodeString(key, 1, length - 1, charBuffer);
	}



	/**
	 * Decodes an encoded string key one character ahead, so hasNext is known before next is
	 * called. reset lets one instance serve another key.
	 */
	static final class ByteToCharIterator extends CharIterator {
		private ByteIterator bytes;

		private char next;
		private boolean hasNext;
		private boolean isNull;

		ByteToCharIterator(ByteIterator bytes) {
			reset(bytes);
		}

		public void reset(ByteIterator bytes) {
			this.bytes = bytes;
			isNull = false;
			advance(); // skip past the 1 on standard converted String keys
			// If the first decode yields 0 or runs out of bytes, the key is null and no characters
			// are produced.
			if (hasNext) {
				advance(); // get to the first character
			} else {
				isNull = true;
			}
		}

		public boolean hasNext() {
			return hasNext;
		}

		public char next() {
			if (!hasNext)
				throw new NoSuchElementException();
			char result = next;
			advance();
			return result;
		}

		public boolean isNull() {
			return isNull;
		}

		/**
		 * A zero character or an exhausted ByteIterator ends the key. After that, hasNext is false
		 * and next throws NoSuchElementException.
		 */
		private void advance() {
			try {
				next =ObjectAccess.decodeUTF8Bytes(bytes);
				hasNext = (next != 0);
			} catch (NoSuchElementException e) {
				hasNext = false;
			}
		}
	}


}
