package com.bradetec.mf.common.runtime;

/**
 * Implemented by a component that behaves differently on an enterprise edition broker; its
 * container hands it the access to that state.
 */
public interface IEnterpriseAware
{
    /**
     * The container calls this to hand the component its enterprise state access.
     */
    public void setEnterpriseStateAccess(IEnterpriseStateAccess stateAccess);
}
