package com.zenvenix;

/**
 * Thrown when a server refuses a connection.
 */

public final class ServerRefusedConnectionException extends AbortException {

    public ServerRefusedConnectionException(String msg)
    {
        // This extends AbortException directly, so it is not a RestartableAbortException.
        super( msg );
    }
}
