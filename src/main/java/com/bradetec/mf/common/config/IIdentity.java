package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * The identity of an entity (element or directory) of the directory service.
 */
public interface IIdentity extends Serializable
{
    /**
     * @return the full name of the entity
     */
    public String getName();
}
