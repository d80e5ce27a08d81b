// Stand-in for the object store's B-tree node factory base (com.zenvenix.util.AbstractNodeFactory),
// written from BTreeNodeFactory and its two implementations: builds the node class chosen for one
// pair of reference type and key type.
package com.zenvenix.util;

public abstract class AbstractNodeFactory {

    /**
     * A new node of the factory's class for btree; with a null btree a bare instance that is not
     * attached to a tree.
     */
    public abstract BTreeNode createNode(BTreeImpl btree);

    public abstract Class getNodeClass();
}
