// Stand-in for the object store's pooled buffer interface (com.zenvenix.imp.PoolElement), written
// from Pool and from GenericObject, the element it pools: a byte buffer with a free-list link and
// the owner it is bound to.
package com.zenvenix.imp;

public interface PoolElement {

    void initialize(int size);

    PoolElement getNext();

    void setNext(PoolElement pelt);

    int getSize();

    void setSize(int size);

    byte[] getData();

    void setData(byte[] data);

    Object getAuxData();

    void setAuxData(Object auxData);
}
