package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.MFSecurityException;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

/**
 * Class used to manage ConnectorClient instances used in JNDI connections.
 * 
 */
public final class MFConnectionManager implements IExceptionListener {
    
    /**
     * Hashtable that contains all currently shared connection managers.
     * The key of the table is built from the connection parameters (urls, user, password, node, domain and timeouts).
     * The value of the table is the connection manager instance associated with that key.
     */
    private static Hashtable s_managers = new Hashtable();
    
    /**
     * Utility in charge of managing locks used to serialize connection related operations.
     */
    private static LockManager s_lockManager = new LockManager();
    
    //=============================================================================================================
    // Instance fields
    //=============================================================================================================
    
    /**
     * Connector used by this connection manager
     */
    private ConnectorClient m_connector = null;
    
    /**
     * The environment params used to obtain the above connector.
     */
    private Hashtable m_env;

    /**
     * Timeout used when connecting.
     */
    private long   m_connectTimeout;

    private long   m_socketConnectTimeout;
    
    private long m_initialConnectTimeout;
    
    private long   m_requestTimeout;
    
    /**
     * Node to connect to when configuring connection to the MF system through the DRA.
     */
    private String m_draNode;
    
    /**
     * Connection assigned to this manager.
     */
    MFConnection m_connection = null;

    /**
     * The ID of the manager.
     */
    private String m_id;
    
    /**
     * The reference count for the connector used on the connection.
     */
    private int m_referenceCount;

    /**
     * The flag that indicates whether the lock manager should be used.
     */
    private final boolean useLockManager;
    
    
    //=============================================================================================================
    // Public API for this class
    //=============================================================================================================
    
    private static String keyPart(String s)
    {
        return s == null ? "-" : s.length() + ":" + s;
    }

    static MFConnectionManager getManager(String urls, String user, String password, String draNode, String domainName, long idleTimeout,
                                          String connectTimeout, String socketConnectTimeout, String requestTimeout, boolean ... useLockManager)
        throws NamingException
    {
        // Key for sharing managers. Each part is length prefixed, so different parameter sets
        // always map to different keys.
        String ID = keyPart(urls) + keyPart(user) + keyPart(password) + keyPart(draNode) + keyPart(domainName)
                    + keyPart(String.valueOf(idleTimeout)) + keyPart(connectTimeout) + keyPart(socketConnectTimeout)
                    + keyPart(requestTimeout);
        MFConnectionManager manager;

        // The varargs flag defaults to true when omitted. Shared managers are reference counted;
        // unshared ones are never put in s_managers.
        if (useLockManager == null || useLockManager.length == 0 || useLockManager[0] == true)
        {
            synchronized (s_lockManager.getLock(ID))
            {
                manager = (MFConnectionManager) s_managers.get(ID);

                if (manager == null)
                {
                    // The timeout strings are parsed here; a null or non-numeric value throws
                    // NumberFormatException.
                    manager = new MFConnectionManager(urls, user, password, draNode, domainName, idleTimeout, Long.valueOf(connectTimeout),
                                                      Long.valueOf(socketConnectTimeout), Long.valueOf(requestTimeout), ID, true);
                    s_managers.put(ID, manager);
                }
                else
                {
                    manager.incRefCount();
                }
            }
        }
        else
        {
            manager = new MFConnectionManager(urls, user, password, draNode, domainName, idleTimeout, Long.valueOf(connectTimeout),
                                              Long.valueOf(socketConnectTimeout), Long.valueOf(requestTimeout), ID, false);
        }

        return manager;
    }
    
    /**
     * Connects eagerly, so a failure propagates as a NamingException or AuthenticationException
     * and no manager is created.
     */
    MFConnectionManager(String urls, String user, String password, String draNode, String domainName, long idleTimeout,
                        long connectTimeout,
                        long socketConnectTimeout,
                        long requestTimeout,
                        String ID, boolean useLockManager) throws NamingException
    {
        this.useLockManager = useLockManager;
        m_id = ID;
        m_connectTimeout = connectTimeout;
        m_socketConnectTimeout = socketConnectTimeout;
        m_initialConnectTimeout = connectTimeout;
        m_requestTimeout = requestTimeout;
        m_draNode = draNode;
        
        m_referenceCount = 1;
            
        m_env = new Hashtable();
        m_env.put("ConnectionURLs", urls);
        m_env.put("DefaultUser", user == null ? "" : user); //$NON-NLS-1$
        m_env.put("DefaultPassword", password == null ? "" : password); //$NON-NLS-1$

        connect();

        m_connection = new MFConnection(this, domainName, idleTimeout);
    }
    
