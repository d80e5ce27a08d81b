package com.zenvenix.util.query;

/**
 * QueryIndexMismatchException is a class of exception that is raised when
 * a query has specified an index that contains a different element type
 * than the collection with which it is to be used.
 */
public final class QueryIndexMismatchException extends QueryException {

    /**
     * Constructs an index mismatch exception with the specified message.
     */
    public QueryIndexMismatchException (String msg) {
        // A subclass of QueryException, so handlers for query errors also catch index mismatches.
        super (msg);
    }

}
