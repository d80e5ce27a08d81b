package com.bradetec.mf.common.runtime;

/**
 * Told of the state transitions of an object managed by an IStateManager.
 */
public interface IStateListener
{
    /** Called before the controller of a transition runs. */
    public void stateChanging(short currentState, short intendedState);

    /** Called after a transition took place. */
    public void stateChanged(short previousState, short currentState);

    /** Called when the controller of a transition failed. */
    public void stateChangeFailed(short currentState, short intendedState);
}
