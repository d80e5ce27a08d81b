package com.zenvenix.util.query;

import com.zenvenix.ObjectStoreException;

/**
 * QueryException is a class of exception that is raised when an
 * implementation or use error occurs that can be detected at run-time.
 */
public class QueryException extends ObjectStoreException {

    /**
     * Creates an exception with a description of the error.
     */
    public QueryException (String message) {
        // Extends ObjectStoreException, so handlers for that also catch query errors.
        super (message);
    }

}
