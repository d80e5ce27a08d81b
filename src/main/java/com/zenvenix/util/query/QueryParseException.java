package com.zenvenix.util.query;

/**
 * QueryParseException is a class of exception that is raised when
 * a problem is located in a query expression being
 * parsed by the system.  This includes both lexical
 * and grammatical errors.
 */
public class QueryParseException extends QueryException {

    /**
     * Creates an exception with a description of the error.
     */
    public QueryParseException (String message) {
        // Lexical and grammatical errors alike are reported as this QueryException subclass.
        super (message);
    }

}
