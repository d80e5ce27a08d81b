package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * ReferenceType describes a type of reference in the system.
 */
public abstract class ReferenceType
{
  /**
   * DEFAULT is read from this field once, during class initialization. Reassigning REF_4BYTE_LOCAL
   * later does not change DEFAULT.
   */
  public static ReferenceType REF_4BYTE_LOCAL = new Ref4ByteLocal(1); // this is our default

  public static ReferenceType REF_8BYTE_LOCAL = new Ref8ByteLocal(2);

  /**
   * This matches the enumerated values 1 through 4 that getReferenceType(int) accepts.
   */
  public static final int NUM_TYPES = 4;

  /**
   * This declaration must stay below REF_4BYTE_LOCAL. Static fields initialize in textual order,
   * so moved above it DEFAULT would be null.
   */
  public static ReferenceType DEFAULT =  ReferenceType.REF_4BYTE_LOCAL;

  /**
   * The enumerated value identifying this reference type.
   */
  private int enumeratedValue;

  /**
   * Set once by the constructor: 1 for REF_4BYTE_LOCAL and 2 for REF_8BYTE_LOCAL.
   */
  public int getEnumeratedValue()
  {
    return enumeratedValue;
  }

  /**
   * Returns the reference type used for keys.
   * @return ReferenceType
   */
  public static ReferenceType getKeyReferenceType()
  {
    // Keys always use DEFAULT, so reassigning DEFAULT changes the reference type used for every
    // key.
    return DEFAULT;
  }

  /**
   * Matches the class by identity against each singleton's getReferenceClass(), so a subclass of a
   * reference class does not match. Any other class throws UnsupportedOperationException.
   */
  public static int getEnumeratedValue (Class referenceClass)
  {
  if (referenceClass == REF_4BYTE_LOCAL.getReferenceClass()) {
      return REF_4BYTE_LOCAL.enumeratedValue;
    }
    else if (referenceClass == REF_8BYTE_LOCAL.getReferenceClass()) {
      return REF_8BYTE_LOCAL.enumeratedValue;
    }
    else {
     throw new UnsupportedOperationException(referenceClass.getName() + " not supported");
    }

  }

  /**
   * Returns the shared singleton instances, so callers may compare the result with ==.
   */
  public static ReferenceType getReferenceType (Class referenceClass)
  {
  if (referenceClass == REF_4BYTE_LOCAL.getReferenceClass()) {
      return REF_4BYTE_LOCAL;
    }
    else if (referenceClass == REF_8BYTE_LOCAL.getReferenceClass()) {
      return REF_8BYTE_LOCAL;
    }
    else {
     throw new UnsupportedOperationException(referenceClass.getName() + " not supported");
    }

  }
 
  /**
   * Values 3 and 4 resolve to the same instance as 2, so getEnumeratedValue() on the result gives
   * 2 for them. Anything outside 1 to 4 throws.
   */
  public static ReferenceType getReferenceType (int enumeratedValue)
  {

     switch(enumeratedValue) {
     case 1:
      return REF_4BYTE_LOCAL;

     case 2:
      return REF_8BYTE_LOCAL;

     case 3:
      return REF_8BYTE_LOCAL;

     case 4:
      return REF_8BYTE_LOCAL;

     default:
       throw new UnsupportedOperationException("Invalid enumerated value " + enumeratedValue);
     }

  }

/**
 * This is final, and the text follows the enumerated value rather than the runtime class.
 */
public final String toString() {
     switch(getEnumeratedValue()) {
     case 1:
      return "ReferenceType.REF_4BYTE_LOCAL";

     case 2:
      return "ReferenceType.REF_8BYTE_LOCAL";

     case 3:
      return "ReferenceType.REF_8BYTE_LOCAL";

     case 4:
      return "ReferenceType.REF_8BYTE_LOCAL";

     default:
       throw new UnsupportedOperationException("Invalid enumerated value " + enumeratedValue);
     }

  }
  /**
   * The value is stored without validation.
   */
  protected ReferenceType(int enumeratedValue) {
    this.enumeratedValue = enumeratedValue;
  }
  
  /**
   *
   * Get a reference field value of an object;
   * implementations must implement this
   * 
   * @param obj GenericObject
   * @param fieldOffset int
   * @param fieldType ClassInfo
   * @return Reference
   */
  public abstract Reference getFieldValue(GenericObject obj,
					  int fieldOffset, ClassInfo fieldType);

  /** 
   *  get empty array
   * @param size int
   * @return Reference[]
   */
  public Reference[] getEmptyArray(int size) {
    // Each slot is filled by its own NULL() call. A size of 0 gives an empty array, and a negative
    // size throws NegativeArraySizeException.
    Reference[] retval = new Reference[size];
    for (int i = 0; i < size; i++)
      retval[i] = NULL();
    return retval;
  }

