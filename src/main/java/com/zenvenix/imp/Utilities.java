/*
 * Static helpers that convert Java values to and from a linear byte representation, grouped around
 * integer type codes. Classifier and size methods sort type codes into primitive, wrapper, builtin
 * (Locale, BigInteger, BigDecimal), reference and array ranges. The encode/decode pairs move
 * wrapper and builtin values between Java objects and either a GenericObject's rep buffer or an
 * immediate reference written through ObjectAccess; each pair must use the same field numbers and
 * offsets. Other helpers cover array reflection, packed array type codes, element-0 transfers,
 * property lookup with defaults, class-name and signature conversion, and class loading through a
 * lazily created ByteArrayClassLoader, the only mutable shared state.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Persistent;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.Properties;

/**
 * The Utilities class is an assortment of static data and internal utilities
 * used by various parts of the system.
 */


public final class Utilities implements TypeCodeConstants
{
	/**
	 * Class objects kept in public static fields so callers can compare types by identity without
	 * repeating the literals; nothing in this class reassigns them.
	 */
	public static Class javaLangObjectType = Object.class;
	public static Class javaLangStringType = String.class;
	public static Class COModiPersistentType = Persistent.class;

	/**
	 * Return true if the given Object is a Java array.
	 */

	public static boolean isArray( Object	object )
	{
		// The argument must be non-null, because getClass on null throws NullPointerException.
		return object.getClass().isArray();
	}

	/**
	 * For a given indexed Java primitive TypeCode, return the
	 *  corresponding indexed Java primitive wrapper type.
	 */
	static Class getWrapperClassDescriptor(int AFTypeCode)
	{
		// The lookup result can be null, or it can carry a null wrapperClass; either case ends in
		// FatalInternalException, so a non-null return is always a usable wrapper class.
		JavaPrimInfo indexWThisAFTypeCode	= JavaPrimInfo.findByWrapperTypeCode(AFTypeCode);
		Class result = null;

		if (indexWThisAFTypeCode != null) {
			result = indexWThisAFTypeCode.wrapperClass;
		}
		if (result == null) {
			throw new FatalInternalException("Unsupported wrapper type:"+Integer.toString(AFTypeCode));
		}

		return result;
	}

	static String getPredefinedAFTName(int AFTypeCode)
	{
		String name = null;

		// Codes below FTC_Object index the primitive name table directly, codes from FTC_Object up
		// to FTC_First_User_Type index the known-object table shifted down by FTC_Object, and user
		// type codes fall through and return null.
		if ( AFTypeCode < FTC_Object )
			name = primitiveTypeNames[AFTypeCode];
		else if ( AFTypeCode < FTC_First_User_Type )
			name = knownObjectNames[AFTypeCode - FTC_Object];
		return name;
	}

	public static boolean isPrimitiveTypeCode(int typeCode)
	{
		// Range check only: codes 1 through 15 inclusive count as primitive, and 0 does not.
		return typeCode > 0 && typeCode <= 15;
	}

	static boolean isWrapperTypeCode(int typeCode)
	{
		// Wrapper codes occupy the fixed band 102 through 116 inclusive.
		return typeCode >= 102 &&
			typeCode <= 116;
	}

	public static boolean isPrimitiveOrWrapperTypeCode(int typeCode)
	{
		return isPrimitiveTypeCode(typeCode) || isWrapperTypeCode(typeCode);
	}

	public static boolean isBuiltinTypeCode(int typeCode)
	{
		// Both ends of the builtin band are inclusive.
		return FTC_Builtin_Begin <= typeCode && typeCode <= FTC_Builtin_End;
	}

	public static boolean isBuiltinTypeName(String typeName)
	{
		// Exact, case-sensitive match on the three builtin class names; typeName must be non-null.
		return
			typeName.equals("java.util.Locale") ||
			typeName.equals("java.math.BigInteger") ||
			typeName.equals("java.math.BigDecimal");
	}

	public static boolean isReferenceTypeCode(int typeCode)
	{
		// FTC_Lazy_Object itself is excluded by the strict comparison; only codes above it, up to
		// FTC_Lazy_Object_Max, count as references.
		return
			typeCode > FTC_Lazy_Object &&
			typeCode <= FTC_Lazy_Object_Max;
	}

	public static int referenceLinearRepSize(int typeCode)
	{
		// The code's offset above FTC_Lazy_Object is the value handed to
		// ReferenceType.getReferenceType, so this expects a code that isReferenceTypeCode accepts.
		int enumVal = typeCode - FTC_Lazy_Object;
		return ReferenceType.getReferenceType(enumVal).size();
	}


	// Size in bytes of the linear representation of a primitive
	// or wrapper type code.
	static int primitiveLinearRepSize(int typeCode)
	{
		// A primitive code and its wrapper code share one case, so both give the same byte count;
		// signed and unsigned variants also share widths, for example os4u and os4s both give 4.
		int result = -1;
		switch (typeCode) {
		case FTC_os1u:
		case FTC_Wrapper_os1u:
			result = 1;
			break;
		case FTC_os1s:
		case FTC_Wrapper_os1s:
			result = 1;
			break;
		case FTC_os2u:
		case FTC_Wrapper_os2u:
			result = 2;
			break;
		case FTC_os2s:
		case FTC_Wrapper_os2s:
			result = 2;
			break;
		case FTC_os4u:
		case FTC_Wrapper_os4u:
			result = 4;
			break;
		case FTC_os4s:
		case FTC_Wrapper_os4s:
			result = 4;
			break;
		case FTC_os8u:
		case FTC_Wrapper_os8u:
			result = 8;
			break;
		case FTC_os8s:
		case FTC_Wrapper_os8s:
			result = 8;
			break;
		case FTC_os16u:
		case FTC_Wrapper_os16u:
			result = 16;
			break;
		case FTC_os16s:
		case FTC_Wrapper_os16s:
			result = 16;
			break;
		case FTC_osbool:
		case FTC_Wrapper_osbool:
			result = 1;
			break;
		case FTC_osunicode:
		case FTC_Wrapper_osunicode:
			result = 2;
			break;
		case FTC_IEEEsp:
		case FTC_Wrapper_IEEEsp:
			result = 4;
			break;
		case FTC_IEEEdp:
		case FTC_Wrapper_IEEEdp:
			result = 8;
			break;
		// osutf8 reports one byte, the size of a single UTF-8 unit rather than of a whole string.
		case FTC_osutf8:
		case FTC_Wrapper_osutf8:
			result = 1;
			break;
		// An unknown code throws here, so the -1 start value is never returned.
		default:
			String errorMsg = "Unrecognized AFT typecode:" +
				Integer.toString(typeCode);
			throw new FatalInternalException(errorMsg);
				
		}
		return result;

	}

