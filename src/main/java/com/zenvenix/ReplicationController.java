package com.zenvenix;

/**
 * The abstract base class for user-written replication controllers.
 * Subclasses may override the <tt>allowedToGetActive()</tt> method.
 */
public abstract class ReplicationController {

    /**
     * Override this method to control whether the local server is allowed
     * to get the active database.
     * The default returns <tt>true</tt>.
     *
     *@return  <tt>true</tt> if the local server is allowed to take the active database;
     * <tt>false</tt> otherwise
     */
    public boolean allowedToGetActive() { return true;}
}