  /**
   * implementations must implement this;
   * make a reference from a byte buffer at an offset.
   * 
   * @param bytebuffer byte[]
   * @param offset int
   * @return Reference
   */
  public abstract Reference makeReference(byte[] bytebuffer, int offset);

  /**
   * returns a byte array containing representation of desired Reference
   * 
   * @param ref Reference
   * @return byte[]
   */
  public abstract byte[] getBytes(Reference ref);
  
  /**
   * setFieldValue
   * 
   * @param ref Reference
   * @param obj GenericObject
   * @param fieldOffset int
   * @param fieldType ClassInfo
   */
  public abstract void setFieldValue(Reference ref, GenericObject obj, 
				     int fieldOffset, ClassInfo fieldType);

  /**
   * getReferenceClass
   * 
   * @return Class
   */
  public abstract Class getReferenceClass();

  /**
   * getArrayFieldValue
   * 
   * @param arrayoffset int
   * @param obj GenericObject
   * @param fieldOffset int
   * @param fieldType ClassInfo
   * @return Reference[]
   */
  public abstract Reference[] getArrayFieldValue(int arrayoffset,
                                                 GenericObject obj,
                                                 int fieldOffset,
                                                 ClassInfo fieldType);
  
  /**
   * setArrayFieldValues
   * 
   * @param refs Reference[]
   * @param obj GenericObject
   * @param fieldOffset int
   * @param fieldType ClassInfo
   */
  public abstract void setArrayFieldValue(Reference[] refs,
                                          GenericObject obj,
                                          int fieldOffset,
                                          ClassInfo fieldType);


  /**
   * size
   * 
   * @return int
   */
  public abstract int size();

  /**
   * NULL
   * 
   * @return Reference
   */
  public abstract Reference NULL();

  /**
   * copy
   * 
   * @param srcRef Reference
   * @param destRef Reference
   */
  public abstract void copy(Reference srcRef, Reference destRef);

  public abstract boolean areEqualReferences(Reference ref, 
					     ObjectReference oref);
  
  /**
   * resolve
   * 
   * @param ref Reference
   * @param cluster com.zenvenix.Cluster
   * @param refcount int
   * @return Object
   */
  public abstract Object resolve(Reference ref, 
				 com.zenvenix.Cluster cluster, 
				 int refcount);
  
  /**
   * resolve
   * 
   * @param ref Reference
   * @param cluster com.zenvenix.Cluster
   * @return Object
   */
  public abstract Object resolve(Reference ref, 
				 com.zenvenix.Cluster cluster);

  /**
   * getReference
   * 
   * @param objectbeingcreated Object
   * @return Reference
   */
  public abstract Reference getReference(Object objectbeingcreated);

  /**
   * getReference
   * 
   * @param objRef ObjectReference
   * @return Reference
   */
  public abstract Reference getReference(ObjectReference objRef);

  /** 
   * For ReferenceType types which nest, exposes the leaf type.
   * @return ReferenceType
   */
  public abstract ReferenceType childLeafType();

  /** 
   * resolveObjectReference
   * @param objRef ObjectReference
   * @param placement Placement
   * @param refBuff Reference
   * @param objSize int
   * @param refCount int 
   */

  public abstract void resolveObjectReference(ObjectReference objRef, 
					      Placement placement,
					      Reference refBuff,
					      int objSize,
					      int refCount);
  /**
   * The bytes written here at dstOffset must be recognized by isNullEncoding at the same offset.
   */
  public abstract void encodeNull(byte[] dst, int dstOffset, ObjectAccess oa);

  public abstract boolean isNullEncoding(byte[] src, int srcOffset, ObjectAccess oa);

  /** The purpose of this method is to copy a persisted reference into a byte[].
   * 
   * @param inRef Reference
   * @param dest byte[]
   * @return byte[]
   */
  public abstract byte[] encodeToByteArray(Reference inRef, byte[] dest);

  /* main entry point for encode methods of subclasses */
  public abstract void encode(byte[] dst, int dstOffset, Reference inRef, ObjectAccess objectAccess);
  public abstract void encode(byte[] dst, int dstOffset, Reference inRef);

  public abstract Reference decode(byte[] src, int srcOffset, ObjectAccess objectAccess);
  public abstract Reference decode(byte[] src, int srcOffset);
  public abstract Reference decode(byte[] src);

  /* The purpose of this is to produce an objectReference from which yet another Reference 
   * can be made.
   * @param fillBuff Reference
   * @param clu Cluster
   * @param objSize int the length of the object
   * @return ObjectReference
   */
  public abstract ObjectReference createObjectReference(Reference fillBuff, Cluster clu, int objSize);

}
