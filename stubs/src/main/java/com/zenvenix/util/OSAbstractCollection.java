// Stand-in for the object store's collection view base (com.zenvenix.util.OSAbstractCollection),
// written from its subclasses (OSHashtableCollectionView, OSSmallMap's views), which supply size,
// contains, iterator and remove.
package com.zenvenix.util;

import java.util.AbstractCollection;

public abstract class OSAbstractCollection extends AbstractCollection {
}
