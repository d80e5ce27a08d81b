package com.bradetec.mf.comm;

/**
 * Callbacks of the comm layer on the state of a connection.
 */
public interface IConnectionListener
{
    /**
     * Called once the connection has been re-established.
     *
     * @param connID The connection ID (routing node name) of the new connection.
     */
    public void onReconnect(String connID);

    /**
     * Called when the connection has been lost.
     */
    public void onDisconnect();

    /**
     * Called when the connection failed and will not be recovered.
     *
     * @param e The exception that caused the failure, or null.
     */
    public void onFailure(Exception e);
}
