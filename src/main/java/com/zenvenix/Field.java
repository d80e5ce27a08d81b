package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.StringField;
import com.zenvenix.imp.Utilities;

/**
   Instances of subclasses of the abstract class <code>Field</code> represent
   named fields in a persistent class.

   <p> The <code>Field</code> class itself is <code>abstract</code>. Methods that
   construct fields return a <code>Field</code> object, which actually references
   an object of one of the subclasses of the abstract class <code>Field</code>. 


   @see ArrayField
   @see ClassField
   @see StringField
*/
public abstract class Field {

    /**
       The name of the field.
    */
    protected String name;

    /**
       The type of the field.
    */
    protected byte type;

    /**
       Whether the field is indexable.
    */
    protected boolean indexable = false;

    /**
       Specifies that a persistent class will have a field of the
       Java <code>byte</code> type.

       @see #getTypeName
    */
    public static final byte ByteType = 1;

    /**
       Specifies that a persistent class will have a field of the
       Java <code>char</code> type.

       @see #getTypeName
    */
    public static final byte CharType = 2;

    /**
       Specifies that a persistent class will have a field of the
       Java <code>short</code> type.

       @see #getTypeName
    */
    public static final byte ShortType = 3;

    /**
       Specifies that a persistent class will have a field of the
       Java <code>int</code> type.

       @see #getTypeName
    */
    public static final byte IntType = 4;

    /**
       Specifies that a persistent class will have a field of the
       Java <code>long</code> type.

       @see #getTypeName
    */
    public static final byte LongType = 5;

    /**
       Specifies that a persistent class will have a field of the
       Java <code>float</code> type.

       @see #getTypeName
    */
    public static final byte FloatType = 6;

    /**
       Specifies that a persistent class will have a field of the
       Java <code>double</code> type.

       @see #getTypeName
    */
    public static final byte DoubleType = 7;

    /**
       Specifies that a persistent class will have a field of the
       Java <code>boolean</code> type.

       @see #getTypeName
    */
    public static final byte BooleanType = 8;

    /**
       Specifies that a persistent class will have a field of the
       Java <code>string</code> type.

       @see #getTypeName
    */
    public static final byte StringType = 9;

    /**
       Base value of the reference field types; a reference field's type
       is this value plus the enumerated value of its reference type.

       @see #getTypeName
    */
    public static final byte ReferenceType = 10;

    /**
       Largest type value of a reference field.
    */
    public static final byte ReferenceTypeMax = 14;

    /**
       Specifies that a persistent class will have a class field.

       @see #getTypeName
    */
    public static final byte ClassType = 15;

    /**
       Specifies that a persistent class will have an interface field.

       @see #getTypeName
    */
    public static final byte InterfaceType = 16;

    /**
       Specifies that a persistent class will have a field that is an
       array.

       @see #getTypeName
    */
    public static final byte ArrayType = 17;

    /**
     * The primitive type codes run from ByteType (1) to this value (8); StringType (9) and higher
     * are not primitives.
     */
    protected static final byte LastPrimitiveType = BooleanType;

    /**
       Returns the name of this field.

       @return The name of this field.
    */
    public String getName() {
	return name;
    }

    /**
       Returns the byte value giving the type of this field.

       @return The byte of this field.
    */
    public byte getType() {
	return type;
    }

    /**
       Marks this field as indexable.

       @return This field.
    */
    public Field makeIndexable() {
	indexable = true;
	return this;
    }

    /**
       Marks this field as allowed and required to be embedded.

       @exception IllegalArgumentException Field cannot be embedded.
    */
    public Field makeEmbedded() {
	// The default refuses embedding; only class, array and string fields can be embedded.
	throw new IllegalArgumentException("\"" + name + "\" cannot be embedded, since it is not a class, array or string type");
    }

    /**
       Marks this field as allowed and required to be embedded,
      and indicates the maximum length that can be stored in it.

       @param arrayLength The maximum length.
       @exception IllegalArgumentException Field cannot be embedded.
       @see #createEmbeddedString
    */
    public Field makeEmbedded(int arrayLength) {
	// Same refusal as makeEmbedded(); the length is ignored here.
	throw new IllegalArgumentException("\"" + name + "\" cannot be embedded, since it is not a class, array or string type");
    }

