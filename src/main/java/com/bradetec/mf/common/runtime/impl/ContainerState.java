package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.IIdentity;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The state of a container and of its components. A new state is online (3), stamped with the
 * current time, on the host this JVM runs on: the state a running container reports of itself.
 */
public final class ContainerState implements IContainerState, Serializable
{
    private static final long serialVersionUID = 0L;

    private IContainerIdentity m_containerID;
    private short              m_state = 3;
    private long               m_timestamp;
    private String             m_containerHost;
    private ArrayList          m_componentStates = new ArrayList();

    public ContainerState(CanonicalName canonicalName, IElementIdentity configID)
    {
        m_containerID   = new ContainerIdentity(canonicalName, configID);
        m_timestamp     = System.currentTimeMillis();
        m_containerHost = getLocalHostName();
    }

    private static String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            // If the local host name cannot be resolved, this falls back to "localhost" so that
            // building a state never fails.
            return "localhost";
        }
    }

    public IIdentity getRuntimeIdentity()
    {
        return m_containerID;
    }

    public short getState()
    {
        return m_state;
    }

    public void setState(short state)
    {
        // Accepts 0 to 4 inclusive, and getStateString indexes STATE_TEXT with the stored value,
        // so this range has to stay within that array.
        if ( state < 0  ||
             state > 4      )
        {
            throw new IllegalArgumentException("Invalid container state: " + state);
        }
        m_state = state;
    }

    public String getStateString()
    {
        return IContainerState.STATE_TEXT[getState()];
    }

    public long getTimeStamp()
    {
        return m_timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        m_timestamp = timestamp;
    }

    public String getContainerHost()
    {
        return m_containerHost;
    }

    public void setContainerHost(String containerHost)
    {
        m_containerHost = containerHost;
    }

    public synchronized void addComponentState(IComponentState componentState)
    {
        m_componentStates.add(componentState);
    }

    public synchronized IComponentState[] getComponentStates()
    {
        // Returns a copy of the list taken under the lock. Component states added or removed later
        // do not change an array already returned.
        return (IComponentState[]) m_componentStates.toArray(new IComponentState[m_componentStates.size()]);
    }

    public synchronized void removeComponentState(String componentName)
    {
        Iterator iterator = m_componentStates.iterator();
        while (iterator.hasNext())
        {
            IComponentState componentState = (IComponentState) iterator.next();
            // Removes every entry with a matching name, not only the first. A state whose runtime
            // identity is not an IComponentIdentity throws ClassCastException here.
            if (((IComponentIdentity) componentState.getRuntimeIdentity()).getComponentName().equals(componentName))
                iterator.remove();
        }
    }

    public String toString()
    {
        return getStateString();
    }
}
