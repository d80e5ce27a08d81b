/*
 * Encodes lazy references as a 4-byte int location, with -1 reserved as the null encoding and
 * represented by one shared NULL_REF. The constructor allows only one instance, which keeps that
 * NULL_REF unique, so Reference.isNull can compare by identity. References convert to and from
 * big-endian byte arrays, int fields and embedded int arrays of GenericObject, and ObjectAccess
 * slots. The field, array and decode paths turn -1 back into NULL_REF, while makeReference wraps
 * the raw value. resolve requires a transaction in progress on the cluster's ObjectManager before
 * handing the reference to lazy resolution.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.Placement;
import com.zenvenix.util.MapKeys;

/**
 *  A stable offset representation of an object.
 *  Used for transient objects in a Cluster.
 */
public class Ref4ByteLocal extends ReferenceType {
    
    private static Ref4ByteLocal _instance = null;
    static final int    NULL_ENCODING = -1;
    
    public Ref4ByteLocal(int enumVal) {
        super(enumVal);
        // The check and the assignment share the class lock, so two threads constructing at the
        // same time cannot both pass.
        synchronized (Ref4ByteLocal.class) {
            if (_instance != null)
                throw new FatalInternalException("Can not have more than one instances of a ReferenceType.");
            _instance = this;
        }
    }
    
    /**
     * Reads four bytes big-endian starting at offset and fails when fewer than four remain. A
     * stored -1 comes back as a new reference holding -1, not as NULL_REF.
     */
    public Reference makeReference(byte[] rep, int offset) {
        if (rep.length - offset < 4)
            throw new FatalInternalException("Can not make reference with size less than 4");
        int val = makeInt(rep, offset);
        return new Ref4ByteLocalReference(val);
    }
    
    public byte[] getBytes(Reference ref) {
        return getBytes(((Ref4ByteLocalReference)ref).value);
    }
    
    /**
     * Byte 3-i takes bits 8*i to 8*i+7 of the int, so 258 (0x102) gives {0, 0, 1, 2} and -1 gives
     * four 0xFF bytes.
     */
    static byte[] getBytes(int num) {
        byte[] out = new byte[4];
        int l = num;
        for (int i=0;i<4;i++)   {
            l = num >> (8*i) & 0x000000FF;
            out[3-i] = (byte)l;
        }
        return out;
    }
    
    /**
     * Reverses getBytes. The 0xFF mask stops a negative byte from sign-extending, so a byte of
     * 0xFF adds 255 to its position instead of filling every higher bit.
     */
    private static int makeInt(byte[] bytes, int offset) {
        int ret = 0;
        for (int i=0;i<4;i++)   {
            int t = (int)bytes[offset+i] & 0x000000FF;
            ret |= (t << (8*(3-i)));
        }
        return ret;
    }

    public Reference getFieldValue(GenericObject go, int fieldNum, ClassInfo cinfo) {
        int val = go.getIntField(fieldNum, cinfo);
        if (val == NULL_ENCODING)
            return NULL_REF;
        else
            return new Ref4ByteLocalReference(val);
    }

    /**
     * Needs no null branch: NULL_REF carries value -1, so writing it stores NULL_ENCODING.
     */
    public void setFieldValue(Reference reference, GenericObject go, int fieldNum, ClassInfo cinfo) {
        go.setIntField(fieldNum, ((Ref4ByteLocalReference)reference).value, cinfo);
    }
    public Reference[] getArrayFieldValue(int sz, GenericObject go, int fieldNum, ClassInfo cInfo) {
        // Passes a fresh int[sz] to getEmbeddedArrayField, casts the result to int[], and turns
        // each -1 element into NULL_REF.
        int[] rep = (int[])go.getEmbeddedArrayField(fieldNum, cInfo, new int[sz]);
        return createRefArray(rep);
    }

    public void setArrayFieldValue(Reference[] values, GenericObject go, int fieldNum, ClassInfo cInfo) {
        go.setEmbeddedArrayField(fieldNum, createIntArray(values), cInfo);
    }

    private Reference[] createRefArray(int[] rep) {
        Ref4ByteLocalReference[] refs = new Ref4ByteLocalReference[rep.length];
        for (int i=0;i<refs.length;i++) {
            refs[i] = (rep[i] == NULL_ENCODING ? NULL_REF : new Ref4ByteLocalReference(rep[i]));
        }
        return refs;
    }
    private int[] createIntArray(Reference[] rep) {
        int[] values = new int[rep.length];
        for (int i=0;i<rep.length;i++)
            values[i] = ((Ref4ByteLocalReference)rep[i]).value;
        return values;
    }

    public Class getReferenceClass() {
        return Ref4ByteLocalReference.class;
    }

    public int size() {
        return 4;
    }

    public Reference NULL() {
        return NULL_REF;
    }