	static int builtinLinearRepSize(int AFTypeCode, int sizeofSFTref)
	{
		int result = -1;
		switch (AFTypeCode) {
		case FTC_Builtin_Locale:
			// Locale holds three string references back to back; with sizeofSFTref = 8 this gives
			// 24 bytes.
			result = 3 * sizeofSFTref;
			break; // 3 string refs
		case FTC_Builtin_BigInteger:
			result = sizeofSFTref;
			break;
		case FTC_Builtin_BigDecimal:
			// BigDecimal holds one reference to its unscaled value followed by a 4-byte int scale;
			// with sizeofSFTref = 8 this gives 12.
			result = sizeofSFTref + 4;
			break;
		default:
			throw new FatalInternalException ("Unrecognized AFT typecode: "+AFTypeCode);
		}
		return result;
	}

	/**
	 *  Return an int array consisting of the needed information for
	 *  a byte code mapping table for a builtin.
	 *  The array looks like: {linearRepSize, field offsets...}
	 */


	public static int [] getBuiltinMappingTable(int AFTypeCode, int sizeofSFTref)
	{
		// Element 0 holds the same size builtinLinearRepSize computes, and the rest are field
		// offsets in field order; keep the two methods in step.
		int [] rTable = null;
		switch (AFTypeCode) {
	
		case FTC_Builtin_Locale:
			// With sizeofSFTref = 8 the Locale table is {24, 0, 8, 16}: the language, country and
			// variant references sit one after another.
			rTable = new int [] {(sizeofSFTref * 3), 0, sizeofSFTref, (2 * sizeofSFTref)};
			break; // 3 string refs
		case FTC_Builtin_BigInteger:
			rTable = new int [] {sizeofSFTref, 0};
			break;
		case FTC_Builtin_BigDecimal:
			// With sizeofSFTref = 8 the BigDecimal table is {12, 0, 8}: the unscaled-value
			// reference at 0 and the scale int just past it.
			rTable = new int [] {(sizeofSFTref + 4), 0, sizeofSFTref};
			break;
		default:
			throw new FatalInternalException ("Unrecognized AFT typecode: "+AFTypeCode);
		}
		return rTable;
	}

	/**
	 *   Encode a Wrapper Object into the given GenericObject.  
	 */

	public static void encodeWrapperObject(
		GenericObject objectSlot,
		Object object)
	{
		// The ObjectAccess is taken from the slot's object manager, so encoding follows that
		// manager's byte layout.
		ObjectAccess objectAccess = objectSlot.objectManager.objectAccess;

		byte[] rep = objectSlot.rep;
			
		// The case is chosen from the slot's stored type code, not from the object's class, so the
		// object must be the wrapper that matches the code or the cast throws ClassCastException.
		switch (objectSlot.objRef.getAFTypeCode()) {
	
			// Eight wrapper codes are handled, and each writes at offset 0 of rep; any other code,
			// unsigned ones included, reaches the default and throws.
			case FTC_Wrapper_os1s:
				objectAccess.encodeByte(rep, 0, ((Byte)object).byteValue());
				break;
			case FTC_Wrapper_os2s:
				objectAccess.encodeShort(rep, 0, ((Short)object).shortValue());
				break;
			case FTC_Wrapper_osunicode:
				// A char is stored through the 2-byte short encoder by a bit cast, so
				// decodeWrapperObject must read the same two bytes back as a char.
				objectAccess.encodeShort(rep, 0, (short) (((Character)object).charValue()));
				break;
			case FTC_Wrapper_os4s:
				objectAccess.encodeInt(rep, 0, ((Integer)object).intValue());
				break;
			case FTC_Wrapper_os8s:
				objectAccess.encodeLong(rep, 0, ((Long)object).longValue());
				break;
			case FTC_Wrapper_IEEEsp:
				objectAccess.encodeFloat(rep, 0, ((Float)object).floatValue());
				break;
			case FTC_Wrapper_IEEEdp:
				objectAccess.encodeDouble(rep, 0, ((Double)object).doubleValue());
				break;
			case FTC_Wrapper_osbool:
				objectAccess.encodeBoolean(rep, 0, ((Boolean)object).booleanValue());
				break;
			default:
				throw new FatalInternalException("encodeWrapperObject() unexpected object "+object.getClass().getName());
			}
	}

	/**
	 *   Encode a Wrapper Object as an immediate reference into the given buffer.  
	 */

