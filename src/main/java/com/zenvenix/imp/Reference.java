package com.zenvenix.imp;

/**
 * All lazy references are represented as subclass of the abstract class Reference.
 */
public abstract class Reference  {

    /**
     * Both sides must share a ReferenceType, so that type's copy can cast each to its own
     * reference class.
     */
    public void copyTo(Reference other) {
        if (other.REFTYPE() != REFTYPE())
            throw new IllegalArgumentException("Can not copy to an incompatible reference type");
        REFTYPE().copy(this, other);
    }

    public boolean equalsObjectReference(ObjectReference objRef) {
        return REFTYPE().areEqualReferences(this, objRef);
    }
    
    public byte[] getBytes() {
        return REFTYPE().getBytes(this);
    }
    
    public Object resolve(com.zenvenix.Cluster cluster, int AFTypeCode) {
        return REFTYPE().resolve(this, cluster, AFTypeCode);
    }
    public Object resolve(com.zenvenix.Cluster cluster) {
        return REFTYPE().resolve(this, cluster);
    }

    
    /**
     * Returns the OID the object that this reference represents.
     * @return OID of the object this reference references.
     */
    public abstract long getOID();
    
    public ObjectReference createObjectReference(Cluster cluster, int AFTypeCode) {
        return REFTYPE().createObjectReference(this, cluster, AFTypeCode);
    }
    
    /**
     * The ReferenceType of a reference instance must never change.
     */
    public abstract ReferenceType REFTYPE();

    /**
     * Identity test: only the type's shared NULL instance counts. Any other reference holding the
     * null value returns false.
     */
    public boolean isNull() { return this == REFTYPE().NULL(); }
}
