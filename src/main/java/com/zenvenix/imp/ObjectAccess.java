package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.util.NoSuchElementException;

/**
 * Abstract base for the object format accessors.  It declares the abstract methods a format must define to
 * interpret the contents of an object, and provides the encodings and decodings common to all formats.
 */
public abstract class ObjectAccess
  implements TypeCodeConstants
{
  /***** Physical rep sizes of primitive values. ***********************************************************************/

  public final static byte byteSize	= 1;
  public final static byte charSize	= 2;
  public final static byte shortSize	= 2;
  public final static byte intSize	= 4;
  public final static byte longSize	= 8;
  public final static byte floatSize	= 4;
  public final static byte doubleSize	= 8;
  public final static byte booleanSize= 1;

  //******* Instance variables ******//
  // Size in bytes of an encoded reference field for this format.
  public byte referenceSize;

  private boolean sessionUsesImmediateStrings;

  /******************************** Constructor section ****************************************************************/

  protected ObjectAccess(Server sv, boolean useImmediateStringsDefault)
  {
    // Read once per accessor and fixed for its life. Boolean.valueOf yields true only for "true"
    // in any letter case, so any other property text turns immediate strings off.
    sessionUsesImmediateStrings = Boolean.valueOf(sv.om.
        getProperty("com.zenvenix.useImmediateStrings", useImmediateStringsDefault? "true":"false")).booleanValue();
  }

  /******************************** Object reference methods ***********************************************************/

  public abstract long decodeObjRefLocation(byte[] buffer, int startIndex);

  public abstract int decodeObjRefDatabaseId(byte[] buffer, int startIndex);

  public abstract int decodeObjRefSegmentId(byte[] buffer, int startIndex);

  public abstract int decodeObjRefClusterId(byte[] buffer, int startIndex);

  public abstract boolean isNull(byte[] buffer, int startIndex);

  public abstract boolean isImmediateObject(byte[] buffer, int startIndex);

  public abstract boolean isImmediateString(byte[] buffer, int startIndex);

  public abstract int decodeObjRefTypeCode(byte[] buffer, int startIndex);

  public abstract int decodeObjRefArrayElementCount(byte[] buffer, int startIndex);

  public abstract byte decodeImmByteRef(byte[] buffer, int startIndex);

  public abstract char decodeImmCharRef(byte[] buffer, int startIndex);

  public abstract short decodeImmShortRef(byte[] buffer, int startIndex);

  public abstract int decodeImmIntegerRef(byte[] buffer, int startIndex);

  public abstract long decodeImmLongRef(byte[] buffer, int startIndex);

  public abstract float decodeImmFloatRef(byte[] buffer, int startIndex);

  public abstract double decodeImmDoubleRef(byte[] buffer, int startIndex);

  public abstract boolean decodeImmBooleanRef(byte[] buffer, int startIndex);

  /**
   * Decode an immedate string value from the reference fields.
   * @param	buffer the packed byte array of the container object or array
   * @param	startIndex the index to the reference value on buffer.
   */
  public abstract String decodeImmStringRef(byte[] buffer, int startIndex);

  /**
   * Determine if an object is encodable as an immediate reference.
   * Strings qualify only if immediate strings are enabled for this session, requested by the
   * caller and the string itself is encodable; other objects qualify if they are primitive
   * wrappers whose type code is encodable.
   * @param   object the object
   * @param   useImmediateStrings flag to indicate whether strings may be encoded as immediates.
   * @return  boolean true, if the object is immediate encodable, false otherwise.
   */
  public final boolean isImmRefEncodable(Object object, boolean useImmediateStrings)
  {
    if (object instanceof String)
    {
      // All three conditions must hold. The session flag is tested first, so the string itself is
      // examined only when the session and the caller both allow immediate strings.
      return (sessionUsesImmediateStrings &&
          useImmediateStrings
          && isImmRefEncodable((String) object)
      );
    }
    // Non-string objects qualify only as primitive wrappers whose type code this format can hold;
    // any other object is stored as an ordinary reference.
    JavaPrimInfo primInfo = Utilities.findPrimitiveWrapperInfo(object);
    return ((primInfo != null) && isImmRefEncodable(primInfo.typeCode));
  }

  /* checks primitive singles for encodability
   * @param	typeCode for example TypeCodeConstants.ABYTE
   */
  protected abstract boolean isImmRefEncodable(int typeCode);

  /* checks string for encodability
   */
  protected abstract boolean isImmRefEncodable(String value);

  public abstract void encodeImmByteRef(byte[] buffer, int startIndex, byte value);

  public abstract void encodeImmCharRef(byte[] buffer, int startIndex, char value);

  public abstract void encodeImmShortRef(byte[] buffer, int startIndex, short value);

  public abstract void encodeImmIntegerRef(byte[] buffer, int startIndex, int value);

  public abstract void encodeImmLongRef(byte[] buffer, int startIndex, long value);

  public abstract void encodeImmFloatRef(byte[] buffer, int startIndex, float value);

  public abstract void encodeImmDoubleRef(byte[] buffer, int startIndex, double value);

  public abstract void encodeImmBooleanRef(byte[] buffer, int startIndex, boolean value);

  /**
   * Encode an immediate string reference value.
   * @param   buffer the packed byte array of the container object or array
   * @param   startIndex the index to the reference value on buffer
   * @param   value whose reference is to end up in the container object or array.
   */
  public abstract void encodeImmStringRef(byte[] buffer, int startIndex, String value);

  public abstract void encodeObjRef(byte[] buffer, int startIndex, ObjectReference objRef);

  public abstract void encodeNull(byte[] buffer, int startIndex);

  /**
   * Decode a byte value from the byte buffer.
   */
  public static byte decodeByte(byte[] buffer, int startIndex)
  {
    return buffer[startIndex];
  }

  /**
   * Decode a char value from the byte buffer.
   */
  public static char decodeChar(byte[] buffer, int startIndex)
  {
    // The cast reinterprets the signed short as unsigned, so bytes FF FE give char 0xFFFE rather
    // than -2.
    return (char) decodeShort(buffer, startIndex);
  }

  /**
   * Decode a big-endian short value from the byte buffer.
   */
  public static short decodeShort(byte[] buffer, int startIndex)
  {
    // The high byte is left unmasked so its sign carries into the result, while the low byte is
    // masked with 0xff to stop sign extension. For example, bytes FF FE decode to -2.
    return (short) ((buffer[startIndex] << 8) | (buffer[startIndex + 1] & 0xff));
  }

  /**
   * Decode a big-endian int value from the byte buffer.
   */
  public static int decodeInt(byte[] buffer, int startIndex)
  {
    // Only the first byte keeps its sign. Each lower byte is masked so a negative byte cannot set
    // the bits above it.
    return (buffer[startIndex] << 24) | ((buffer[startIndex + 1] & 0xff) << 16)
        | ((buffer[startIndex + 2] & 0xff) << 8)
        | (buffer[startIndex + 3] & 0xff);
  }

  /**
   * Decode a signed 3 byte big-endian value from the byte buffer.
   */
  public static int decode3ByteInt(byte[] buffer, int startIndex)
  {
    // The top byte is not masked, so bit 23 is sign-extended. Bytes FF FF FE give -2, and bytes 7F
    // FF FF give 8388607.
    return (buffer[startIndex] << 16)
        | ((buffer[startIndex + 1] & 0xff) << 8)
        | (buffer[startIndex + 2] & 0xff);
  }

  /**
   * Decode a long value from the byte buffer.
   **/

  public static long decodeLong(byte[] buffer, int startIndex)
  {
    // The low word is masked to 32 bits. Otherwise a negative low half, such as -1, would fill the
    // whole high word with ones.
    return (((long) decodeInt(buffer, startIndex)) << 32)
        | (0xffffffffL & decodeInt(buffer, startIndex + 4));
  }

  /**
   * Decode a float value from the byte buffer.
   */
  public static float decodeFloat(byte[] buffer, int startIndex)
  {
    return Float.intBitsToFloat(decodeInt(buffer, startIndex));
  }

  /**
   * Decode a double value from the byte buffer.
   */
  public static double decodeDouble(byte[] buffer, int startIndex)
  {
    return Double.longBitsToDouble(decodeLong(buffer, startIndex));
  }

  /**
   * Decode a boolean value from the byte buffer.
   */
  public static boolean decodeBoolean(byte[] buffer, int startIndex)
  {
    // Any nonzero byte reads as true, while encodeBoolean only ever writes 1 or 0.
    return buffer[startIndex] != 0;
  }

  public static void encodeByte(byte[] buffer, int startIndex, byte value)
  {
    buffer[startIndex] = value;
  }

  public static void encodeChar(byte[] buffer, int startIndex, char value)
  {
    encodeShort(buffer, startIndex, (short) value);
  }

  public static void encodeShort(byte[] buffer, int startIndex, short value)
  {
    // Note the "unsignedness" of the "value" parameter must be determined solely by the caller.
    buffer[startIndex++] = (byte) (value >>> 8);
    buffer[startIndex] = (byte) value;
  }

  /**
   * Encode a signed int in big-endian order.
   */
  public static void encodeInt(byte[] buffer, int startIndex, int v)
  {
    buffer[startIndex++] = (byte) (v >>> 24);
    buffer[startIndex++] = (byte) (v >>> 16);
    buffer[startIndex++] = (byte) (v >>> 8);
    buffer[startIndex] = (byte) v;
  }

  /**
   * Writes an int value of zero.
   */
  protected static void encodeIntZero(byte[] buffer, int startIndex)
  {
    buffer[startIndex + 3] = (byte) 0;
    buffer[startIndex + 2] = (byte) 0;
    buffer[startIndex + 1] = (byte) 0;
    buffer[startIndex] = (byte) 0;
  }

  /**
   * Writes an int value of minus one.
   */
  protected static void encodeIntMinusOne(byte[] buffer, int startIndex)
  {
    // Four 0xFF bytes, which decodeInt reads back as -1.
    buffer[startIndex + 3] = (byte) -1;
    buffer[startIndex + 2] = (byte) -1;
    buffer[startIndex + 1] = (byte) -1;
    buffer[startIndex] = (byte) -1;
  }

  /**
   * Encode a signed 3 byte value in big-endian order.
   */
  public static void encode3ByteInt(byte[] buffer, int startIndex, int v)
  {
    // Only the low 24 bits are written. Values outside -8388608..8388607 lose their high bits and
    // will not round-trip through decode3ByteInt.
    buffer[startIndex++] = (byte) (v >>> 16);
    buffer[startIndex++] = (byte) (v >>> 8);
    buffer[startIndex] = (byte) v;
  }

  public static void encodeLong(byte[] buffer, int startIndex, long value)
  {
    // The high word is written first to keep the big-endian order. 0x0102030405060708 is stored as
    // bytes 01 02 03 04 05 06 07 08.
    encodeInt(buffer, startIndex, (int) (value >>> 32));
    encodeInt(buffer, startIndex + 4, (int) value);
  }

  public static void encodeFloat(byte[] buffer, int startIndex, float value)
  {
    // Float.floatToIntBits folds every NaN into one canonical pattern, so NaN payload bits are not
    // preserved. The same holds for doubleToLongBits in encodeDouble.
    encodeInt(buffer, startIndex, Float.floatToIntBits(value));
  }

  public static void encodeDouble(byte[] buffer, int startIndex, double value)
  {
    encodeLong(buffer, startIndex, Double.doubleToLongBits(value));
  }

  public static void encodeBoolean(byte[] buffer, int startIndex, boolean value)
  {
    buffer[startIndex] = value ? (byte) 1 : (byte) 0;
  }

  /****************************** Object reference field array methods ****************************************************/
  /**
   * Decode array elements from the object's rep into an array.
   *
   * @param	genObj	The GenericObject from which field values are to be extracted.
   * @param	startIndex the byte buffer index of the first array element
   * @param 	decompressed The array into which elements of the result are to be placed.
   */
  void decodeArrayContents(GenericObject genObj, int startIndex, Object decompressed)
  {
    // The decoder is chosen by the component type of the target array.
    Class elementType = decompressed.getClass().getComponentType();
    // Dispatch compares the exact component type. Any component type other than the eight
    // primitives and Reference is decoded through the object reference path.
    if (elementType == byte.class)
    {
      decodeByteArray(genObj, startIndex, (byte[]) decompressed);
    } else if (elementType == char.class)
    {
      decodeCharArray(genObj, startIndex, (char[]) decompressed);
    } else if (elementType == short.class)
    {
      decodeShortArray(genObj, startIndex, (short[]) decompressed);
    } else if (elementType == int.class)
    {
      decodeIntArray(genObj, startIndex, (int[]) decompressed);
    } else if (elementType == long.class)
    {
      decodeLongArray(genObj, startIndex, (long[]) decompressed);
    } else if (elementType == float.class)
    {
      decodeFloatArray(genObj, startIndex, (float[]) decompressed);
    } else if (elementType == double.class)
    {
      decodeDoubleArray(genObj, startIndex, (double[]) decompressed);
    } else if (elementType == boolean.class)
    {
      decodeBooleanArray(genObj, startIndex, (boolean[]) decompressed);
    } else if (elementType == Reference.class)
    {
      decodeReferenceArray(genObj, startIndex, (Reference[]) decompressed);
    } else
    {
      // Each element is decoded as a referenceSize-wide slot through the current ObjectManager.
      decodeObjectReferenceArray(genObj, startIndex, (Object[]) decompressed);
    }
  }

  void decodeReferenceArrayContents(GenericObject genObj, int startIndex, Reference[] array, ReferenceType refType)
  {
    decodeReferenceArray(genObj, startIndex, array, refType);
  }

  void decodeArrayContents(GenericObject genObj, Object array)
  {
    decodeArrayContents(genObj, 0, array);
  }

  void decodeReferenceArrayContents(GenericObject genObj, Reference[] array, ReferenceType refType)
  {
    decodeReferenceArrayContents(genObj, 0, array, refType);
  }

  private static void decodeByteArray(GenericObject object, int startIndex, byte[] value)
  {
    if (value.length == 0) return;
    // An empty array returns before rep is read, so startIndex need not be a valid index then.
    // Element 0 is filled last, as in the other decoders.
    System.arraycopy(object.rep, startIndex + 1, value, 1, value.length - 1);
    value[0] = object.rep[startIndex];
  }

  private static void decodeCharArray(GenericObject object, int startIndex, char[] value)
  {
    int max = value.length;
    if (max == 0) return;
    byte[] rep = object.rep;
    // Special case first element.
    int elem0 = startIndex;
    startIndex += charSize;
    // Element i is read at start + 2*i. For example, with start 10, element 3 is at byte 16.
    for (int i = 1; i < max; ++i, startIndex += charSize)
    {
      value[i] = decodeChar(rep, startIndex);
    }
    // Special case first element.
    value[0] = decodeChar(rep, elem0);
  }

  private static void decodeShortArray(GenericObject object, int startIndex, short[] value)
  {
    int max = value.length;
    if (max == 0) return;
    byte[] rep = object.rep;
    // Special case first element.
    int elem0 = startIndex;
    startIndex += shortSize;
    for (int i = 1; i < max; ++i, startIndex += shortSize)
    {
      value[i] = decodeShort(rep, startIndex);
    }
    // Special case first element.
    value[0] = decodeShort(rep, elem0);
  }

  private static void decodeIntArray(GenericObject object, int startIndex, int[] value)
  {
    int max = value.length;
    if (max == 0) return;
    byte[] rep = object.rep;
    // Special case first element.
    int elem0 = startIndex;
    startIndex += intSize;
    for (int i = 1; i < max; i++, startIndex += intSize)
    {
      value[i] = decodeInt(rep, startIndex);
    }
    // Special case first element.
    value[0] = decodeInt(rep, elem0);
  }

  private static void decodeReferenceArray(GenericObject object, int startIndex, Reference[] value)
  {
    int max = value.length;
    if (max == 0) return;
    byte[] rep = object.rep;
    // Special case first element.
    int elem0 = startIndex;
    // The reference type is derived from the array's component type.
    ReferenceType refType = ReferenceType.getReferenceType(value.getClass().getComponentType());
    // The stride is the size of the reference type that matches the array's component type. All
    // elements must share that encoding.
    startIndex += refType.size();

    for (int i = 1; i < max; i++, startIndex += refType.size())
    {
      value[i] = refType.decode(rep, startIndex);
    }
    // Special case first element.
    value[0] = refType.decode(rep, elem0);
  }

  private static void decodeReferenceArray(GenericObject object, int startIndex, Reference[] value, ReferenceType refType)
  {
    int max = value.length;
    if (max == 0) return;
    byte[] rep = object.rep;
    // Special case first element.
    int elem0 = startIndex;
    startIndex += refType.size();

    for (int i = 1; i < max; i++, startIndex += refType.size())
    {
      value[i] = refType.decode(rep, startIndex);
    }
    // Special case first element.
    value[0] = refType.decode(rep, elem0);
  }

  private static void decodeLongArray(GenericObject object, int startIndex, long[] value)
  {
    int max = value.length;
    if (max == 0) return;
    byte[] rep = object.rep;
    // Special case first element.
    int elem0 = startIndex;
    startIndex += longSize;
    for (int i = 1; i < max; i++, startIndex += longSize)
    {
      value[i] = decodeLong(rep, startIndex);
    }
    // Special case first element.
    value[0] = decodeLong(rep, elem0);
  }

  private static void decodeFloatArray(GenericObject object, int startIndex, float[] value)
  {
    int max = value.length;
    if (max == 0) return;
    byte[] rep = object.rep;
    // Special case first element.
    int elem0 = startIndex;
    startIndex += floatSize;
    for (int i = 1; i < max; i++, startIndex += floatSize)
    {
      value[i] = decodeFloat(rep, startIndex);
    }
    // Special case first element.
    value[0] = decodeFloat(rep, elem0);
  }

  private static void decodeDoubleArray(GenericObject object, int startIndex, double[] value)
  {
    int max = value.length;
    if (max == 0) return;
    byte[] rep = object.rep;
    // Special case first element.
    int elem0 = startIndex;
    startIndex += doubleSize;
    for (int i = 1; i < max; i++, startIndex += doubleSize)
    {
      value[i] = decodeDouble(rep, startIndex);
    }
    // Special case first element.
    value[0] = decodeDouble(rep, elem0);
  }

  private static void decodeBooleanArray(GenericObject object, int startIndex, boolean[] value)
  {
    int max = value.length;
    if (max == 0) return;
    byte[] rep = object.rep;
    // Special case first element.
    int elem0 = startIndex;
    ++startIndex;
    for (int i = 1; i < max; ++i, ++startIndex)
    {
      value[i] = decodeBoolean(rep, startIndex);
    }
    // Special case first element.
    value[0] = decodeBoolean(rep, elem0);
  }

  private void decodeObjectReferenceArray(GenericObject object, int startIndex, Object[] value)
  {
    // The current ObjectManager is obtained before the empty check, so it is required even for an
    // empty array.
    ObjectManager om = ObjectManager.assureCurrent();
    int max = value.length;
    if (max == 0) return;
    byte[] rep = object.rep;
    // Special case first element.
    int elem0 = startIndex;

    startIndex += referenceSize;
    // Each slot is referenceSize bytes wide, which is the per-format width set in the field.
    for (int i = 1; i < max; i++, startIndex += referenceSize)
    {
      value[i] = om.getJavaReference(rep, startIndex);
    }
    // Special case first element.
    value[0] = om.getJavaReference(rep, elem0);
  }

  // Hex dump of a byte array for debugging.
  static String printBytes(byte[] rep)
  {
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < rep.length; i++)
    {
      // Bytes are not zero-padded: 0x05 prints as "5". Every byte is followed by a space.
      buff.append(Integer.toHexString(rep[i] & 0xff));
      buff.append(" ");
    }
    return buff.toString();
  }

  /*************** Reference encoding methods ********************************************************************/

  void encodeArrayContents(GenericObject genObj, int startIndex, Object decompressed)
  {
    // The encoder is chosen by the component type of the source array.
    Class elementType = decompressed.getClass().getComponentType();
    // This must mirror the dispatch in decodeArrayContents, so that a stored array decodes into
    // the same element layout it was written with.
    if (elementType == byte.class)
    {
      encodeByteArray(genObj, startIndex, (byte[]) decompressed);
    } else if (elementType == char.class)
    {
      encodeCharArray(genObj, startIndex, (char[]) decompressed);
    } else if (elementType == short.class)
    {
      encodeShortArray(genObj, startIndex, (short[]) decompressed);
    } else if (elementType == int.class)
    {
      encodeIntArray(genObj, startIndex, (int[]) decompressed);
    } else if (elementType == long.class)
    {
      encodeLongArray(genObj, startIndex, (long[]) decompressed);
    } else if (elementType == float.class)
    {
      encodeFloatArray(genObj, startIndex, (float[]) decompressed);
    } else if (elementType == double.class)
    {
      encodeDoubleArray(genObj, startIndex, (double[]) decompressed);
    } else if (elementType == boolean.class)
    {
      encodeBooleanArray(genObj, startIndex, (boolean[]) decompressed);
    } else if (elementType == Reference.class)
    {
      encodeReferenceArray(genObj, startIndex, (Reference[]) decompressed);
    } else
    {
      encodeObjectReferenceArray(genObj, startIndex, (Object[]) decompressed);
    }
  }

  void encodeArrayContents(GenericObject genObj, Object decompressed)
  {
    encodeArrayContents(genObj, 0, decompressed);
  }

  void encodeReferenceArrayContents(GenericObject genObj, int startIndex, Reference[] arrayElements, ReferenceType refType)
  {
    encodeReferenceArray(genObj, startIndex, arrayElements, refType);

  }

  void encodeReferenceArrayContents(GenericObject genObj, Reference[] arrayElements, ReferenceType refType)
  {
    encodeReferenceArrayContents(genObj, 0, arrayElements, refType);
  }

  private static void encodeByteArray(GenericObject object, int startIndex, byte[] value)
  {
    // The bytes are copied unchanged. An empty array writes nothing.
    System.arraycopy(value, 0, object.rep, startIndex, value.length);
  }

  private static void encodeCharArray(GenericObject object, int startIndex, char[] value)
  {
    int max = value.length;
    byte[] rep = object.rep;
    for (int i = 0; i < max; ++i, startIndex += charSize)
    {
      encodeChar(rep, startIndex, value[i]);
    }
  }

  private static void encodeShortArray(GenericObject object, int startIndex, short[] value)
  {
    int max = value.length;
    byte[] rep = object.rep;
    // Note the "unsignedness" of the "value" parameter must be determined solely by the caller.
    for (int i = 0; i < max; i++, startIndex += shortSize)
    {
      encodeShort(rep, startIndex, value[i]);
    }
  }

  private static void encodeIntArray(GenericObject object, int startIndex, int[] value)
  {
    int max = value.length;
    byte[] rep = object.rep;
    for (int i = 0; i < max; i++, startIndex += intSize)
    {
      encodeInt(rep, startIndex, value[i]);
    }
  }

  private static void encodeReferenceArray(GenericObject object, int startIndex, Reference[] value)
  {
    int max = value.length;
    // Returning early keeps value[0] from being touched on an empty array.
    if (max == 0) return;
    // The reference type is taken from the first element.
    ReferenceType refType = value[0].REFTYPE();
    byte[] rep = object.rep;
    for (int i = 0; i < max; i++, startIndex += refType.size())
    {
      refType.encode(rep, startIndex, value[i]);
    }
  }

  private static void encodeReferenceArray(GenericObject object, int startIndex, Reference[] value, ReferenceType refType)
  {
    int max = value.length;
    byte[] rep = object.rep;
    // Zero elements means the loop writes nothing, so no empty check is needed here.
    for (int i = 0; i < max; i++, startIndex += refType.size())
    {
      refType.encode(rep, startIndex, value[i]);
    }
  }

  private static void encodeLongArray(GenericObject object, int startIndex, long[] value)
  {
    int max = value.length;
    byte[] rep = object.rep;
    for (int i = 0; i < max; i++, startIndex += longSize)
    {
      encodeLong(rep, startIndex, value[i]);
    }
  }

  private static void encodeFloatArray(GenericObject object, int startIndex, float[] value)
  {
    int max = value.length;
    byte[] rep = object.rep;
    for (int i = 0; i < max; i++, startIndex += floatSize)
    {
      encodeFloat(rep, startIndex, value[i]);
    }
  }

  private static void encodeDoubleArray(GenericObject object, int startIndex, double[] value)
  {
    int max = value.length;
    byte[] rep = object.rep;
    for (int i = 0; i < max; i++, startIndex += doubleSize)
    {
      encodeDouble(rep, startIndex, value[i]);
    }
  }

  private static void encodeBooleanArray(GenericObject object, int startIndex, boolean[] value)
  {
    int max = value.length;
    byte[] rep = object.rep;
    for (int i = 0; i < max; i++, ++startIndex)
    {
      encodeBoolean(rep, startIndex, value[i]);
    }
  }

  private void encodeObjectReferenceArray(GenericObject object, int startIndex, Object[] value)
  {
    ObjectManager om = ObjectManager.assureCurrent();
    // The container's cluster is looked up once and passed for every element. All references are
    // placed relative to the same cluster.
    Cluster cluster = ObjRefUtils.getCluster(object.objRef);
    int max = value.length;
    byte[] rep = object.rep;

    for (int i = 0; i < max; i++, startIndex += referenceSize)
    {
      om.putJavaReference(rep, startIndex, value[i], cluster, true);
    }
  }

  public boolean isRawLocation(byte[] buffer, int startIndex)
  {
    return decodeObjRefTypeCode(buffer, startIndex) == 16;
  }

  public static int UTF8Length(char[] c, int strlen)
  { /* returns the length of a UTF8 encoded string given a char array*/
    int len = 0;
    int ch;
    for (int i = 0; i < strlen; ++i)
    {
      ch = c[i];
      // This must agree byte for byte with encodeString, because its result sizes the buffer that
      // encodeString fills. Char 0 counts as 2 bytes, not 1, and a surrogate counts as 3 bytes on
      // its own.
      if (ch < 1 || ch > 127) /* defer to common case */
      {
        len += (ch > 0x07FF ? 3 : 2);
      } else
      {
        ++len;
      }
    }
    return len;
  }

  public static int encodeString(byte[] buf,
                                 int bufPos,
                                 char[] value,
                                 int strlen)
  {
    int ch;
    for (int i = 0; i < strlen; ++i)
    {
      ch = value[i];
      // Char 0 falls through to the two-byte form C0 80, so no zero byte ever appears in the
      // output. There is no four-byte form: each surrogate of a pair is written as its own
      // three-byte sequence.
      if (ch >= 0x0001 && ch <= 0x007F)
      {
        // Single byte for 0x01..0x7F.
        buf[bufPos++] = (byte) ch;
      } else if (ch > 0x07FF)
      {
        // Three-byte form for 0x0800..0xFFFF. For example, 0x20AC becomes E2 82 AC.
        buf[bufPos++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
        buf[bufPos++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
        buf[bufPos++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
      } else
      {
        // Two-byte form for 0x0080..0x07FF and for char 0. For example, 0xE9 becomes C3 A9.
        buf[bufPos++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
        buf[bufPos++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
      }
    }
    // Returns the index just past the last byte written, so the caller can continue from there.
    return bufPos;
  }

  /**
   * charBuffer must hold at least utflen chars, because every char takes one or more bytes. Only
   * the first strlen chars become the String, so the buffer can be reused.
   */
  public static String decodeString(byte[] rep,
                                    int utfBASE,
                                    int utflen,
                                    char[] charBuffer)
  {
    int c1, c2, c3;

    int strlen = 0; /* number of characters in output */
    int position = utfBASE;
    int max = utfBASE + utflen;
    while (position < max)
    {
      // The byte is sign-extended into c1. Tests below therefore mask with 0x80 or 0xff before
      // using it.
      c1 = (rep[position++]);
      if ((c1 & 0x80) == 0)
      {
        charBuffer[strlen++] = (char)
            (c1 & 0x7f);
      } else
      {
        // The lead byte's high nibble selects the form: 12 or 13 starts a two-byte sequence, 14 a
        // three-byte sequence, 8..11 is a stray continuation byte, and 15 would start a form of
        // four or more bytes.
        switch ((c1 & 0xff) >>> 4)
        {
          case 12:
          case 13: /* 110x xxxx   10xx xxxx*/
            if (position >= max)
              throw new FatalInternalException("Invalid UTF8 encoding.  Encountered a truncated utf8 string.");
            c2 = rep[position++];
            if ((c2 & 0xC0) != 0x80)
              throw new FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
            // Overlong two-byte forms are not rejected. This is what lets C0 80 from encodeString
            // decode back to char 0.
            charBuffer[strlen++] = (char)
                (((c1 & 0x1F) << 6) |
                    (c2 & 0x3F));
            break;
          case 14: /* 1110 xxxx  10xx xxxx  10xx xxxx | 0xe0 - 0xef */
            // Two more bytes are needed, so position + 1 must still be below max.
            if (position >= (max - 1))
              throw new FatalInternalException("Invalid UTF8 encoding");
            c2 = rep[position++];
            c3 = rep[position++];
            if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
              throw new FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
            charBuffer[strlen++] =
                (char) (((c1 & 0x0F) << 12) |
                    ((c2 & 0x3F) << 6) |
                    ((c3 & 0x3F) << 0));
            break;
          case 8:
          case 9:
          case 10:
          case 11:
            throw new FatalInternalException("Invalid UTF8 encoding.  Out of sequence trailer byte encountered.");
          default:
            throw new FatalInternalException("Invalid UTF8 encoding. A byte encoding exceeding three bytes was detected.");
        }
      }
    }
    return new String(charBuffer, 0, strlen);
  }

  /**
   * Decodes exactly one char, consuming one to three bytes from the iterator. The same rules apply
   * as in decodeString.
   */
  public static char decodeUTF8Bytes(ByteIterator bytes)
  {
    int c1, c2, c3;

    c1 = bytes.next();
    if ((c1 & 0x80) == 0)
    {
      return (char) (c1 & 0x7f);
    }
    switch ((c1 & 0xff) >>> 4)
    {
      case 12:
      case 13: /* 110x xxxx   10xx xxxx  */
      {
        try
        {
          c2 = bytes.next();
          if ((c2 & 0xC0) != 0x80)
            throw new FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
          return (char)
              (((c1 & 0x1F) << 6) |
                  (c2 & 0x3F));
        } catch (NoSuchElementException e)
        {
          // Running out of bytes mid-sequence surfaces from the iterator as
          // NoSuchElementException. It is rethrown here as a fatal encoding error.
          throw new FatalInternalException("Invalid UTF8 encoding.  Encountered a truncated utf8 string.");
        }
      }
      case 14: /* 1110 xxxx  10xx xxxx  10xx xxxx | 0xe0 - 0xef */
      {
        try
        {
          c2 = bytes.next();
          c3 = bytes.next();
          if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
            throw new FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
          return (char) (((c1 & 0x0F) << 12) |
              ((c2 & 0x3F) << 6) |
              ((c3 & 0x3F) << 0));
        } catch (NoSuchElementException e)
        {
          throw new FatalInternalException("Invalid UTF8 encoding");
        }
      }
      case 8:
      case 9:
      case 10:
      case 11:
        throw new FatalInternalException("Invalid UTF8 encoding.  Out of sequence trailer byte encountered.");
      default:
        throw new FatalInternalException("Invalid UTF8 encoding. A byte encoding exceeding three bytes was detected.");
    }
  }

  /**
   * This routine is used to return the size of an element of an array type given the type code for
   * that array type.  It is not to be used to compute the linear storage requirements of a multi-dimensional
   * array unless that array is an array of references.
   * @param AFTypeCode
   *            is a type code.
   * @return int is the size (in bytes) required for storing an element of the given type code.
   */
  public int arrayElementSize(int AFTypeCode)
  {
    int elementTypeCode = Utilities.arrayElementTypeCode(AFTypeCode);
    // Only one-dimensional arrays of primitives store elements inline at their primitive size. Any
    // array of arrays or of objects stores a referenceSize slot per element. So int[] uses the int
    // size, but int[][] uses referenceSize.
    return (Utilities.isPrimitiveTypeCode(elementTypeCode)) &&
        (Utilities.arrayDimensions(AFTypeCode) == 1) ?
        Utilities.primitiveLinearRepSize(elementTypeCode) :
        referenceSize;
  }

}
