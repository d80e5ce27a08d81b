package com.bradetec.mf.common.runtime;

/**
 * The runtime identity of a component: its container's identity and the component name, as in
 * domain.container:ID=component.
 */
public interface IComponentIdentity extends IContainerIdentity
{
    /** The length of the "ID=" prefix of the component part of a canonical name. */
    public static final int ID_PREFIX_LENGTH = "ID=".length();

    /**
     * The component part of the canonical name, after the "ID=" prefix.
     */
    public String getComponentName();
}
