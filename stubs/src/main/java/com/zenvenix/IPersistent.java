// Stand-in for the object store's persistence-capable interface (com.zenvenix.IPersistent),
// written from its callers and implementors (Persistent, the OS collections): the barrier state,
// the object reference, and the three calls that move the fields to and from a GenericObject.
package com.zenvenix;

import com.zenvenix.imp.ObjectReference;

public interface IPersistent {

    ObjectReference ODIgetRef();

    void ODIsetRef(ObjectReference objRef);

    byte ODIgetState();

    void ODIsetState(byte state);

    void initializeContents(GenericObject genericObject);

    void flushContents(GenericObject genericObject);

    void clearContents();
}
