package com.bradetec.mf.common.runtime;

/**
 * A runtime name of the form domain.container or domain.container:ID=component.
 */
public interface ICanonicalName extends Comparable
{
    /**
     * The full name: domain.container for a container, domain.container:ID=component for a
     * component.
     */
    public String getCanonicalName();

    public String getDomainName();

    public String getContainerName();

    /**
     * @return the component name, or "" for a container.
     */
    public String getComponentName();
}