	static void encodeWrapperObject(
		ObjectAccess objectAccess,
		byte[] rep,
		int	offset,
		Object object)
	{
		// Dispatch is by exact class identity against the wrapper class stored in JavaPrimInfo
		// entries, so the object must be exactly one of these eight wrapper classes. Each branch
		// writes an immediate reference at offset; decodeWrapperObject(ObjectAccess, byte[], int)
		// reverses it by reading the type code stored in that reference.
		if (object.getClass() == JavaPrimInfo.get(2).wrapperClass) {
			objectAccess.encodeImmCharRef(rep, offset, ((Character)object).charValue());
		} else if (object.getClass() == JavaPrimInfo.get(1).wrapperClass) {
			objectAccess.encodeImmByteRef(rep, offset, ((Byte)object).byteValue());
		} else if (object.getClass() == JavaPrimInfo.get(3).wrapperClass) {
			objectAccess.encodeImmShortRef(rep, offset, ((Short)object).shortValue());
		} else if (object.getClass() == JavaPrimInfo.get(4).wrapperClass) {
			objectAccess.encodeImmIntegerRef(rep, offset, ((Integer)object).intValue());
		} else if (object.getClass() == JavaPrimInfo.get(5).wrapperClass) {
			objectAccess.encodeImmLongRef(rep, offset, ((Long)object).longValue());
		} else if (object.getClass() == JavaPrimInfo.get(8).wrapperClass) {
			objectAccess.encodeImmBooleanRef(rep, offset, ((Boolean)object).booleanValue());
		} else if (object.getClass() == JavaPrimInfo.get(6).wrapperClass) {
			objectAccess.encodeImmFloatRef(rep, offset, ((Float)object).floatValue());
		} else if (object.getClass() == JavaPrimInfo.get(7).wrapperClass) {
			objectAccess.encodeImmDoubleRef(rep, offset, ((Double)object).doubleValue());
		} else {
			throw new FatalInternalException("encodeWrapperObject() unexpected object "+object.getClass().getName());
		}
	}

	static void encodeBuiltinObject(
		GenericObject objectSlot,
		Object object)
	{
		// Field numbers 1 to 3 used here must match those read back in decodeBuiltinObject; the
		// ClassInfo for the builtin's class name is looked up in each case to resolve them.
		switch (objectSlot.objRef.getAFTypeCode()) {

		case FTC_Builtin_Locale:
			{
			Locale obj = (Locale) object;
			
			ClassInfo cinfo = ClassInfo.get("java.util.Locale");
			objectSlot.setStringField(1, obj.getLanguage(), cinfo);
			objectSlot.setStringField(2, obj.getCountry(), cinfo);
			objectSlot.setStringField(3, obj.getVariant(), cinfo);
			break;
			}
		case FTC_Builtin_BigInteger:
			{
			BigInteger obj = (BigInteger) object;
			ClassInfo cinfo = ClassInfo.get("java.math.BigInteger");
			// BigInteger is stored as the byte array from toByteArray, which holds its
			// two's-complement big-endian form; the BigInteger(byte[]) constructor on the decode
			// side rebuilds the same value from it.
			objectSlot.setArrayField(1, obj.toByteArray(), cinfo);
			break;
			}
		case FTC_Builtin_BigDecimal:
			{
			BigDecimal obj = (BigDecimal) object;
			ClassInfo cinfo = ClassInfo.get("java.math.BigDecimal");
			// BigDecimal is split into unscaled value and scale: 12.50 is stored as the BigInteger
			// 1250 in field 1 and the int 2 in field 2.
			objectSlot.setClassField(1, obj.unscaledValue(), cinfo);
			objectSlot.setIntField(2, obj.scale(), cinfo);
			break;
			}
		default:
			throw new FatalInternalException("encodeBuiltinObject() unexpected object "+object.getClass().getName());
			}
	}


	static Object decodeWrapperObject(
		GenericObject objectSlot,
		int AFTypeCode)
	{
		ObjectAccess objectAccess = objectSlot.objectManager.objectAccess;

		byte[] rep = objectSlot.rep;
			
		// Decoding reads offset 0 of the slot's rep and uses the caller's type code instead of the
		// slot's, so the caller must pass the code used at encode time.
		switch (AFTypeCode) {
	
		case FTC_Wrapper_os1s:
			return new Byte(objectAccess.decodeByte(rep,0));
	
		case FTC_Wrapper_os2s:
			return new Short(objectAccess.decodeShort(rep,0));
	
		case FTC_Wrapper_osunicode:
			return new Character(objectAccess.decodeChar(rep,0));
	
		case FTC_Wrapper_os4s:
			return new Integer(objectAccess.decodeInt(rep,0));
	
		case FTC_Wrapper_os8s:
			return new Long(objectAccess.decodeLong(rep,0));
	
		case FTC_Wrapper_IEEEsp:
			return new Float(objectAccess.decodeFloat(rep,0));
	
		case FTC_Wrapper_IEEEdp:
			return new Double(objectAccess.decodeDouble(rep,0));
	
		case FTC_Wrapper_osbool:

			return new Boolean(objectAccess.decodeBoolean(rep,0));

		default:
			// The code is printed in hexadecimal in this message.
			throw new FatalInternalException("decodeWrapperObject() unexpected primitive type code: " +Integer.toString(AFTypeCode,16));
		}
	}

	static Object decodeWrapperObject(
		ObjectAccess objectAccess,
		byte[] rep,
		int offset)
	{
		// The type code comes from the reference bytes themselves, so the caller needs only the
		// buffer and the offset that encodeWrapperObject wrote to.
		int AFTypeCode = objectAccess.decodeObjRefTypeCode(rep,offset);

		switch (AFTypeCode) {
		// Here the cases test primitive codes, not wrapper codes, because immediate references
		// carry the primitive code of their value.
		case FTC_osunicode:
			{
			return new Character(objectAccess.decodeImmCharRef(rep,offset));
			}
		case FTC_os1s:
			{
			return new Byte(objectAccess.decodeImmByteRef(rep,offset));
			}
		case FTC_os2s:
			{
			return new Short(objectAccess.decodeImmShortRef(rep,offset));
			}
		case FTC_os4s:
			{
			return new Integer(objectAccess.decodeImmIntegerRef(rep,offset));
			}
		case FTC_os8s:
			{
			return new Long(objectAccess.decodeImmLongRef(rep,offset));
			}
		case FTC_osbool:
			{
			return new Boolean(objectAccess.decodeImmBooleanRef(rep,offset));
			}
		case FTC_IEEEsp:
			{
			return new Float(objectAccess.decodeImmFloatRef(rep,offset));
			}
		case FTC_IEEEdp:
			{
			return new Double(objectAccess.decodeImmDoubleRef(rep,offset));
			}
		default:
			throw new FatalInternalException("decodeWrapperObject() unexpected primitive type code: " +Integer.toString(AFTypeCode,16));
		}
	}