    /**
       Specifies whether this field is embedded.

       @return The value <code>true</code> if this field is embedded, or <code>false</code> if it is not.
    */
    public boolean isEmbedded() {
	// Plain fields are never embedded.
	return false;
    }

    /**
       Reports whether a field is indexable.

       @return The value <code>true</code> if a field is indexable and the value <code>false</code> if it is not.
    */
    public boolean isIndexable() {
	return indexable;
    }


    /**
     * A null name is rejected here, so every factory method rejects a null fieldName.
     */
    protected Field(String name, byte type) {
	if (name == null)
	    throw new IllegalArgumentException("The \"fieldName\" argument to the field creation method was null.");
	this.name = name;
	this.type = type;
    }


    /**
       Returns a String representing this field type--like <B>int</B>, or <B>persistentTestObject</B>.

       @return A string representing this field type.
    */
    public abstract String getTypeName();


    /**
       Creates a field that can be written in a persistent class and used
       to hold a Java <code>byte</code> value.

       @param fieldName The name of this field, unique within this class.
       @return This <B>byte</B> field and its name.
       @see Schema#defineClass
    */
    public static Field createByte(String fieldName)
    {
	return new com.zenvenix.imp.Field(fieldName, ByteType);
    }

    /**
       Creates a field that can be written in a persistent class and used
       to hold a Java <code>char</code> value.

       @param fieldName The name of this field, unique within this class.
       @return This <B>char</B> field and its name.
       @see Schema#defineClass
    */
    public static Field createChar(String fieldName)
    {
	return new com.zenvenix.imp.Field(fieldName, CharType);
    }

    /**
       Creates a field that can be written in a persistent class and used
       to hold a Java <code>short</code> value.

       @param fieldName The name of this field, unique within this class.
       @return This <B>short</B> field and its name.
       @see Schema#defineClass
    */
    public static Field createShort(String fieldName)
    {
	return new com.zenvenix.imp.Field(fieldName, ShortType);
    }

    /**
       Creates a field that can be written in a persistent class and used
       to hold a Java <code>int</code> value.

       @param fieldName The name of this field, unique within this class.
       @return This <B>int</B> field and its name.
       @see Schema#defineClass
    */
    public static Field createInt(String fieldName)
    {
	return new com.zenvenix.imp.Field(fieldName, IntType);
    }

    /**
       Creates a field that can be written in a persistent class and used
       to hold a Java <code>long</code> value.

       @param fieldName The name of this field, unique within this class.
       @return This <B>long</B> field and its name.
       @see Schema#defineClass
    */
    public static Field createLong(String fieldName)
    {
	return new com.zenvenix.imp.Field(fieldName, LongType);
    }

    /**
       Creates a field that can be written in a persistent class and used
       to hold a Java <code>float</code> value.

       @param fieldName The name of this field, unique within this class.
       @return This <B>float</B> field and its name.
       @see Schema#defineClass
    */
    public static Field createFloat(String fieldName)
    {
	return new com.zenvenix.imp.Field(fieldName, FloatType);
    }

    /**
       Creates a field that can be written in a persistent class and used
       to hold a Java <code>double</code> value.

       @param fieldName The name of this field, unique within this class.
       @return This <B>double</B> field and its name.
       @see Schema#defineClass
    */
    public static Field createDouble(String fieldName)
    {
	return new com.zenvenix.imp.Field(fieldName, DoubleType);
    }

    /**
       Creates a field that can be written in a persistent class and used
       to hold a Java <code>boolean</code> value.

       @param fieldName The name of this field, unique within this class.
       @return This <B>boolean</B> field and its name.
       @see Schema#defineClass
    */
    public static Field createBoolean(String fieldName)
    {
	return new com.zenvenix.imp.Field(fieldName, BooleanType);
    }


