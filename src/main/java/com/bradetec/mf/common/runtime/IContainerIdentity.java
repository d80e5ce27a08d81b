package com.bradetec.mf.common.runtime;

/**
 * The runtime identity of a container: domain and container name (local@node) and the identity
 * of its configuration.
 */
public interface IContainerIdentity extends IIdentity
{
    /**
     * @return the node part of the container name, or "".
     */
    public String getNodeName();

    /**
     * @return the container name without its node part.
     */
    public String getLocalContainerName();

    /**
     * @return the canonical name followed by ':', the start of its components' names.
     */
    public String getCanonicalNamePrefix();
}
