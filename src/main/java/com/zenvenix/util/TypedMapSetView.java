/*
 * Marks the collection view as a Set; all behaviour comes from TypedMapCollectionView.
 */
package com.zenvenix.util;

import java.util.Set;

class TypedMapSetView
    extends TypedMapCollectionView
    implements Set
{

    TypedMapSetView(TypedMap t, int what) {
	super(t, what);
    }
}
