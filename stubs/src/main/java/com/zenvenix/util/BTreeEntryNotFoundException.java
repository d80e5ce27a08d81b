// Stand-in for the object store's missing B-tree entry error
// (com.zenvenix.util.BTreeEntryNotFoundException), written from its callers: thrown when a key or
// a key/value pair is not in the tree, caught by the collections that look entries up.
package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

public class BTreeEntryNotFoundException extends ObjectStoreException {

    public BTreeEntryNotFoundException() {
        super("B-tree entry not found");
    }
}
