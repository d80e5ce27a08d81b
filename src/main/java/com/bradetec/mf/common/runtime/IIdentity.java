package com.bradetec.mf.common.runtime;

import com.bradetec.mf.common.config.IElementIdentity;

import java.io.Serializable;

/**
 * The runtime identity of a container or component.
 */
public interface IIdentity extends Serializable, Comparable
{
    /**
     * domain.container for a container; a component identity appends ":ID=component".
     */
    public String getCanonicalName();

    public String getDomainName();

    public String getContainerName();

    /**
     * @return the identity of the configuration element of the container or component.
     */
    public IElementIdentity getConfigIdentity();
}