	static Object decodeBuiltinObject(
		GenericObject objectSlot,
		int AFTypeCode)
	{
		Object result = null;
		ClassInfo cinfo;
	
		switch (AFTypeCode) {
	
		case FTC_Builtin_Locale:
			{
			cinfo = ClassInfo.get("java.util.Locale");
			// Locale is rebuilt from the three string fields in the order language, country,
			// variant, the same order encodeBuiltinObject wrote them.
			result = new Locale(objectSlot.getStringField(1, cinfo),
					objectSlot.getStringField(2, cinfo),
					objectSlot.getStringField(3, cinfo));
			break;
			}
		case FTC_Builtin_BigInteger:
			{
			cinfo = ClassInfo.get("java.math.BigInteger");
			byte array[] =
				(byte[]) objectSlot.getArrayField(1, cinfo);
			// The array is passed to the object manager's fetchObject before new BigInteger reads
			// its bytes; the constructor reads the array right away, so this call has to come
			// first.
			objectSlot.objectManager.fetchObject((Object)array);
			result = new BigInteger(array);
			break;
			}
		case FTC_Builtin_BigDecimal:
			{
			cinfo = ClassInfo.get("java.math.BigDecimal");
			BigInteger bi = (BigInteger) objectSlot.getClassField(1, cinfo);
			int scale = objectSlot.getIntField(2, cinfo);
			// Continuing the example, an unscaled value of 1250 with scale 2 gives back 12.50 with
			// its scale kept, so equals holds against the original.
			result = new BigDecimal(bi, scale);
			break;
			}
		default:
			throw new FatalInternalException("decodeBuiltinObject() unexpected builtin type code: " +AFTypeCode);
		}
		return result;
	}



	public static int getPrimitiveOrWrapperTypeCode(
		Class type)
	{
		// Callers such as isUserDefinedType treat a result of 0 as no match.
		return JavaPrimInfo.findTypeCode(type);
	}

	public static int getBuiltinTypeCode(
		Class type)
	{
		return JavaBuiltinInfo.findTypeCode(type);
	}

	public static String getBuiltinTypeName(
		int typecode)
	{
		String name = null;
		// Codes outside the three builtins match no case and return null.
		switch(typecode) {
			case FTC_Builtin_Locale: name = "java.util.Locale"; break;
			case FTC_Builtin_BigInteger: name = "java.math.BigInteger"; break;
			case FTC_Builtin_BigDecimal: name = "java.math.BigDecimal"; break;
		}
		return name;
	}

	/**
	 *   Return the JavaPrimInfo if the given object is a Java
	 *   primitive wrapper object.
	 */

	public static JavaPrimInfo findPrimitiveWrapperInfo(
		Object	object)
	{
		// No null check here, unlike isPrimitiveWrapperInstance; a null object throws
		// NullPointerException from getClass.
		return JavaPrimInfo.findByWrapperClass(object.getClass());
	}

	public static boolean isPrimitiveWrapperInstance(
		Object	object)
	{
		if (object == null)
			return false;

		// The match is on the object's exact runtime class, through JavaPrimInfo's wrapper-class
		// lookup.
		return JavaPrimInfo.findByWrapperClass(object.getClass()) != null;
	}

	public static boolean isBuiltinInstance(
		Object	object)
	{
		// Null input gives false, because findBuiltinInfo returns null for it.
		return findBuiltinInfo(object) != null;
	}


	public static JavaBuiltinInfo findBuiltinInfo(
		Object	object)
	{
		if (object == null)
			return null;

		return JavaBuiltinInfo.findByClass(object.getClass());
	}

	private static String getPrimitiveElmentTypeName(char elementTypeChar)
	{
		String type = null;
	
		// B C D F I J S Z
		if (elementTypeChar == 'B') {
			type = "byte";
		} else if (elementTypeChar == 'C') {
			type = "char";
		} else if (elementTypeChar == 'S') {
			type = "short";
		} else if (elementTypeChar == 'I') {
			type = "int";
		} else if (elementTypeChar == 'J') {
			type = "long";
		} else if (elementTypeChar == 'Z') {
			type = "boolean";
		} else if (elementTypeChar == 'F') {
			type = "float";
		} else if (elementTypeChar == 'D') {
			type = "double";
		}
		return type;
	}
		

	public static Class getArrayClassElementType(
		Class array)
	{
		// Every array level is stripped to reach the innermost type: int[][].class gives int. The
		// argument must be an array class, or the first getComponentType returns null and the next
		// call throws NullPointerException.
		Class elementType = array.getComponentType();
		Class t = elementType.getComponentType();
		while (t != null) {
			elementType = t;
			t = elementType.getComponentType();
		}
		return elementType;
	}

	public static Class getArrayElementType(
		Object	array)
	{
		return getArrayClassElementType(array.getClass());
	}



	/**
	 * Return the element count of a Java array.
	 */

	public static int getArrayElementCount(
		Object	object)
	{
		// Only the outer level decides the cast: for int[][] the component type is int[], which is
		// not primitive, so the Object[] branch gives the outer length.
		Class elementType = object.getClass().getComponentType();
		if (!elementType.isPrimitive()) {
			return ((Object[])object).length;
		} else if (elementType == Byte.TYPE) {
			return ((byte[])object).length;
		} else if (elementType == Character.TYPE) {
			return ((char[])object).length;
		} else if (elementType == Short.TYPE) {
			return ((short[])object).length;
		} else if (elementType == Integer.TYPE) {
			return ((int[])object).length;
		} else if (elementType == Long.TYPE) {
			return ((long[])object).length;
		} else if (elementType == Boolean.TYPE) {
			return ((boolean[])object).length;
		} else if (elementType == Float.TYPE) {
			return ((float[])object).length;
		} else if (elementType == Double.TYPE) {
			return ((double[])object).length;
		}
		else    throw new FatalInternalException
			("Unrecognized Java primitive type: " + elementType);
	}
	

	public static int getArrayClassDimensions(
		Class arrayClass)
	{
		int dim = 0;

		// One level is counted per getComponentType step until null: int[][].class gives 2 and a
		// non-array class gives 0.
		Class elementType = arrayClass.getComponentType();
		while (elementType != null) {
			dim++;
			elementType = elementType.getComponentType();
		}
		return dim;
	}

