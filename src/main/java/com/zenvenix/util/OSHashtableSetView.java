/*
 * Marks the hashtable collection view as a Set, adding no behavior of its own.
 */
package com.zenvenix.util;

import java.util.Set;

class OSHashtableSetView extends OSHashtableCollectionView implements Set {

	OSHashtableSetView(OSHashtable h2, int enumerateWhat) {
		super(h2, enumerateWhat);
	}

}
