/*
 * Encodes lazy references as an 8-byte long location, with -1 reserved as the null encoding and
 * represented by one shared NULL_REF. Only one instance may be constructed, which keeps NULL_REF
 * unique so identity checks against NULL() hold. References convert to and from big-endian byte
 * arrays, long fields and embedded long arrays of GenericObject, and ObjectAccess slots. The
 * field, array and decode paths turn -1 into NULL_REF, while both makeReference overloads wrap the
 * raw value. resolve requires a transaction in progress on the cluster's ObjectManager before lazy
 * resolution.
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
public class Ref8ByteLocal extends ReferenceType {
    
    private static Ref8ByteLocal _instance = null;
    static final long NULL_ENCODING = -1;

    public Ref8ByteLocal(int enumVal) {
        super(enumVal);
        // The check and the assignment share the class lock, so concurrent constructors cannot
        // both register.
        synchronized (Ref8ByteLocal.class) {
            if (_instance != null)
                throw new FatalInternalException("Can not have more than one instances of a ReferenceType.");
            _instance = this;
        }
    }
    
    /**
     * Reads eight bytes big-endian from offset after checking that at least eight remain. The long
     * overload below does no check and no -1 mapping.
     */
    public Reference makeReference(byte[] rep, int offset) {
        if (rep.length - offset < 8)
            throw new FatalInternalException("Can not make reference with size less than 8");
        long val = makeLong(rep, offset);
        return new Ref8ByteLocalReference(val);
    }

    public Reference makeReference(long val) {
        return new Ref8ByteLocalReference(val);
    }

    
    public byte[] getBytes(Reference ref) {
        return getBytes(((Ref8ByteLocalReference)ref).value);
    }
    
    /**
     * Byte 7-i holds bits 8*i to 8*i+7, so 1 gives seven zero bytes followed by 1, and -1 gives
     * eight 0xFF bytes.
     */
    static byte[] getBytes(long num) {
        byte[] out = new byte[8];
        long l = num;
        for (int i=0;i<8;i++)   {
            l = (num >> (8*i) & 0xFF);
            out[7-i] = (byte)l;
        }
        return out;
    }
    
    /**
     * Formats len bytes from offset as lowercase hex without leading zeros, after a prefix holding
     * the offset in hex. For example, bytes 0x0A and 0xFF at offset 16 with len 2 give
     * "(offs=10):a,ff".
     */
    static String bytesToString(byte[] bytes, int offset, int len) {
        StringBuffer buff = new StringBuffer(len);
        buff.append("(offs=" + Integer.toHexString(offset) + "):");
        for (int i=offset;i<offset+len;i++)
            buff.append("" + Integer.toHexString( ((int)bytes[i])&0xFF ) + (i < offset+len-1 ? "," : ""));
        return buff.toString();
    }

    /**
     * Masking with 0xFF after widening to long keeps a byte such as 0xFF at 255 instead of
     * sign-extending it across the result.
     */
    private static long makeLong(byte[] bytes, int offset) {
        long ret = 0;
        for (int i=0;i<8;i++)   {
            long t = (long)bytes[offset+i] & 0xFF;
            ret |= (t << (8*(7-i)));
        }
        return ret;
    }

    public Reference getFieldValue(GenericObject go, int fieldNum, ClassInfo cinfo) {
        long val = go.getLongField(fieldNum, cinfo);
        if (val == NULL_ENCODING)
            return NULL_REF;
        else
            return new Ref8ByteLocalReference(val);
    }

    /**
     * NULL_REF holds -1, so storing it writes NULL_ENCODING without a separate branch.
     */
    public void setFieldValue(Reference reference, GenericObject go, int fieldNum, ClassInfo cinfo) {
        go.setLongField(fieldNum, ((Ref8ByteLocalReference)reference).value, cinfo);
    }

    public Reference[] getArrayFieldValue(int sz, GenericObject go, int fieldNum, ClassInfo cInfo) {
        // Passes a fresh long[sz] to getEmbeddedArrayField, casts the result to long[], and maps
        // each -1 element to NULL_REF.
        long[] rep = (long[])go.getEmbeddedArrayField(fieldNum, cInfo, new long[sz]);
        return createRefArray(rep);
    }

    public void setArrayFieldValue(Reference[] values, GenericObject go, int fieldNum, ClassInfo cInfo) {
        go.setEmbeddedArrayField(fieldNum, createLongArray(values), cInfo);
    }

    private Reference[] createRefArray(long[] rep) {
        Ref8ByteLocalReference[] refs = new Ref8ByteLocalReference[rep.length];
        for (int i=0;i<refs.length;i++) {
            refs[i] = (rep[i] == NULL_ENCODING ? NULL_REF : new Ref8ByteLocalReference(rep[i]));
        }
        return refs;
    }
    private long[] createLongArray(Reference[] rep) {
        long[] values = new long[rep.length];
        for (int i=0;i<rep.length;i++)
            values[i] = ((Ref8ByteLocalReference)rep[i]).value;
        return values;
    }
    
    public Class getReferenceClass() {
        return Ref8ByteLocalReference.class;
    }
    
    public int size() { return 8; }
    
    public Reference NULL() {
        return NULL_REF;
    }

    public Reference getReference(Object object) {
        ObjectReference value = ObjectManager.getObjectReference(object);
        return getReference(value);
    }
    public Reference getReference(ObjectReference value) {
        return new Ref8ByteLocalReference(value.getLocation());
    }

    public Object resolve(Reference reference, com.zenvenix.Cluster cluster, int AFTypecode) {
        return resolve(reference, cluster);
    }
    /**
     * Throws NoTransactionInProgressException unless the cluster's ObjectManager session has a
     * transaction in progress. Otherwise resolveLazyReference resolves the reference.
     */
    public Object resolve(Reference reference, com.zenvenix.Cluster cluster) {
        long location = ((Ref8ByteLocalReference)reference).value;
        ObjectManager om = (ObjectManager)cluster.getSession();
        if (! om.inTransaction()) throw new NoTransactionInProgressException();
        return om.resolveLazyReference(reference, cluster);
    }

    
    /**
     * Overwrites placement, location, type code and element count on an existing MutatingObjRef.
     * Any other ObjectReference type fails the cast.
     */
    public void resolveObjectReference(ObjectReference ref,
                                       Placement place,
                                       Reference reference,
                                       int AFTypeCode,
                                       int arrayElementCount) {
        MutatingObjRef objRef = (MutatingObjRef)ref;
        objRef.place = place;
        objRef.location = ((Ref8ByteLocalReference)reference).value;
        objRef.AFTypeCode = AFTypeCode;
        objRef.arrayElementCount = arrayElementCount;
    }

    public void copy(Reference from, Reference to) {
        if (to == null) throw new IllegalArgumentException("reference \"to\" must not be null");
        ((Ref8ByteLocalReference)from).copyTo((Ref8ByteLocalReference)to);
    }

    /**
     * Both sides are longs, so the location is compared with no narrowing.
     */
    public boolean areEqualReferences(Reference reference, ObjectReference objRef) {
        return objRef.getLocation() == ((Ref8ByteLocalReference)reference).value;
    }

    public ReferenceType childLeafType() {
        return this;
    }

    public boolean isNullEncoding(byte[] rep, int offset, ObjectAccess objectAccess) {
        return ObjectAccess.decodeLong(rep, offset) == NULL_ENCODING;
    }
    public void encodeNull(byte[] rep, int offset, ObjectAccess objectAccess) {
        ObjectAccess.encodeLong(rep, offset, NULL_ENCODING);
    }

    /**
     * An identity test against the shared NULL_REF sends null through encodeNull. NULL_REF holds
     * -1, so both branches write the same bytes for it.
     */
    public void encode(byte[] rep, int offset, Reference value, ObjectAccess objectAccess) {
        if (value == NULL_REF)
            encodeNull(rep, offset, objectAccess);
        else
            ObjectAccess.encodeLong(rep, offset, ((Ref8ByteLocalReference)value).value);
    }
    public void encode(byte[] rep, int offset, Reference value) {
        if (value == NULL_REF)
            ObjectAccess.encodeLong(rep, offset, NULL_ENCODING);
        else
            ObjectAccess.encodeLong(rep, offset, ((Ref8ByteLocalReference)value).value);
    }
    public byte[] encodeToByteArray(Reference ref, byte[] buffer) {
        return MapKeys.longToByteArray(((Ref8ByteLocalReference)ref).value, buffer);
    }

    public Reference decode(byte[] rep, int offset, ObjectAccess objectAccess) {
        long value = ObjectAccess.decodeLong(rep, offset);
        return value == NULL_ENCODING ? NULL_REF : new Ref8ByteLocalReference(value);
    }
    public Reference decode(byte[] rep, int offset) {
        long value = ObjectAccess.decodeLong(rep, offset);
        return value == NULL_ENCODING ? NULL_REF : new Ref8ByteLocalReference(value);
    }
    /**
     * Reads the whole array with MapKeys.byteArrayToLong instead of reading at an offset, and
     * still maps -1 to NULL_REF.
     */
    public Reference decode(byte[] rep) {
        long value = MapKeys.byteArrayToLong(rep);
        return value == NULL_ENCODING ? NULL_REF : new Ref8ByteLocalReference(value);
    }

    public ObjectReference createObjectReference(Reference lazyReference, Cluster cluster, int AFTypeCode) {
         return new MutatingObjRef(cluster, ((Ref8ByteLocalReference)lazyReference).value, AFTypeCode);
    }

    /**
     * Because only one instance exists, this is the single object that NULL() and every decoder
     * return for null.
     */
    final Ref8ByteLocalReference NULL_REF = new Ref8ByteLocalReference(NULL_ENCODING);
    
    /**
     * A non-static inner class, so each reference points to the enclosing Ref8ByteLocal. Equality
     * compares only value.
     */
    final class  Ref8ByteLocalReference extends Reference {
        long value;
        Ref8ByteLocalReference() {}
        Ref8ByteLocalReference(long value) {this.value = value;}
        
        public ReferenceType REFTYPE() {return ReferenceType.REF_8BYTE_LOCAL;}
        
        public long getOID() {return value;}
        
        public boolean equals(Object other) {
            if (other == null || ! (other instanceof Ref8ByteLocalReference)) return false;
            return value == ((Ref8ByteLocalReference)other).value;
        }
        /**
         * XORs the high 32 bits into the low 32, so values that differ only in the high word still
         * hash differently. For -1 the two halves cancel and the hash is 0.
         */
        public int hashCode() {
            return (int)(value ^ (value >>> 32));
        }
        
        public void copyTo(Ref8ByteLocalReference to) {
            to.value = value;
        }

        public String toString() { return "" + value; }
    }

}