	public static int getArrayDimensions(
		Object	object)
	{
		return getArrayClassDimensions(object.getClass());
	}

        /**
	 * Clear a Java array: every element of an object array,
	 * only element 0 of a primitive array.
	 */

	static void clearArray(
		Object	array)
	{
		Class elementType = array.getClass().getComponentType();
		// Object arrays, nested arrays included, have every slot nulled; the primitive branches
		// below touch only index 0 and skip empty arrays.
		if (!elementType.isPrimitive()) {
			Object[] objArray = (Object[]) array;
			for(int idx = 0; idx < objArray.length; idx++) {
				objArray[idx] = null;
			}
		} else if (elementType == Byte.TYPE) {
			byte[] byteArray = (byte[]) array;
			if (byteArray.length > 0)
				byteArray[0] = 0;
		}
		else if (elementType == Character.TYPE) {
			char[] charArray = (char[]) array;
			if (charArray.length > 0)
				charArray[0] = 0;
		}
		else if (elementType == Short.TYPE) {
			short[] shortArray = (short[]) array;
			if (shortArray.length > 0)
				shortArray[0] = 0;
		}
		else if (elementType == Integer.TYPE) {
			int[] intArray = (int[]) array;
			if (intArray.length > 0)
				intArray[0] = 0;
		}
		else if (elementType == Long.TYPE) {
			long[] longArray = (long[]) array;
			if (longArray.length > 0)
				longArray[0] = 0L;
		}
		else if (elementType == Float.TYPE) {
			float[] floatArray = (float[]) array;
			if (floatArray.length > 0)
				floatArray[0] = (float)0.0;
		}
		else if (elementType == Double.TYPE) {
			double[] doubleArray = (double[]) array;
			if (doubleArray.length > 0)
				doubleArray[0] = 0.0;
		}
		else if (elementType == Boolean.TYPE) {
			boolean[] zarray = (boolean[]) array;
			if (zarray.length > 0)
				zarray[0] = false;
		}
		else    throw new FatalInternalException("Unrecognized primitive type: " + elementType);
	}

	// Array type code layout: element type code in the low 16 bits,
	// dimension count in the next 6 bits, array box bits above.
	static private int GTS_AFA_typecode = 0x800000;

	/**
	 * Each code built by makeArrayTypeCode sets GTS_Array_box, 0x00c00000, which includes the
	 * 0x800000 bit that isArrayTypeCode tests, so all such codes pass that check.
	 */
	static final int GTS_Array_element_typecode_field_width = 16;
	static final int GTS_Array_element_typecode_mask = 0x0000ffff;
	/**
	 * Six bits of dimension count allow at most 63 dimensions; arrayDimensions masks away anything
	 * above that.
	 */
	static final int GTS_Array_dimensions_mask = 0x0000003f;
	static final int GTS_Array_box	= 0x00c00000;

	// A one-dimensional array of element type 15.
	static public final int stringTypeCode = 0x00c1000f;


	//
	//   Predicate Methods================================
	// 
	public static boolean isArrayTypeCode( int typeCode )
	{
		// Only the single 0x800000 bit is tested; element type and dimension bits play no part.
		return ( typeCode &  GTS_AFA_typecode ) != 0;
	}

	public static boolean isStringTypeCode( int typeCode ){
		// Exact equality, so a code for an array of strings, with a higher dimension count, does
		// not match.
		return typeCode == stringTypeCode;
	}

	public static int arrayDimensions( int arrayTypeCode )
	{
		// Worked example: for 0x00c20007, shifting right by 16 gives 0xc2, and masking with 0x3f
		// leaves 2 dimensions.
		return ( arrayTypeCode >>> GTS_Array_element_typecode_field_width ) & GTS_Array_dimensions_mask;
	}

	public static int arrayElementTypeCode( int arrayTypeCode )
	{
		// For 0x00c20007 the low 16 bits give element type 7.
		return arrayTypeCode & GTS_Array_element_typecode_mask;
	}

	public static int makeArrayTypeCode( int dimensions, int elementTypeCode )
	{
		// A string element code is unfolded first: a 1-dimensional array of strings becomes a
		// 2-dimensional array of FTC_osutf8 elements.
		if ( elementTypeCode == stringTypeCode ) {
			// Strings are arrays of element type 15 at one more dimension.
			dimensions++;
			elementTypeCode = FTC_osutf8;
		}

		// For dimensions 2 and element 7 this yields 0x00c00000 | 0x20000 | 7 = 0x00c20007. No
		// range check is made, so a dimension count above 63 spills into the box bits.
		return ( GTS_Array_box |
				( dimensions << GTS_Array_element_typecode_field_width ) |
				elementTypeCode);
	}

	public static int getStringTypeCode()
	{
		return stringTypeCode;
	}

	public static String makeArrayClassName( String elementClassName, int dimensions )
	{
		// Zero dimensions return the name unchanged, even for primitives, so ("int", 0) gives
		// "int".
		if ( dimensions == 0 )
			return elementClassName;

		String dimmedClassName = null;

		// Primitive names map to descriptor letters and any other name is wrapped as L...; so
		// ("int", 2) gives "[[I" and ("java.lang.String", 1) gives "[Ljava.lang.String;".
		if ( elementClassName.equals("boolean") ) {
			dimmedClassName = "Z";
		} else if ( elementClassName.equals("byte") ) {
			dimmedClassName = "B";
		} else if ( elementClassName.equals("char") ) {
			dimmedClassName = "C";
		} else if ( elementClassName.equals("double") ) {
			dimmedClassName = "D";
		} else if ( elementClassName.equals("float") ) {
			dimmedClassName = "F";
		} else if ( elementClassName.equals("int") ) {
			dimmedClassName = "I";
		} else if ( elementClassName.equals("long") ) {
			dimmedClassName = "J";
		} else if ( elementClassName.equals("short") ) {
			dimmedClassName = "S";
		} else {
			dimmedClassName = "L"+elementClassName+';';
		}
		for(int i=0;i<dimensions;i++)
			dimmedClassName = "["+dimmedClassName;

		return dimmedClassName;
	}

