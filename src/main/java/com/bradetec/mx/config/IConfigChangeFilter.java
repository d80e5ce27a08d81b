package com.bradetec.mx.config;

/**
 * Decides which changes reach a config change listener.
 */
public interface IConfigChangeFilter
{
    /**
     * Return false to keep this change from reaching the listener.
     */
    public boolean isConfigChangeEnabled(ConfigChange change);
}
