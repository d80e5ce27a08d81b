// Stand-in for com.bradetec.ma.gui.domain.AgentManagerConnection of the management console: the
// console's view of the domain's runtime through the agent manager.
package com.bradetec.ma.gui.domain;

import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.IIdentity;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Name conversions go through the config server (a name it cannot convert gives
 * IllegalArgumentException); runtime questions go to the agent manager and fail with
 * IllegalStateException when the connection has none (a local directory service).
 * Listeners hear of each state passed to fireStateChanged.
 */
public class AgentManagerConnection
{
    private ConnectionInfo m_connection;
    private List m_listeners = new ArrayList();

    public AgentManagerConnection(ConnectionInfo connection)
    {
        m_connection = connection;
    }

    private IConfigServer server()
    {
        return m_connection.getConfigServer();
    }

    private IAgentManagerProxy agentManager()
    {
        IAgentManagerProxy am = m_connection.getAgentManager();
        if (am == null)
        {
            throw new IllegalStateException("The connection to " + m_connection.getDomainName() + " has no agent manager.");
        }
        return am;
    }

    public String storageToLogical(String storageName)
    {
        try
        {
            return server().storageToLogical(storageName);
        }
        catch (ConfigServiceException e)
        {
            throw new IllegalArgumentException("no logical name of " + storageName + ": " + e.getMessage());
        }
    }

    public String logicalToStorage(String logicalName)
    {
        try
        {
            return server().logicalToStorage(logicalName);
        }
        catch (ConfigServiceException e)
        {
            throw new IllegalArgumentException("no storage name of " + logicalName + ": " + e.getMessage());
        }
    }

    /** The logical name of the configuration of a runtime object (its getConfigID, as logical). */
    public String runtimeIDToConfigName(String runtimeID)
    {
        Object configID = agentManager().invoke(runtimeID, "getConfigID", new Object[0], new String[0], Boolean.FALSE,
                                                new Long(m_connection.getTimeout() * 1000L));
        return (configID == null) ? null : storageToLogical(configID.toString());
    }

    /** The state of the container of that runtime name, or null. */
    public IContainerState getContainerStateByRuntimeID(String runtimeID)
    {
        IState[] states = agentManager().getCollectiveState();
        for (int i = 0; states != null && i < states.length; i++)
        {
            if (states[i] instanceof IContainerState
                && states[i].getRuntimeIdentity().getCanonicalName().equals(runtimeID))
            {
                return (IContainerState)states[i];
            }
        }
        return null;
    }

    /**
     * The identities of the online components whose configuration is of the given type; a
     * component whose configuration cannot be read is left out.
     */
    public IIdentity[] getActiveComponentIdentitiesByPluginType(String type)
    {
        ArrayList result = new ArrayList();
        IState[] states = agentManager().getCollectiveState();
        for (int i = 0; states != null && i < states.length; i++)
        {
            if (!(states[i] instanceof IContainerState))
            {
                continue;
            }
            IComponentState[] components = ((IContainerState)states[i]).getComponentStates();
            for (int j = 0; components != null && j < components.length; j++)
            {
                if (components[j].getState() != 3)
                {
                    continue;
                }
                IIdentity id = components[j].getRuntimeIdentity();
                try
                {
                    String configName = runtimeIDToConfigName(id.getCanonicalName());
                    IConfigBean bean = (configName == null) ? null : (IConfigBean)server().loadConfigElement(configName);
                    if (bean != null && bean.getConfigType().getName().equals(type))
                    {
                        result.add(id);
                    }
                }
                catch (ConfigServiceException e)
                {
                    continue;
                }
                catch (IllegalArgumentException e)
                {
                    continue;
                }
            }
        }
        return (IIdentity[])result.toArray(new IIdentity[result.size()]);
    }

    public synchronized void addStateChangeListener(StateChangeListener listener)
    {
        m_listeners.add(listener);
    }

    public synchronized void removeStateChangeListener(StateChangeListener listener)
    {
        m_listeners.remove(listener);
    }

    public void fireStateChanged(IState state)
    {
        StateChangeListener[] listeners;
        synchronized (this)
        {
            listeners = (StateChangeListener[])m_listeners.toArray(new StateChangeListener[m_listeners.size()]);
        }
        StateChangeEvent event = new StateChangeEvent(this, state);
        for (int i = 0; i < listeners.length; i++)
        {
            listeners[i].domainStateChanged(event);
        }
    }
}