	/*
	 * Get the element at 0 of the given array as an int
	 * and null it out.  Caution: The element value to be
	 * extracted must fit in an int and the array must be
	 * of the correct type!
	 * Good for all the "little" 	int-size types and boolean.
	 */
	public static int getElement0AsInt( Object array, int elementAFTypeCode )
	{
		int result;
		switch (elementAFTypeCode) {
		case FTC_os4s:
			int[] iArray = (int[])array;
			result = iArray[0];
			iArray[0] = 0;
			break;
		case FTC_os2s:
			short[] sArray = (short[])array;
			result = sArray[0];
			sArray[0] = 0;
			break;
		case FTC_os1s:
			byte[] bArray = (byte[])array;
			result = bArray[0];
			bArray[0] = 0;
			break;
		case FTC_osunicode:
			char[] cArray = (char[])array;
			result = cArray[0];
			cArray[0] = 0;
			break;
		case FTC_osbool:
			boolean[] zArray = (boolean[])array;
			result = zArray[0] ? 1 : 0;
			zArray[0] = false;
			break;
		case FTC_IEEEsp:
			float[] fArray = (float[])array;
			// A float is returned as its raw IEEE bits, not as a rounded number, so 1.0f gives
			// 0x3f800000; setElement0FromInt reverses it with intBitsToFloat.
			result = Float.floatToIntBits(fArray[0]);
			fArray[0] = (float)0.0;
			break;
		case FTC_osutf8:
			// For osutf8 the array is neither read nor cleared, and 0 is returned.
			result = 0;
			break;
		default:
			throw new FatalInternalException( "Could not represent element type " + elementAFTypeCode + " as int.");
		}
		return result;
	}

	/*
	 * Set the element at 0 of the given array as an int
	 * Caution: The array must be
	 * of the correct type!
	 * Good for all the 4 byte (and under) int-size types and boolean.
	 */
	public static void setElement0FromInt( Object array, int elementAFTypeCode, int value )
	{
		switch (elementAFTypeCode) {
		case FTC_os4s:
			int[] iArray = (int[])array;
			iArray[0] = value;
			break;
		case FTC_os2s:
			short[] sArray = (short[])array;
			// Narrowing keeps only the low bits: 300 stored into a byte becomes 44, and into a
			// short stays 300.
			sArray[0] = (short) value;
			break;
		case FTC_os1s:
			byte[] bArray = (byte[])array;
			bArray[0] =  (byte) value;
			break;
		case FTC_osunicode:
			char[] cArray = (char[])array;
			cArray[0] = (char) value;
			break;
		case FTC_IEEEsp:
			float[] fArray = (float[])array;
			fArray[0] = Float.intBitsToFloat( value );
			break;
		case FTC_osbool:
			boolean[] zArray = (boolean[])array;
			// Any non-zero value becomes true, matching the 1 or 0 that getElement0AsInt gives for
			// booleans.
			zArray[0] =  (value != 0);
			break;
		case FTC_osutf8:
			break;
		default:
			throw new FatalInternalException( "Could interpret element type " + elementAFTypeCode + " as int.");
		}
		return;
	}

	public static boolean isElementValidAsInt( int AFElementType )
	{
		// Elements of 4 bytes or less can be expressed as int.
		switch ( AFElementType ) {
		case FTC_os4s:			// int
		case FTC_os2s:			// short
		case FTC_os1s:			// byte
		case FTC_osunicode:			// char
		case FTC_osbool:			// boolean
		case FTC_IEEEsp:			// float
		// osutf8 counts as int-valued because the int get and set methods accept it, even though
		// they read or write nothing for it.
		case FTC_osutf8:
			return true;
		default:
			break;
		}
		return false;
	}

	public static boolean isElementValidAsLong( int AFElementType )
	{
		// Can express all 8 byte elements as long.
		switch ( AFElementType ) {
		case FTC_os8s: 			// long
		case FTC_IEEEdp:			// double
			return true;
		default:
			break;
		}
		return false;
	}

	/*
	 * Get the element at 0 of the given array as a long
	 * and null it out.  Caution: The element value to be
	 * extracted must fit in an long and the array must be
	 * of the correct type!
	 */
	public static long getElement0AsLong( Object array, int elementAFTypeCode )
	{
		long result;
		switch (elementAFTypeCode) {
		case FTC_os8s:
			long[] lArray = (long[])array;
			result = lArray[0];
			lArray[0] = 0L;
			break;
		case FTC_IEEEdp:
			double[] dArray = (double[])array;
			// A double is returned as its raw 64-bit pattern through doubleToLongBits;
			// setElement0FromLong reverses it with longBitsToDouble.
			result = Double.doubleToLongBits(dArray[0]);
			dArray[0] = 0.0;
			break;
		default:
			throw new FatalInternalException( "Could not represent element type " + elementAFTypeCode + " as long.");
		}
		return result;
	}

	/*
	 * Set the element at 0 of the given array as a long
	 * Caution: The array must be
	 * of the correct type!
	 */
	public static void setElement0FromLong( Object array, int elementAFTypeCode, long value )
	{
		switch (elementAFTypeCode) {
		case FTC_os8s:
			long[] lArray = (long[])array;
			lArray[0] = value;
			break;
		case FTC_IEEEdp:
			double[] dArray = (double[])array;
			dArray[0] = Double.longBitsToDouble( value );
			break;
		default:
			throw new FatalInternalException( "Could interpret element type " + elementAFTypeCode + " as long.");
		}
		return;
	}

