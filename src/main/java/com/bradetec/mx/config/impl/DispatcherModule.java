package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigChange;

/**
 * One stage of the config change dispatcher: sees each change before the config server sends it to
 * its listeners, and returns false to stop it there.
 */
public abstract class DispatcherModule
{
    /**
     * Owning server, set once in the constructor and available to subclasses.
     */
    protected ConfigServer m_cs;

    public DispatcherModule(ConfigServer configServer)
    {
        m_cs = configServer;
    }

    /**
     * @return true to pass the change on to the next module (and at the end to the listeners)
     */
    public abstract boolean processConfigChange(ConfigChange change);
}
