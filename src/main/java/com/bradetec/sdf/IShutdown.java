package com.bradetec.sdf;

/**
 * Implemented by a container that can be shut down from outside the JVM: the diagnostics manager
 * calls it when a shutdown request file appears in the working directory.
 */
public interface IShutdown
{
    /**
     * Asks for a shutdown.
     * @param callerID the token given by the requester (the container's start timestamp); the
     * container ignores requests whose token does not match its own
     */
    public void shutdownCallback(long callerID);
}