    /**
       Creates a field that can be written in a persistent class and used
       to hold a reference to an object of the <B>java.lang.String</B>
       class.

       @param fieldName The name of this field, unique within this class.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createString(String fieldName)
    {
	return new com.zenvenix.imp.Field(fieldName, StringType);
    }

    /**
       Creates an embedded field of string type that can be written in a
       persistent class and used to hold an object of the
       class <B>java.lang.String</B>.

       @param fieldName The name of this string field, unique within this class.
       @param maxSize The maximum size of the string.
       @return This embedded string field and its name.
       @see Schema#defineClass
    */
    public static Field createEmbeddedString(String fieldName, int maxSize)
    {
	// Embeds the string field with a maximum length of maxSize.
	return (new StringField(fieldName)).makeEmbedded(maxSize);
    }

    /**
       Creates a field of string type that can be written in a
       persistent class and used to hold an object of the
       class <B>java.lang.String</B>.

       @param fieldName The name of this string field, unique within this class.
       @return This string field and its name.
       @see Schema#defineClass
    */
    public static Field createEmbeddedString(String fieldName)
    {
	// Returns the StringField without calling makeEmbedded.
	return (new StringField(fieldName));
    }


    /**
       Creates a field that can be written in a persistent class and used
       to hold a reference to an object of a persistence-capable
       Java class.  A class name of <B>java.lang.String</B> creates a
       string field.

       @param fieldName The name of this field, unique within this class.
       @param className The name of the class that objects referenced by this
       field will belong to.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createClass(String fieldName, String className)
    {
	if (className == null)
	    Utilities.throwNullArgumentException("Field", "createClass",
						 "className");
	// Strings are always stored with StringType, never as a class field.
	if (className.equals("java.lang.String")) {
	    return new com.zenvenix.imp.Field(fieldName, StringType);
	}
	// The third argument is false here and true in createInterface, which distinguishes a class
	// from an interface.
	return new ClassField(fieldName, className, false);
    }

    /**
       Creates a field that can be written in a persistent class and used
       to hold a reference to an object of any persistence-capable
       Java class that implements the specified interface.

       @param fieldName The name of this field, unique within this class.
       @param interfaceName The name of the interface that will be implemented by objects
       referenced by this field.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createInterface(String fieldName, String interfaceName)
    {
	if (interfaceName == null)
	    Utilities.throwNullArgumentException("Field", "createInterface",
						 "interfaceName");
	return new ClassField(fieldName, interfaceName, true);
    }


    /**
       Creates a field that can be used in any persistence-capable
       class to hold a reference to another object.

       @param fieldName The name of this field, unique within this class.
       @param referenceType Specifies the reference type for this field.
       @return This field and its name.
       @see ReferenceType
       @see com.zenvenix.imp.Reference
       @see Schema#defineClass
    */
    public static Field createLazyReference(String fieldName,
					    ReferenceType referenceType)
    {
	// The type code is ReferenceType plus the enumerated value; for example, an enumerated value
	// of 2 gives code 12. The result is expected to stay within ReferenceTypeMax (14).
	return new com.zenvenix.imp.Field(fieldName,
				     (byte)(ReferenceType
					    + (byte)referenceType.getEnumeratedValue()));
    }


    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of the Java
       <code>byte</code> type.

       @param fieldName The name of this field, unique within this class.
       @param numDims The number of array dimensions.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createByteArray(String fieldName, int numDims)
    {
	return new ArrayField(fieldName, ByteType, numDims);
    }

    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of the Java
       <code>char</code> type.

       @param fieldName The name of this field, unique within this class.
       @param numDims The number of array dimensions.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createCharArray(String fieldName, int numDims)
    {
	return new ArrayField(fieldName, CharType, numDims);
    }

    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of the Java
       <code>short</code> type.

       @param fieldName The name of this field, unique within this class.
       @param numDims The number of array dimensions.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createShortArray(String fieldName, int numDims)
    {
	return new ArrayField(fieldName, ShortType, numDims);
    }

    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of the Java
       <code>int</code> type.

       @param fieldName The name of this field, unique within this class.
       @param numDims The number of array dimensions.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createIntArray(String fieldName, int numDims)
    {
	return new ArrayField(fieldName, IntType, numDims);
    }

    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of the Java
       <code>long</code> type.

