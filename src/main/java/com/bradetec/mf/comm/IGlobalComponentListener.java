package com.bradetec.mf.comm;

/**
 * Told when a global component (one instance per domain) finds another instance already running.
 */
public interface IGlobalComponentListener
{
    /**
     * @param name The ID of the instance that already exists.
     */
    public void globalComponentAlreadyExists(String name);
}