	public static Object getElement0AsObject( Object array, int elementAFTypeCode )
	{
		Object result;
		switch (elementAFTypeCode) {
		case FTC_os1s:
		case FTC_os2s:
		case FTC_os4s:
		case FTC_osbool:
		case FTC_osunicode:
		case FTC_IEEEsp:
			// Every int-sized element, float and boolean included, is boxed as Integer holding the
			// int form from getElement0AsInt, not in its own wrapper type. Index 0 is cleared as a
			// side effect.
			result = new Integer(getElement0AsInt( array, elementAFTypeCode ));
			break;
		case FTC_os8s:
		case FTC_IEEEdp:
			// 8-byte elements come back as Long, with a double carried as its bit pattern.
			result = new Long(getElement0AsLong( array, elementAFTypeCode ));
			break;
		default:
			// Any other code is treated as an object array: the element is taken and the slot set
			// to null.
			Object[] oArray = (Object[])array;
			result = oArray[0];
			oArray[0] = null;
			break;
		}
		return result;
	}

	public static void setElement0FromObject( Object array, int elementAFTypeCode, Object object )
	{
		switch (elementAFTypeCode) {
		case FTC_os1s:
		case FTC_os2s:
		case FTC_os4s:
		case FTC_osbool:
		case FTC_osunicode:
		case FTC_IEEEsp:
			// The object must be an Integer for int-sized codes and a Long for 8-byte codes, the
			// same boxing getElement0AsObject produces, or the cast throws ClassCastException.
			setElement0FromInt( array, elementAFTypeCode,  ((Integer)object).intValue() );
			break;
		case FTC_os8s:
		case FTC_IEEEdp:
			setElement0FromLong( array, elementAFTypeCode,  ((Long)object).longValue() );
			break;
		default:
			Object[] oArray = (Object[])array;
			oArray[0] = object;
			break;
		}
		return;
	}

	public static void throwNullArgumentException( String declaringClassName, String methodName, String argumentName )
	{
		// Always throws; for arguments ("Db", "open", "name") the message reads "The name argument
		// of Db.open was null."
		throw new IllegalArgumentException("The " + argumentName + " argument of " + declaringClassName + "." +
		methodName + " was null.");
	}

	public static void parseAndSetProperties(Properties props, String[] args)
	{
	    for (int i = 0; i < args.length; i++) {
		String arg = args[i];
		// The split is at the first '=', so "a=b=c" stores key "a" with value "b=c"; arguments
		// with no '=' are skipped, and later duplicates overwrite earlier ones.
		int indx = arg.indexOf("=");
		if (indx == -1)
			continue;
		String env = arg.substring(0,indx);
		String envVal = arg.substring(indx+1);
		props.put(env,envVal);
	    }
	}

	// Puts the property named by the builder's prefix plus propertyName,
	// then restores the builder to its prefix.
	public static void putIntegerProperty(Properties props, StringBuffer keyBuilder, String propertyName, int value )
	{
		// With a builder holding "srv." plus name "port" and value 80, this puts "srv.port" = "80"
		// and trims the builder back to "srv.", so the same builder can be reused for the next
		// key.
		int prefixLength = keyBuilder.length();
		props.put(keyBuilder.append(propertyName).toString(), Integer.toString(value));
		keyBuilder.setLength( prefixLength );
	}

	// Resolve getting from a properties list, from system properties, or from default.
	public static String getProperty(Properties plist, String propertyName, String defaultValue)
	{
	    String ret = null;
	    String propNameCOM = null;
	    if (plist != null) {
		// Lookup order: the given name in plist, then its COM spelling in plist, then the given
		// name in system properties, then the COM spelling in system properties, then the default.
		ret = plist.getProperty(propertyName);
		if (ret != null)
		    return ret;
		// A name under "com.zenvenix" is also looked up under a "COM" prefix: "com.zenvenix.x" is tried as
		// "COM.odi.x" as well.
		if (propertyName.startsWith("com.zenvenix")) {
		    // substring(3) keeps the dot, so "com.zenvenix.log" becomes "COM.zenvenix.log".
		    // propNameCOM is set only when plist is non-null, so with a null plist the COM
		    // spelling is never tried.
		    propNameCOM = "COM"+propertyName.substring(3);
		    ret = plist.getProperty(propNameCOM);
		    if (ret != null)
			    return ret;
		}
	    }

	    try {
		if ((ret = System.getProperty(propertyName, null)) != null)
			return ret;
		// The COM spelling is read from system properties only for names that start with
		// "com.zenvenix", because only those set propNameCOM.
		if (propNameCOM != null)
			return System.getProperty(propNameCOM, defaultValue);
		return defaultValue;
	    } catch (SecurityException se) {
		return defaultValue;
	    }
	}

	public static boolean getProperty(Properties plist, String propertyName, boolean defaultValue)
	{
		// Boolean.valueOf is true only for "true" in any letter case; any other value, such as
		// "yes", reads as false.
		return ( Boolean.valueOf( getProperty( plist, propertyName, defaultValue ? "true" : "false" ) ) ).booleanValue();
	}

	public static int getProperty(Properties plist, String propertyName, int defaultValue)
	{
		// Passing null as the string default makes a missing property detectable here; a value
		// that is present but not numeric makes Integer.parseInt throw NumberFormatException.
		String propValue = getProperty(plist, propertyName, null);
		return (propValue == null)? defaultValue : Integer.parseInt(propValue);
	}


	// This method accepts a class platform linkage name and transforms it to
	// a human readable class name.
	public static String userClassName( String vmClassName )
	{
		// Names that are not array descriptors are returned as is; the name must be non-empty,
		// because charAt(0) is read.
		if ( vmClassName.charAt( 0 ) != '[' )
			return vmClassName;

		// Look for rank strings [[[[x];  rank strings are well formed and before element type.
		StringBuffer buf = new StringBuffer();
		int idx = 0;
		// One "[]" is appended per leading '[', and the element name is inserted in front at the
		// end: "[[I" gives "int[][]" and "[Ljava.lang.String;" gives "java.lang.String[]".
		while  (vmClassName.charAt(idx) == '[') {
			idx++;
			buf.append("[]");
		}

		String elementTypeName;
		if (vmClassName.charAt(idx) == 'L') {
			// Remove L and trailing semi colon
			elementTypeName = vmClassName.substring(idx+1, vmClassName.length()-1);
		} else {
			char elementTypeChar = vmClassName.charAt(idx);
			elementTypeName = getPrimitiveElmentTypeName(elementTypeChar);
		}
		buf.insert(0, elementTypeName);
		return buf.toString();
	}

