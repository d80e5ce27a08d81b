package com.bradetec.mf.common.runtime;

/**
 * Tells a component whether its container's broker connection is an enterprise edition one.
 */
public interface IEnterpriseStateAccess
{
    /**
     * Queried by components that implement IEnterpriseAware for their container's connection.
     */
    public boolean isEnterprise();
}
