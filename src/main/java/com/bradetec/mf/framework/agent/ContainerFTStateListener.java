package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.IStateListener;

/**
 * Logs the fault-tolerant state changes of a container and, when a standby container takes over
 * (standby to active), marks the container as failing over and sends the AGENT's failover
 * notification.
 */
final class ContainerFTStateListener implements IStateListener
{
    private ContainerImpl m_container;

    ContainerFTStateListener(ContainerImpl container)
    {
        m_container = container;
    }

    public void stateChanging(short currentState, short intendedState)
    {
        // Only the 3-to-2 takeover sets the flag; stateChanged or stateChangeFailed clears it.
        if (currentState == 3 && intendedState == 2)
        {
            m_container.setFailingOver(true);
            m_container.logMessage(null, "Failing over: standby container becoming active...", 2);
        }
    }

    public void stateChanged(short previousState, short currentState)
    {
        m_container.logMessage(null, "FT container state: \"" + IFaultTolerantState.STATE_TEXT[currentState] + '"', 3);
        // The failover notification goes out only once the change has completed, never from
        // stateChanging.
        if (previousState == 3 && currentState == 2)
        {
            m_container.setFailingOver(false);
            m_container.sendFailoverNotification();
        }
    }

    public void stateChangeFailed(short currentState, short intendedState)
    {
        // Cleared on any failed change, so a failed takeover never leaves the container marked as
        // failing over.
        m_container.setFailingOver(false);
        m_container.logMessage(null, "FT container failed to change state from \"" + IFaultTolerantState.STATE_TEXT[currentState]
                               + "\" to \"" + IFaultTolerantState.STATE_TEXT[intendedState] + '"', 1);
    }
}
