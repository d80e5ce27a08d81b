package com.zenvenix.imp.mtsonic;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.ReferenceType;

final public class ObjectAccess8ByteObjRefFormat extends ObjectAccess {


    private final static int OIDOffset          = 0;

    private final static int OIDOffset2          = 8;
    private final static int OIDMask            = 16777215;
    private final static int OIDShift           = 8;


    private final static int typeCodeOffset     = 3;
    private final static int typeCodeMask       = 16777215;
    private final static int typeCodeShift      = 8;

    private final static int immStringFlagOffset = 4;
    private final static int immStringFlagMask  = 128;

    private final static int immTypeCodeOffset  = 3;
    private final static int immTypeCodeMask    = 255;

    private final static int countOffset        = 6;
    private final static int countMask          = 0xFFFF;
    private final static int countShift         = 0;
    private final static int countMax           = countMask;

    private final static int immValueOffset      = 4;

    private final static byte proReferenceSize   = 13;
    private final static int immValueWidth       = 4;

    private final static int immRefByteOffset    = immValueOffset + immValueWidth - 1;   // 7
    private final static int immRefShortOffset   = immValueOffset + immValueWidth - 2;   // 6
    private final static int immRefCharOffset    = immValueOffset + immValueWidth - 2;   // 6
    private final static int immRefIntOffset     = immValueOffset;                       // 4
    private final static int immRefLongOffset    = immValueOffset - immValueOffset ;     // 0
    private final static int immRefFloatOffset   = immRefIntOffset;                      // 4
    private final static int immRefDoubleOffset  = immRefLongOffset;                     // 0
    private final static int immRefBooleanOffset = immRefByteOffset;                     // 7

    private final static int MAX_IMM_STRING_LENGTH = immValueWidth*2; // 8
    
    final char[] stringBuffer = new char[MAX_IMM_STRING_LENGTH];
    
    Server sv;

    byte[] typeSizes;
    ObjectTable objectTable;

    ObjectAccess8ByteObjRefFormat(Server sv) {
        super(sv, true);
        this.sv = sv;
        referenceSize = proReferenceSize;

	    typeSizes = new byte[111];

        typeSizes['S']              = referenceSize;
        typeSizes['T']              = referenceSize;
        typeSizes['O']              = referenceSize;
        typeSizes['P']              = referenceSize;
        typeSizes['W']              = referenceSize;
        typeSizes['[']              = referenceSize;
        // Encoding for primitive array types
        for (int i = 1; i <= 4; i++) {
            ReferenceType ref    = ReferenceType.getReferenceType(i);
            int code             = 'J' + i;   // 'K','L','M','N'
            typeSizes[code]      = (byte) ref.size();
        } // Encoding for primitive types
        typeSizes['b']              = 1;
        typeSizes['d']              = 2;
        typeSizes['f']              = 4;
        typeSizes['h']              = 8;

        typeSizes['k']              = 1;
        typeSizes['l']              = 2;
        typeSizes['m']              = 4;
        typeSizes['n']              = 8;
    }

    /**
     * Sets the object table used to look up large array element counts.
     */
    public void setObjectTable(ObjectTable newOT) {objectTable = newOT;}

    public long decodeObjRefLocation(byte[] buffer, int startIndex) {
            return getLong(buffer, startIndex + OIDOffset);
    }
    public int decodeObjRefDatabaseId(byte[] buffer, int startIndex) {
            return sv.currentDatabase.getDatabaseId();
    }
    public int decodeObjRefSegmentId(byte[] buffer, int startIndex) {
            return 0;
    }
    public int decodeObjRefClusterId(byte[] buffer, int startIndex) {
            return 0;
    }


    public boolean isNull(byte [] buffer, int startIndex) {
        return (buffer[startIndex] & buffer[startIndex+1] &
            buffer[startIndex+2] & buffer[startIndex+3]) == -1;
    }
    static boolean isObject(int value) {
        return value !=  OIDMask;
    }
    public boolean isImmediateObject(byte [] buffer, int startIndex) {
            if ((buffer[startIndex + immStringFlagOffset] & immStringFlagMask) != 0)
                return true;
            else
            return (buffer[startIndex] & buffer[startIndex+1] & buffer[startIndex+2] ) == -1 &&
               buffer[startIndex+3] != -1;
    }

    public boolean isImmediateString(byte [] buffer, int startIndex) {
        return (buffer[startIndex] & buffer[startIndex+1] &
            buffer[startIndex+2]) != -1 &&
            (buffer[startIndex + immStringFlagOffset] & immStringFlagMask) != 0;
    }

