// Stand-in for the object store's reference offsets enumeration
// (com.zenvenix.imp.ObjectReferencesEnumeration), written from its two implementations in
// SchemaManager and from GenericObject and ObjectManager, which walk the reference slots of an
// object's stored form with it.
package com.zenvenix.imp;

public interface ObjectReferencesEnumeration {

    boolean hasMoreElements();

    /**
     * Returns the byte offset of the next reference slot.
     */
    int nextElement();

    boolean isLazyRef();

    ReferenceType getLazyRefType();
}