       @param fieldName The name of this field, unique within this class.
       @param numDims The number of array dimensions.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createLongArray(String fieldName, int numDims)
    {
	return new ArrayField(fieldName, LongType, numDims);
    }

    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of the Java
       <code>float</code> type.

       @param fieldName The name of this field, unique within this class.
       @param numDims The number of array dimensions.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createFloatArray(String fieldName, int numDims)
    {
	return new ArrayField(fieldName, FloatType, numDims);
    }

    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of the Java
       <code>double</code> type.

       @param fieldName The name of this field, unique within this class.
       @param numDims The number of array dimensions.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createDoubleArray(String fieldName, int numDims)
    {
	return new ArrayField(fieldName, DoubleType, numDims);
    }

    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of the Java
       <code>boolean</code> type.

       @param fieldName The name of this field, unique within this class.
       @param numDims The number of array dimensions.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createBooleanArray(String fieldName, int numDims)
    {
	return new ArrayField(fieldName, BooleanType, numDims);
    }

    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of the Java
       <b>java.lang.String</b> class.

       @param fieldName The name of this field, unique within this class.
       @param numDims The number of array dimensions.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createStringArray(String fieldName, int numDims)
    {
	return new ArrayField(fieldName, StringType, numDims);
    }

    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of any
       persistence-capable Java class.

       @param fieldName The name of this field, unique within this class.
       @param className The name of the class that objects referenced by the
       array field will belong to.
       @param numDims The number of array dimensions.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createClassArray(String fieldName, String className,
					 int numDims)
    {
	if (className == null)
	    Utilities.throwNullArgumentException("Field", "createClassArray",
						 "className");
	// The className check runs before construction, so a null className is reported under this
	// method's name.
	return new ArrayField(fieldName, ClassType, className, numDims);
    }

    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of any persistent
       Java class that implements the specified interface.

       @param fieldName The name of this field, unique within this class.
       @param interfaceName The interface that will be implemented by objects
       referenced by the array field.
       @param numDims The number of array dimensions.
       @return This field and its name.
       @see Schema#defineClass
    */
    public static Field createInterfaceArray(String fieldName,
					     String interfaceName, int numDims)
    {
	if (interfaceName == null)
	    Utilities.throwNullArgumentException("Field", "createInterfaceArray",
						 "interfaceName");
	return new ArrayField(fieldName, InterfaceType, interfaceName,
			      numDims);
    }

    /**
       Creates a field that can be written in a persistence-capable
       class and used to hold arrays whose elements are of an
       object-reference type.

       @param fieldName The name of this field, unique within this class.
       @param numDims The number of array dimensions.
       @param referenceType Specifies the reference type for this field.
       @return This field and its name.
       @see Schema#defineClass
       @see ReferenceType
    */
    public static Field createReferenceArray(String fieldName, int numDims,
					     ReferenceType referenceType)
    {
	// Uses the same ReferenceType-plus-enumerated-value encoding as createLazyReference.
	return new ArrayField(fieldName,
			      (byte)(ReferenceType
				     + (byte)referenceType.getEnumeratedValue()),
			      numDims);
    }


	/* Compute the field type enumerated value from the Java primitive class. */
    public static byte getPrimFieldTypeEnum(Class fieldType)
    {
        // Only the eight primitive classes are accepted; any other class, including void, causes a
        // FatalInternalException and therefore terminates the session.
        if (fieldType == byte.class) return ByteType;
        else if (fieldType == char.class) return CharType;
        else if (fieldType == short.class) return ShortType;
        else if (fieldType == int.class) return IntType;
        else if (fieldType == long.class) return LongType;
        else if (fieldType == boolean.class) return BooleanType;
        else if (fieldType == float.class) return FloatType;
        else if (fieldType == double.class) return DoubleType;
        else throw new FatalInternalException("Unrecognized Java primitive type: "
                                              + (Object)(fieldType));
    }

    /**
     * The bound is strict at the base, so only codes 11 through 14 count; the base value 10 itself
     * does not.
     */
    public static final boolean isReferenceType(byte type) {
    	return type > ReferenceType && type <= ReferenceTypeMax;
    }

}
