// Stand-in for the connection of the management console to a domain: its directory service, its
// config server and, when the domain runs, its agent manager.
package com.bradetec.ma.gui.domain;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;
import com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.IConfigServer;

/**
 * A connection made with ConfigServerUtility: a ds.xml boot file opens the domain's directory
 * service locally (no MBean server, no agent manager); connection URLs reach a running domain.
 */
public class ConnectionInfo
{
    private String m_domain;
    private String m_url;
    private String m_user;
    private ConfigServerUtility m_csu;
    private IAgentManagerProxy m_agentManager;
    private AgentManagerConnection m_amConnection;
    private int m_timeout = 30;

    public ConnectionInfo(String domain, String url, String user, String password) throws Exception
    {
        m_domain = domain;
        m_url = url;
        m_user = user;
        m_csu = new ConfigServerUtility();
        m_csu.connect(domain, url, user, password, true);
        m_amConnection = new AgentManagerConnection(this);
    }

    public String getDomainName()
    {
        return m_domain;
    }

    public String getURL()
    {
        return m_url;
    }

    public String getUser()
    {
        return m_user;
    }

    public IDirectoryFileSystemService getDirectoryService()
    {
        return m_csu.getDirectoryService();
    }

    public IConfigServer getConfigServer()
    {
        return m_csu.getConfigServer();
    }

    public ConfigServerUtility getConfigServerUtility()
    {
        return m_csu;
    }

    /** The management connection, or null for a local directory service. */
    public IRemoteMBeanServer getMBeanServer()
    {
        return m_csu.getMBeanServer();
    }

    public void setAgentManager(IAgentManagerProxy agentManager)
    {
        m_agentManager = agentManager;
    }

    /** The agent manager's proxy, or null when the domain is not reached at runtime. */
    public IAgentManagerProxy getAgentManager()
    {
        return m_agentManager;
    }

    public AgentManagerConnection getAgentManagerConnection()
    {
        return m_amConnection;
    }

    /** The request timeout, in seconds. */
    public int getTimeout()
    {
        return m_timeout;
    }

    public void disconnect() throws Exception
    {
        m_csu.disconnect();
    }
}
