package com.bradetec.mf.framework.util;

import com.bradetec.mf.common.runtime.IStateController;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the state of one object (the object argument of the IStateManager methods is not used)
 * among a fixed set of states. A requested transition runs the controller registered for it (none
 * registered: the transition takes place), tells the listeners and wakes whoever waits on this
 * object.
 */
public class StateManager implements IStateManager
{
    /**
     * The valid states; every state check scans this array, so it must not be null.
     */
    private short[] m_states;
    private short m_state;
    private HashMap m_controllers = new HashMap();
    private ArrayList m_listeners = new ArrayList();

    public StateManager(short[] states, short initialState)
    {
        m_states = states;
        if (!isValidState(initialState))
        {
            throw new IllegalArgumentException("Invalid state: " + initialState);
        }
        m_state = initialState;
    }

    public synchronized short getState(Object obj)
    {
        return m_state;
    }

    /**
     * @return false when the current state is not fromState or the controller refused the change
     */
    public synchronized boolean requestStateChange(short fromState, short desiredState, Object obj)
        throws NonRecoverableStateChangeException, RecoverableStateChangeException
    {
        // Only the target is validated: m_state always holds a valid state, so an unknown
        // fromState fails the comparison below and returns false.
        if (!isValidState(desiredState))
        {
            throw new IllegalArgumentException("Invalid state: " + desiredState);
        }
        if (fromState != m_state)
        {
            return false;
        }

        // Listeners are copied first, so one registered from a callback on this thread is first
        // called on the next request.
        IStateListener[] listeners = (IStateListener[])m_listeners.toArray(new IStateListener[m_listeners.size()]);
        for (int i = 0; i < listeners.length; i++)
        {
            listeners[i].stateChanging(m_state, desiredState);
        }

        IStateController controller = (IStateController)m_controllers.get(key(fromState, desiredState));
        // With no controller the change always succeeds; a controller returning false leaves the
        // state as it was.
        boolean changed = (controller == null) ? true : controller.changeState();

        // m_state still holds the old state during stateChanged, and getState returns it until the
        // assignment below.
        for (int i = 0; i < listeners.length; i++)
        {
            if (changed)
            {
                listeners[i].stateChanged(m_state, desiredState);
            }
            else
            {
                listeners[i].stateChangeFailed(m_state, desiredState);
            }
        }

        if (changed)
        {
            m_state = desiredState;
            // Waiters are woken only on success and only after the new state is set.
            notifyAll();
        }
        return changed;
    }

    public synchronized void registerStateController(IStateController stateController, short fromState,
                                                     short desiredState, Object obj)
    {
        if (!isValidState(fromState) || !isValidState(desiredState))
        {
            throw new IllegalArgumentException("Invalid state transition: " + fromState + " to " + desiredState);
        }
        // One controller per transition; registering the same pair again replaces the previous
        // one.
        m_controllers.put(key(fromState, desiredState), stateController);
    }

    public synchronized void registerStateListener(IStateListener stateListener, Object obj)
    {
        if (!m_listeners.contains(stateListener))
        {
            m_listeners.add(stateListener);
        }
    }

    private boolean isValidState(short state)
    {
        for (int i = 0; i < m_states.length; i++)
        {
            if (m_states[i] == state)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * E.g. 1 to 12 gives "1,12"; the comma keeps it apart from 11 to 2, "11,2".
     */
    private static String key(short fromState, short desiredState)
    {
        return fromState + "," + desiredState;
    }
}
