package com.zenvenix;

/**
 * Thrown when the server restarts while the session is active.
 */

public final class ServerRestartedException extends RestartableAbortException {
    public ServerRestartedException(String msg) {
        // This is a RestartableAbortException, so handlers for that type also catch it.
        super(msg);
    }
}
