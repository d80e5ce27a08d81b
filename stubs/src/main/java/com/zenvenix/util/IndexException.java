// Stand-in for the object store's index error (com.zenvenix.util.IndexException), written from its
// callers: an index path, key class or index state that cannot be used.
package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

public class IndexException extends ObjectStoreException {

    public IndexException(String message) {
        super(message);
    }

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