	public static String getClassVMName(Class c)
	{
		// Primitive classes are rejected outright, since they have no slash-form name.
		if (c.isPrimitive())
			throw new FatalInternalException(
				"Attempt to get VM name for primitive class");
	
		// Replace '.' by '/'.
		return c.getName().replace('.','/');
	}
	
	public static String getClassVMName(String className)
	{
		// Only dots are replaced, so "java.lang.String" becomes "java/lang/String"; nothing is
		// added or stripped.
		return className.replace('.','/');
	}
	
	public static String getClassSignature(Class cl)
	{
		String result;
		// Primitives map to their descriptor letters; arrays already have descriptor names, so
		// they only get the dot-to-slash swap, as String[] gives "[Ljava/lang/String;"; other
		// classes are wrapped as L...;.
		if (cl == Boolean.TYPE)
			result = "Z";
		else if (cl == Byte.TYPE)
			result = "B";
		else if (cl == Character.TYPE)
			result = "C";
		else if (cl == Short.TYPE)
			result = "S";
		else if (cl == Integer.TYPE)
			result = "I";
		else if (cl == Long.TYPE)
			result = "J";
		else if (cl == Float.TYPE)
			result = "F";
		else if (cl == Double.TYPE)
			result = "D";
		else if (cl.isArray())
			result = getClassVMName(cl);
		else
			result = "L"+ getClassVMName(cl) + ";";
		return result;
	}
	
	public static String getClassNameSignature(String className)
	{
		String result;
		// Same mapping as getClassSignature but keyed on name strings: "int" gives "I" and
		// "java.lang.String" gives "Ljava/lang/String;".
		if (className.equals(Boolean.TYPE.getName()))
			result = "Z";
		else if (className.equals(Byte.TYPE.getName()))
			result = "B";
		else if (className.equals(Character.TYPE.getName()))
			result = "C";
		else if (className.equals(Short.TYPE.getName()))
			result = "S";
		else if (className.equals(Integer.TYPE.getName()))
			result = "I";
		else if (className.equals(Long.TYPE.getName()))
			result = "J";
		else if (className.equals(Float.TYPE.getName()))
			result = "F";
		else if (className.equals(Double.TYPE.getName()))
			result = "D";
		else if (className.charAt(0) == '[')
			result = getClassVMName(className);
		else
			result = "L"+ getClassVMName(className) + ";";
		return result;
	}
	
	/**
	 * Shared by all callers of findClass through getClassLoader; null until first requested or
	 * set.
	 */
	private static ByteArrayClassLoader cLoader;

	public static ByteArrayClassLoader getClassLoader()
	{
	    // The loader is created on first use and stored through setClassLoader, so later calls
	    // return the same instance unless setClassLoader replaces it.
	    if (cLoader == null)
		setClassLoader(new ByteArrayClassLoader());
	    return cLoader;
	}

	public static void setClassLoader(ByteArrayClassLoader theLoader)
	{
	    cLoader = theLoader;
	}

	public static Class findClass(String className)
					throws ClassNotFoundException
	{
	    Class theClass = null;

	    // First call Class.forName to see if we can find it that way.
	    try {
		// Class.forName with one argument uses the loader of this class; a miss is swallowed so
		// the next loader can be tried.
		theClass = Class.forName(className);
	    } catch (ClassNotFoundException cnfe) {
		theClass = null;
	    }

	    // Next try the context class loader.
	    if (theClass == null) {
		ClassLoader classLoader =
			    Thread.currentThread().getContextClassLoader();
		if (classLoader != null) {
		    try {
			// The context class loader may be null, in which case this step is skipped.
			theClass = Class.forName(className,true,classLoader);
		    } catch (ClassNotFoundException cnfe) {
			theClass = null;
		    }
		}
	    }

	    // Finally try our own classloader.
	    if (theClass == null) {
		try {
		    // Last resort is the shared ByteArrayClassLoader, created here if it does not exist
		    // yet.
		    theClass =
			Class.forName(className,true,getClassLoader());
		} catch (ClassNotFoundException cnfe) {
		    theClass = null;
		}
	    }

	    // If still not found then complain.
	    if (theClass == null)
		throw new ClassNotFoundException("Class "+className+
						" not found");

	    return theClass;
	}

	public static Class findRegisteredClass(String className)
					throws ClassNotFoundException
	{
	    Class c = null;
	    try {
		// The ClassInfo registry is consulted only after all three loaders in findClass have
		// failed.
		c = findClass(className);
	    } catch (ClassNotFoundException cnfe) {
		// Not loadable by normal means; look up the class in the
		// registry instead and get its class object that way.
		try {
		    ClassInfo cInfo = ClassInfo.get(className);
		    c = cInfo.getClassDescriptor();
		} catch (ClassNotRegisteredException cnre) {
		    // A ClassNotRegisteredException becomes a ClassNotFoundException, so callers handle
		    // one exception type for both lookups.
		    throw new ClassNotFoundException("Class "+className+
						" not found in the ClassInfo "+
						"registry");
		}
	    }
	    return c;
	}

	static boolean isUserDefinedType(Class type)
	{
		Class check;

		// String and arrays of any depth of String are never user-defined.
		if (type == String.class || (type.isArray() && getArrayClassElementType(type) == String.class))
			{
			return false;
			}
		if (!type.isArray())
			{
			check = type;
			}
		else
			{
			// For arrays the innermost element type is checked, so Foo[][] is judged by Foo.
			check = getArrayClassElementType(type);
			}
		// Interfaces count as user-defined before any type-code lookup.
		if (check.isInterface())
			{
			return true;
			}
		// A class is user-defined only when both lookups return 0, meaning it is neither a
		// primitive or wrapper type nor one of the builtins.
		boolean result = (Utilities.getPrimitiveOrWrapperTypeCode(check) == 0) &&
							( Utilities.getBuiltinTypeCode(check) == 0);
		return result;
	}

}