    /**
     * The per-ID lock serializes connect and disconnect of managers that share an ID. The lock is
     * reentrant, so cleanup can call disconnect while already holding it.
     */
    void connect() throws NamingException
    {
        if (useLockManager)
        {
            synchronized (s_lockManager.getLock(m_id))
            {
                execConnect();
            }
        }
        else
        {
            execConnect();
        }
    }
    
    /**
     * A fresh ConnectorClient is built on each connect, so settings such as the timeouts and the
     * management node are reapplied each time.
     */
    private void execConnect() throws NamingException
    {
        try {
            m_connector = new ConnectorClient("JNDICLIENT"); //$NON-NLS-1$

            // reset the delivery mode to the non persistent version
            m_connector.setDeliveryMode(1);
            
            // register ourselves with the connector client as an exception listener, so we can react if the connection
            // is closed.
            m_connector.setExceptionListener(this);

            m_connector.setConnectTimeout(m_connectTimeout);
            m_connector.setSocketConnectTimeout(m_socketConnectTimeout);
            m_connector.setRequestTimeout(m_requestTimeout);
            m_connector.setDurable(false); // use a non-durable connection
            
            if (m_draNode != null && m_draNode.length() > 0) {
                m_connector.setManagementNode(m_draNode);
            }
            
            // a timeout of 0 means wait without limit
            m_connector.connect(m_env, m_initialConnectTimeout > 0 ? m_initialConnectTimeout : 0L);
        } catch (MFSecurityException se) {
            // Provide the exception as an AuthenticationException required by the JNDI spec
            throw new AuthenticationException(se.getMessage());
        } catch (Exception e) {
            // convert to NamingException
            NamingException namingException = new NamingException();
            namingException.setRootCause(e);
            // On an authentication failure m_connector is left set to the unconnected client. Only
            // this generic failure path clears it.
            m_connector = null; //reset the connector after a failed connect
            throw namingException;
        }        
    }
    
    void disconnect()
    {
        if (useLockManager)
        {
            synchronized (s_lockManager.getLock(m_id))
            {
                execDisconnect();
            }
        }
        else
        {
            execDisconnect();
        }
    }
    
    private void execDisconnect()
    {
        if (m_connector != null) {
            m_connector.close();
            m_connector = null;
        }
    }
    
    ConnectorClient getConnector()
    {
        return m_connector;
    }

    MFConnection getConnection()
    {
        return m_connection;
    }

    /**
     * Unshared managers keep no count, so incRefCount does nothing for them.
     */
    void incRefCount()
    {
        if (useLockManager)
        {
            synchronized (s_lockManager.getLock(m_id))
            {
                m_referenceCount++;
            }
        }
    }

    /**
     * Closes this connection manager if there are no outstanding connections.
     * This method implements a dereferencing mechanism through a reference counter. The close
     * attempt will only actually close the connection manager if the internal reference count drops to 0.
     */
    void close()
    {
        cleanup(false);
    }

    /**
     * A connection failure forces cleanup regardless of outstanding references.
     */
    @Override
    public void onException(Exception ex)
    {
        cleanup(true);
    }
    
    @Override
    protected void finalize()
    {
        cleanup(true);
    }
    
    /**
     * Closing the MFConnection happens outside the lock, because it takes the connection monitor,
     * which the verifier may be holding while calling disconnect under this same lock. Taking both
     * locks here in that order could deadlock.
     */
    private void cleanup(boolean forceCleanup)
    {
        MFConnection closeConnection = null;
        
        if (useLockManager)
        {
            synchronized (s_lockManager.getLock(m_id))
            {
                m_referenceCount--;
    
                // we need to make sure we only close this once
                if (m_referenceCount <= 0 || forceCleanup)
                {
                    m_referenceCount = 0;
    
                    s_managers.remove(m_id);
                    disconnect();
                    
                    closeConnection = m_connection;
                    m_connection = null;
                }
            }
        }
        else
        {
            disconnect();
            closeConnection = m_connection;
            m_connection = null;
        }

        if (closeConnection != null)
        {
            closeConnection.close();
        }
    }
    

    //=============================================================================================================
    // Utility class used for fine grained locking
    //=============================================================================================================
    
    /**
     * Utility in charge of providing and managing the locks required to synchronize the connection cleanup operations.
     */
    static class LockManager {
        /**
         * Entries are never removed, so one lock object stays per distinct ID for the life of the
         * class.
         */
        private HashMap m_lockTable = new HashMap();
        
        synchronized Object getLock(String ID) {
            Object lock = m_lockTable.get(ID);
            
            if (lock == null) {
                // A new String makes a distinct object, not the shared interned literal, so
                // unrelated code that synchronizes on "L" never contends with this lock.
                lock = new String("L");
                m_lockTable.put(ID, lock);
            }
            
            return lock;
        }
    }
}
