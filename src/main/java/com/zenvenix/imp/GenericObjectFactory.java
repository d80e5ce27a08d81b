/*
 * Builds pool elements by asking the ObjectManager passed as auxData for a generic object.
 */
package com.zenvenix.imp;

class GenericObjectFactory implements PoolElementFactory {
 
	@Override
	public PoolElement createObject(Object auxData) {
		return ((ObjectManager)auxData).sv.makeGenericObject();
	}
}
