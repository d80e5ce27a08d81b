package com.zenvenix.util;

import java.util.Set;

/**
 * <code>OSTreeMapSetView</code> implements a <code>Set</code> view
 * of <i>m</i>.
 */
class OSTreeMapSetView extends OSTreeMapCollectionView implements Set {

    /**
     * Adds only the Set type to the collection view; behaviour is inherited unchanged.
     */
    OSTreeMapSetView (OSTreeMap m, int what)
    {
	super(m, what);
    }
}
