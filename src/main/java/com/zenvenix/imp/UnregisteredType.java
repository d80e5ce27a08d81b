/*
 * Stands in for a persistent object whose class info is not registered, so its contents can't be
 * loaded. The content hooks do nothing, and hashCode throws. Type names come from the reference's
 * AF type code, looked up in the current ObjectManager's schema manager. The constructor sets the
 * reference before hollowing the object.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.Persistent;

final class UnregisteredType
extends com.zenvenix.UnregisteredType {
    public void initializeContents(com.zenvenix.GenericObject genObj) { }
    public void clearContents() { }
    public void flushContents(com.zenvenix.GenericObject genObj) { }

    // hashCode() throws a ClassNotRegisteredException.
    public int hashCode() {
	throw new ClassNotRegisteredException("Attempt to use hashCode() on an instance of com.zenvenix.UnregisteredType.  hashCode() is unusable because the ClassInfo for " + getBasicTypeName() + " is not registered.");
    }
    public boolean equals(Object obj) { return super.equals(obj); }

    public String getBasicTypeName() {
        return buildTypeName(true);
    }
    
    public String getTypeName() {
        return buildTypeName(false);
    }

    /**
     * When basicOnly is true, dims stays 0 and no brackets are appended. For a two-dimensional
     * array of element type T, getTypeName gives "T[][]" and getBasicTypeName gives "T".
     */
    private String buildTypeName(boolean basicOnly) {

        // Get AF type code of the referenced object.
        int typeCode = ref.getAFTypeCode();
        int dims = 0;
        int elt = typeCode;
        
        if (Utilities.isArrayTypeCode(typeCode)) {
            elt = Utilities.arrayElementTypeCode(typeCode);
            if (!basicOnly) {
                dims = Utilities.arrayDimensions(typeCode);
            }
        }

        SchemaManager smgr = ObjectManager.assureCurrent().schemaManager;
        String tname = smgr.getTypeName(elt);

        if (dims > 0) {
            StringBuffer buf = new StringBuffer(tname);
            for (int i = 0; i < dims; i++) {
                buf.append("[]");
            }
            tname = buf.toString();
        }
        return tname;
    }

    public String toString() {
        return "UnregisteredType(" + getTypeName() + ")@" + ref.hashCode();
    }

    /**
     * The reference is set first because the type-name methods read it.
     */
    UnregisteredType(ObjectReference ref) {
        ODIsetRef(ref);
        Persistent.makeHollow(this);
    }
}