    public int decodeObjRefTypeCode(byte [] buffer, int startIndex) {
        return isImmediateObject(buffer, startIndex) ?
            decodeByte(buffer, startIndex + typeCodeOffset) & 0xFF : // Byte
            decode3ByteInt(buffer, startIndex + typeCodeOffset) & typeCodeMask;  // Int

    }

    public  int decodeObjRefArrayElementCount(byte [] buffer, int startIndex) {
        int arrayElementCount = (decodeShort(buffer, startIndex + countOffset) >>> countShift) & countMask;
        if (arrayElementCount == countMask) {
            arrayElementCount = objectTable.getArrayElementCount(decodeObjRefLocation(buffer, startIndex), decodeObjRefTypeCode(buffer, startIndex));
        }
        return arrayElementCount;
    }


    public byte decodeImmByteRef(byte[] buffer, int startIndex) {
        return  decodeByte(buffer,  startIndex + countOffset + 1);
    }
    public char decodeImmCharRef(byte[] buffer, int startIndex) {
        return decodeChar(buffer,  startIndex + countOffset);
    }
    public short decodeImmShortRef(byte[] buffer, int startIndex) {
        return  decodeShort(buffer,  startIndex + countOffset);
    }
    public int decodeImmIntegerRef(byte[] buffer, int startIndex) {
        return  decodeInt(buffer,  startIndex + immValueOffset);
    }
    public long decodeImmLongRef(byte[] buffer, int startIndex) {
        if (buffer != null)
            throw new FatalInternalException("Long immediate values are impossible.");
        return 0L;
    }
    public float decodeImmFloatRef(byte[] buffer, int startIndex) {
        return  decodeFloat(buffer,  startIndex + immValueOffset);
    }
    public double decodeImmDoubleRef(byte[] buffer, int startIndex) {
        if (buffer != null)
            throw new FatalInternalException("Double immediate values are impossible.");
        return 0.0;
    }
    public boolean decodeImmBooleanRef(byte[] buffer, int startIndex) {
        return  decodeBoolean(buffer,  startIndex + immValueOffset+immValueWidth-1);
    }

  protected boolean isImmRefEncodable(int primType) {
    return primType >= 1 && primType <= 6 || primType  >= 11 && primType <= 13;
  }
  protected boolean isImmRefEncodable(String string) {
    char charValue = '\u0000';
    switch (string.length()) {
    default:
      return false;
    case 8:
      charValue = string.charAt(7);
      if (charValue >= 127) return false;
    case 7:
      charValue = string.charAt(6);
      if (charValue >= 254) return false;
    case 6:
      charValue = string.charAt(5);
      if (charValue >= 254) return false;
    case 5:
      charValue = string.charAt(4);
      if (charValue >= 254) return false;
    case 4:
      charValue = string.charAt(3);
      if (charValue >= 254) return false;
    case 3:
      charValue = string.charAt(2);
      if (charValue >= 254) return false;
    case 2:
      charValue = string.charAt(1);
      if (charValue >= 254) return false;
    case 1:
      charValue = string.charAt(0);
      if (charValue >= 254) return false;
    case 0:
    }
    return true;
  }

    public void encodeImmByteRef(byte[]  buffer, int startIndex, byte value) {
          encodeInt(buffer,  startIndex, -254);  //0xffffff02
          encodeByte(buffer, startIndex + countOffset + 1, value);
      }
   public void encodeImmCharRef(byte[] buffer, int startIndex, char value) {
          encodeInt(buffer, startIndex,  -244);  //0xffffff0c
          encodeChar(buffer,  startIndex + countOffset, value);
      }
   public void encodeImmShortRef(byte[] buffer, int startIndex, short value) {
          encodeInt(buffer,  startIndex, -252);  //0xffffff04
          encodeShort(buffer,  startIndex + countOffset, value);
      }
    public void encodeImmIntegerRef(byte[] buffer, int startIndex, int value) {
          encodeInt(buffer,  startIndex, -250);  //0xffffff06
          encodeInt(buffer,  startIndex + immValueOffset, value);
      }
    public void encodeImmLongRef(byte[] buffer, int startIndex, long value) {
          throw new FatalInternalException("Immediate OOP encoding of a long cannot be supported.");
    }
    public void encodeImmFloatRef(byte[] buffer, int startIndex, float value) {
         encodeInt(buffer,  startIndex,  -243);  //0xffffff0d
         encodeFloat(buffer,  startIndex + immValueOffset, value);
    }
    public void encodeImmDoubleRef(byte[] buffer, int startIndex, double value) {
        throw new FatalInternalException("Immediate OOP encoding of a long cannot be supported.");
    }
    public void encodeImmBooleanRef(byte[] buffer, int startIndex, boolean value) {
          encodeInt(buffer,  startIndex, -245);  //0xffffff0b
          encodeBoolean(buffer,  startIndex + countOffset + 1, value);
      }


