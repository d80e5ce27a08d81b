package com.bradetec.mf.common.runtime;

/**
 * Carries out one state transition registered with an IStateManager.
 */
public interface IStateController
{
    /**
     * @return true when the transition took place.
     */
    public boolean changeState()
        throws NonRecoverableStateChangeException, RecoverableStateChangeException;
}
