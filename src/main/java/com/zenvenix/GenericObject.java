/*
 * Declares an abstract accessor contract for reading and writing a persistent object's fields by
 * index. It has a getter and a setter for each field kind that Field defines: the eight
 * primitives, strings, class, interface and array fields, lazy references, and embedded class,
 * array, string and lazy-reference-array fields. Every accessor takes a ClassInfo along with the
 * field index, so an index is read against the class description passed in. Callers choose the
 * accessor whose kind matches the field's declared type. No state or behaviour is defined here;
 * subclasses supply both.
 */
package com.zenvenix;

import com.zenvenix.imp.ReferenceType;

abstract public class GenericObject  {
/**
 * Declared to throw ClassNotFoundException, so callers must handle the case where the object's
 * class cannot be loaded.
 */
abstract public java.lang.Class getGenericObjectClass ()          throws ClassNotFoundException;
abstract public byte getByteField (int fieldIndex, ClassInfo classInfo );
abstract public char getCharField (int fieldIndex, ClassInfo classInfo );
abstract public short getShortField (int fieldIndex, ClassInfo classInfo );
abstract public int getIntField (int fieldIndex, ClassInfo classInfo );
abstract public long getLongField (int fieldIndex, ClassInfo classInfo );
abstract public float getFloatField (int fieldIndex, ClassInfo classInfo );
abstract public double getDoubleField (int fieldIndex, ClassInfo classInfo );
abstract public boolean getBooleanField (int fieldIndex, ClassInfo classInfo );
abstract public java.lang.String getStringField (int fieldIndex, ClassInfo classInfo );
abstract public java.lang.Object getClassField (int fieldIndex, ClassInfo classInfo ); 
abstract public java.lang.Object getArrayField (int fieldIndex, ClassInfo classInfo ); 
/**
 * The ReferenceType argument mirrors how Field encodes lazy reference fields: their type byte is
 * Field.ReferenceType plus the reference type's enumerated value, for example 10 + 2 = 12. The
 * same reference type should therefore be passed on get and on set.
 */
abstract public com.zenvenix.imp.Reference getLazyReferenceField (int fieldIndex, ClassInfo classInfo, ReferenceType refType );
abstract public java.lang.Object getInterfaceField (int fieldIndex, ClassInfo classInfo );
abstract public void setByteField (int fieldIndex, byte byteValue, ClassInfo classInfo);
abstract public void setCharField (int fieldIndex, char charValue, ClassInfo classInfo);
abstract public void setShortField (int fieldIndex, short shortValue, ClassInfo classInfo);
abstract public void setIntField (int fieldIndex, int intValue, ClassInfo classInfo);
abstract public void setLazyReferenceField (int fieldIndex, com.zenvenix.imp.Reference refValue, ClassInfo classInfo, ReferenceType refType);
abstract public void setLongField (int fieldIndex, long longValue, ClassInfo classInfo);
abstract public void setFloatField (int fieldIndex, float floatValue, ClassInfo classInfo);
abstract public void setDoubleField (int fieldIndex, double doubleValue, ClassInfo classInfo);
abstract public void setBooleanField (int fieldIndex, boolean booleanValue, ClassInfo classInfo);
abstract public void setStringField (int fieldIndex, java.lang.String stringValue, ClassInfo classInfo);
abstract public void setClassField (int fieldIndex, java.lang.Object classValue, ClassInfo classInfo);
abstract public void setArrayField (int fieldIndex, java.lang.Object arrayValue, ClassInfo classInfo);
abstract public void setInterfaceField (int fieldIndex, java.lang.Object interfaceValue, ClassInfo classInfo);
/**
 * The embedded class and array getters take a default object or array, unlike the plain getters;
 * what is done with it is up to the subclass.
 */
abstract public java.lang.Object getEmbeddedClassField(int fieldIndex, ClassInfo classInfo, IPersistent defaultObj);
abstract public java.lang.Object getEmbeddedArrayField(int fieldIndex, ClassInfo classInfo, Object defaultArray);
/**
 * This is the only embedded getter that takes an encodingStringLimit, and it returns a typed
 * Reference array rather than Object.
 */
abstract public com.zenvenix.imp.Reference []getEmbeddedLazyReferenceArrayField (int fieldIndex, ClassInfo classInfo, int encodingStringLimit, ReferenceType refType );
abstract public java.lang.String getEmbeddedStringField(int fieldIndex, ClassInfo classInfo);
abstract public void setEmbeddedClassField(int fieldIndex, IPersistent classValue, ClassInfo classInfo);
abstract public void setEmbeddedArrayField(int fieldIndex, java.lang.Object arrayValue, ClassInfo classInfo);
abstract public void setEmbeddedLazyReferenceArrayField(int fieldIndex, com.zenvenix.imp.Reference []arrayValue, ClassInfo classInfo, ReferenceType refType);
abstract public void setEmbeddedStringField(int fieldIndex, java.lang.String stringValue, ClassInfo classInfo);
}