    public Reference getReference(Object object) {
        ObjectReference value = ObjectManager.getObjectReference(object);
        return getReference(value);
    }
    public Reference getReference(ObjectReference value) {
        // Casting the long location to int keeps only its low 32 bits.
        return new Ref4ByteLocalReference( (int)(value.getLocation()) );
    }

    public Object resolve(Reference reference, com.zenvenix.Cluster cluster, int AFTypecode) {
        return resolve(reference, cluster);
    }
    /**
     * Throws NoTransactionInProgressException when the cluster's session, cast to ObjectManager,
     * has no transaction in progress. Otherwise resolveLazyReference does the work.
     */
    public Object resolve(Reference reference, com.zenvenix.Cluster cluster) {
        long location = ((Ref4ByteLocalReference)reference).value;
        ObjectManager om = (ObjectManager)cluster.getSession();
        if (! om.inTransaction()) throw new NoTransactionInProgressException();
        return om.resolveLazyReference(reference, cluster);
    }

    /**
     * Overwrites the placement, location, type code and element count of an existing
     * MutatingObjRef. Any other ObjectReference type fails the cast.
     */
    public void resolveObjectReference(ObjectReference ref,
                                       Placement place,
                                       Reference reference,
                                       int AFTypeCode,
                                       int arrayElementCount) {
        MutatingObjRef objRef = (MutatingObjRef)ref;
        objRef.place = place;
        objRef.location = ((Ref4ByteLocalReference)reference).value;
        objRef.AFTypeCode = AFTypeCode;
        objRef.arrayElementCount = arrayElementCount;
    }

    public void copy(Reference from, Reference to) {
        if (to == null) throw new IllegalArgumentException("reference \"to\" must not be null");
        ((Ref4ByteLocalReference) from).copyTo((Ref4ByteLocalReference)to);
    }

    public boolean areEqualReferences(Reference reference, ObjectReference objRef) {
        // The int value widens to long before the comparison, so a location outside the int range
        // never matches.
        return objRef.getLocation() == ((Ref4ByteLocalReference)reference).value;
    }

    public ReferenceType childLeafType() {
        return this;
    }

    public boolean isNullEncoding(byte[] rep, int offset, ObjectAccess objectAccess) {
        return ObjectAccess.decodeInt(rep, offset) == NULL_ENCODING;
    }
    public void encodeNull(byte[] rep, int offset, ObjectAccess objectAccess) {
        ObjectAccess.encodeInt(rep, offset, NULL_ENCODING);
    }

    public void encode(byte[] rep, int offset, Reference value, ObjectAccess objectAccess) {
        ObjectAccess.encodeInt(rep, offset, ((Ref4ByteLocalReference)value).value);
    }
    public void encode(byte[] rep, int offset, Reference value) {
        ObjectAccess.encodeInt(rep, offset, ((Ref4ByteLocalReference)value).value);
    }
    public byte[] encodeToByteArray(Reference ref, byte[] buffer) {
        return MapKeys.intToByteArray(((Ref4ByteLocalReference)ref).value, buffer);
    }

    public Reference decode(byte[] rep, int offset, ObjectAccess objectAccess) {
        int value = ObjectAccess.decodeInt(rep, offset);
        return value == NULL_ENCODING ? NULL_REF : new Ref4ByteLocalReference(value);
    }
    public Reference decode(byte[] rep, int offset) {
        int value = ObjectAccess.decodeInt(rep, offset);
        return value == NULL_ENCODING ? NULL_REF : new Ref4ByteLocalReference(value);
    }
    public Reference decode(byte[] rep) {
        int value = MapKeys.byteArrayToInt(rep);
        return value == NULL_ENCODING ? NULL_REF : new Ref4ByteLocalReference(value);
    }


    public ObjectReference createObjectReference(Reference lazyReference, Cluster cluster, int AFTypeCode) {
         return new MutatingObjRef(cluster, ((Ref4ByteLocalReference)lazyReference).value, AFTypeCode);
    }

    /**
     * The constructor permits a single instance, so this is the only object that NULL() and the
     * decoders return for null.
     */
    final Ref4ByteLocalReference NULL_REF = new Ref4ByteLocalReference(NULL_ENCODING);
    
    /**
     * An inner, non-static class, so each reference points to the enclosing Ref4ByteLocal.
     * Equality and hashing use only value, so NULL_REF equals any reference holding -1.
     */
    final class  Ref4ByteLocalReference extends Reference {
        int value;
        Ref4ByteLocalReference() {}
        Ref4ByteLocalReference(int value) {this.value = value;}
        
        public ReferenceType REFTYPE() {return ReferenceType.REF_4BYTE_LOCAL;}
        
        public long getOID() {return (long)value;}
        
        public boolean equals(Object other) {
            if (other == null || ! (other instanceof Ref4ByteLocalReference)) return false;
            return value == ((Ref4ByteLocalReference)other).value;
        }
        public int hashCode() {
            return value;
        }
        public void copyTo(Ref4ByteLocalReference to) {
            to.value = value;
        }
        public String toString() { return "" + value; }
    }
}
