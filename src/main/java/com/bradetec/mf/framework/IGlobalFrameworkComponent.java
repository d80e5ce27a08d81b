package com.bradetec.mf.framework;

/**
 * A framework component of which one instance (or one fault-tolerant pair) serves the whole
 * domain; the container keeps it under its global ID and lets it check that no other container
 * hosts it too.
 */
public interface IGlobalFrameworkComponent
{
    /**
     * The ID under which the container registers the component, whatever ID it was loaded with.
     */
    public String getGlobalID();

    /**
     * Answers a uniqueness call (IFrameworkComponentContext.makeGlobalComponentUniquenessCall)
     * made by the instance of this component in the container containerID.
     */
    public void uniquenessCheck(String containerID, String callID);
}