   /* Immediate string format.

      Each character is stored as (char + 1) in one byte, starting at
      byte 5 and wrapping round from byte 7 to byte 0. Strings shorter
      than eight characters are terminated by a zero byte. The top bit
      of byte 4 flags the reference as an immediate string, so the
      character held in byte 4 must be below 127.
     */

    public String decodeImmStringRef(byte[] buffer, int startIndex) {
        if (!isImmediateString(buffer, startIndex)) throw new FatalInternalException("Not an immediate string Ref");
        int length = 0;
        int offset = 5;
        while (length < MAX_IMM_STRING_LENGTH) {
            if (offset == MAX_IMM_STRING_LENGTH) offset = 0;
            byte currentByte = buffer[startIndex + offset];
            if (offset == immStringFlagOffset) currentByte  &= ~immStringFlagMask;
            if (currentByte == 0) break;
            stringBuffer[length] = (char) ((0xFF) & (currentByte - 1));
            length++;
            offset++;
        }
        return new String(stringBuffer, 0, length);
   } // decodeImmStringRef
       
    /**
     * Stores the string as an immediate string reference.
     */
    public void encodeImmStringRef(byte[] buffer, int startIndex, String string) {
        int length = string.length();
        int offset = 5;
        for (int i = 0; i < length; i++) {
            if (offset == MAX_IMM_STRING_LENGTH) offset = 0;
            encodeByte(buffer, startIndex+offset, (byte) (( (byte) (string.charAt(i) ))+1));
            offset++;
        }
        if (length < MAX_IMM_STRING_LENGTH) {
            if (offset == MAX_IMM_STRING_LENGTH) offset = 0;
            encodeByte(buffer, startIndex + offset, (byte) 0x0);
        }
        buffer[startIndex+immValueOffset] |= immStringFlagMask; // Set flag for immediate string

        // Short strings do not reach byte 0, so clear it to keep the ref from looking null
         if (length <3) {
             encodeByte(buffer, startIndex,(byte) 0x0);
         }

    } // encodeImmStringRef


    public void encodeObjRef(byte[]  buffer, int startIndex, ObjectReference objRef)
            {
        long location = objRef.getLocation();
        putLong(buffer, startIndex + OIDOffset, location);
        encode3ByteInt(buffer, startIndex + typeCodeOffset, objRef.getAFTypeCode());
        int arrayElementCount =  objRef.getArrayElementCount();
        if (arrayElementCount > countMax) {
            arrayElementCount = countMax;
        }
        encodeShort(buffer, startIndex + countOffset, (short) arrayElementCount);
    }

    public void encodeNull(byte[] buffer, int startIndex) {
        buffer[startIndex++] = (byte) 0xFF;
        buffer[startIndex++] = (byte) 0xFF;
        buffer[startIndex++] = (byte) 0xFF;
        buffer[startIndex] = (byte) 0xFF;
    }



    private static long getLong(byte[] buffer, int offset) {
        return (((long)(buffer[offset+OIDOffset2+4] & 0xff)) << ( 0)) +
               (((long)(buffer[offset+OIDOffset2+3] & 0xff)) << ( 8)) +
               (((long)(buffer[offset+OIDOffset2+2] & 0xff)) << (16)) +
               (((long)(buffer[offset+OIDOffset2+1] & 0xff)) << (24)) +
               (((long)(buffer[offset+OIDOffset2+OIDOffset] & 0xff)) << (32)) +
               (((long)(buffer[offset+2] & 0xff)) << (40)) +
               (((long)(buffer[offset+1] & 0xff)) << (48)) +
               (((long)(buffer[offset+OIDOffset] & 0xff)) << (56));
    }

    private static void putLong(byte[] buffer, int offset, long val) {
      buffer[offset+OIDOffset2+4] = (byte) (val >>> 0);
      buffer[offset+OIDOffset2+3] = (byte) (val >>> 8);
      buffer[offset+OIDOffset2+2] = (byte) (val >>> 16);
      buffer[offset+OIDOffset2+1] = (byte) (val >>> 24);
      buffer[offset+OIDOffset2+OIDOffset] = (byte) (val >>> 32);
      buffer[offset+2] = (byte) (val >>> 40);
      buffer[offset+1] = (byte) (val >>> 48);
      buffer[offset+OIDOffset] = (byte) (val >>> 56);
      }

        }
