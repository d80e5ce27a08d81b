package com.bradetec.mf.common.runtime;

/**
 * Keeps the state of named objects and runs the registered controller of each requested
 * transition, telling the registered listeners.
 */
public interface IStateManager
{
    /**
     * @return the current state of the object.
     */
    public short getState(Object obj);

    /**
     * Requests the transition of the object from fromState to desiredState.
     *
     * @return true when the transition took place.
     */
    public boolean requestStateChange(short fromState, short desiredState, Object obj)
        throws NonRecoverableStateChangeException, RecoverableStateChangeException;

    /**
     * Registers the controller that carries out the transition of the object from fromState to
     * desiredState.
     */
    public void registerStateController(IStateController stateController, short fromState,
                                        short desiredState, Object obj);

    /**
     * The object's listeners are told before its controller runs, after the transition and when
     * the controller fails.
     */
    public void registerStateListener(IStateListener stateListener, Object obj);
}
