// Stand-in for the object store's pool element factory (com.zenvenix.imp.PoolElementFactory),
// written from Pool and GenericObjectFactory.
package com.zenvenix.imp;

public interface PoolElementFactory {

    PoolElement createObject(Object auxData);
}
