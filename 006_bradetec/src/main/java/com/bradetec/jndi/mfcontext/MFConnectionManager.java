package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.MFSecurityException;

import java.util.HashMap;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.naming.AuthenticationException;
import javax.naming.NamingException;

/**
 * Shared, reference-counted owner of one connector and one MFConnection per distinct parameter
 * set. It also listens for connector exceptions and tears everything down when one occurs.
 */
public final class MFConnectionManager implements IExceptionListener
{
	private static Hashtable	s_managers = new Hashtable();
	private static LockManager	s_lockManager = new LockManager();
	
	private ConnectorClient m_connector = null;
	private Hashtable m_env;
	private long	m_connectTimeout;
	private long	m_socketConnectTimeout;
	private long	m_initialConnectTimeout;
	private long	m_requestTimeout;
	private String	m_draNode;
	MFConnection	m_connection = null;
	private int		m_referenceCount;
	private String	m_id;
	
	/**
	 * Returns the manager associated with the given parameters. If such
	 * a manager exists, it is shared.
	 */
	private static String keyPart(String s)
	{
		return s == null ? "-" : s.length() + ":" + s;
	}
	
	static MFConnectionManager getManager(String connectionURLs, String user, String password,
		String draNode, String domain, long idleTimeout,
		String connectTimeout, String socketConnectTimeout, String requestTimeout )
		throws NamingException
	{
		// Each part of the key is length prefixed, so different parameter sets always map to
		// different keys. It includes the password.
		String key = keyPart(connectionURLs) + keyPart(user) + keyPart(password) + keyPart(draNode) +
			keyPart(domain) + keyPart(String.valueOf(idleTimeout)) + keyPart(connectTimeout) +
			keyPart(socketConnectTimeout) + keyPart(requestTimeout);
		
		// A per-key lock serialises creation, so concurrent callers with equal parameters share
		// one manager instead of each making a connection.
		synchronized(s_lockManager.getLock(key))
		{
			MFConnectionManager	manager = (MFConnectionManager)s_managers.get(key);
			
			if ( manager == null )
			{
				// The timeout strings are parsed with new Long. A null or non-numeric value throws
				// NumberFormatException, not NamingException.
				manager = new MFConnectionManager(connectionURLs, user, password, 
					draNode, domain, idleTimeout, new Long(connectTimeout), 
					new Long(socketConnectTimeout),	new Long(requestTimeout), key);
				
				s_managers.put(key, manager);
			}
			else
			{
				manager.incRefCount();
			}
			
			return manager;
		}
	}
	
	/**
	 * Constructor
	 */
	MFConnectionManager(String connectionURLs, String user, String password, String draNode, 
		String domain, long idleTimeout, long connectTimeout, long socketConnectTimeout,
		long requestTimeout, String id )
		throws NamingException
	{
		m_id = id;
		m_connectTimeout = connectTimeout;
		m_socketConnectTimeout = socketConnectTimeout;
		// Kept apart from m_connectTimeout and passed as the connect wait; a value of 0 or less is
		// sent as 0.
		m_initialConnectTimeout = connectTimeout;
		m_requestTimeout = requestTimeout;
		m_draNode = draNode;
		m_referenceCount = 1;
		
		m_env = new Hashtable();
		m_env.put("ConnectionURLs", connectionURLs);
		m_env.put("DefaultUser", (user == null) ? "" : user);
		m_env.put("DefaultPassword", (password == null) ? "" : password);

		// Must precede the MFConnection constructor, whose init() reads getConnector().
		connect();

		m_connection = new MFConnection(this, domain, idleTimeout);
	}
	
	/** 
	 * Connects to MF.
	 */
	void connect()
		throws NamingException
	{
		synchronized(s_lockManager.getLock(m_id))
		{
			try
			{
				m_connector = new ConnectorClient("JNDICLIENT");
				m_connector.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				m_connector.setExceptionListener(this);
				m_connector.setConnectTimeout(m_connectTimeout);
				m_connector.setSocketConnectTimeout(m_socketConnectTimeout);
				m_connector.setRequestTimeout(m_requestTimeout);
				m_connector.setDurable(false);
				
				if ( m_draNode != null && m_draNode.length() > 0 )
				{
					m_connector.setManagementNode(m_draNode);
				}
				
				m_connector.connect( m_env, (m_initialConnectTimeout > 0) ? (m_initialConnectTimeout) : 0 );
			}
			catch(MFSecurityException e)
			{
				throw new AuthenticationException(e.getMessage());
			}
			catch(Exception e)
			{
				NamingException	ne = new NamingException();
				
				ne.setRootCause(e);
				// On a security failure the connector field keeps the new, unconnected client;
				// only other failures reset it to null.
				m_connector = null;
				throw ne;
			}
		}
	}
	
	/**
	  * Disconnects from MF.
	  */
	 void disconnect()
	 {
		synchronized(s_lockManager.getLock(m_id))
		{
			if ( m_connector != null )
			{
				m_connector.close();
				m_connector = null;
			}
		}
	}

	/**
	 * Returns the cached connector.
	 */
	ConnectorClient getConnector()
	{
		return m_connector;
	}
	
	/**
	 * Returns the connection to MF.
	 */
	MFConnection getConnection()
	{
		return m_connection;
	}
	
	/**
	 * Increments the reference count.
	 */
	void incRefCount()
	{
		synchronized(s_lockManager.getLock(m_id))
		{
			++m_referenceCount;
		}
	}
	
	/**
	 * Closes/releases this manager.
	 */
	void close()
	{
		cleanup(false);
	}
	
	/**
	 * Listens to exceptions from the connector client. When received, the connection needs to
	 * disconnected and a new connection must be re-established.
	 */
	public void onException(Exception e)
	{
		cleanup(true);
	}
	
	/**
	 * Finalize.
	 */
	@Override
	protected void finalize()
	{
		cleanup(true);
	}
	
	/**
	 * Removes this manager by disconnecting and closing the connection associated with it.
	 * @param force if true, the connection is forced closed.
	 */
	private void cleanup(boolean force)
	{
		MFConnection	connectionToClose = null;
		
		synchronized(s_lockManager.getLock(m_id))
		{
			--m_referenceCount;
			
			// force tears down the manager even if other holders still reference it, as on a
			// connector exception or finalization.
			if ( m_referenceCount <= 0 || force )
			{
				m_referenceCount = 0; // Just in case it was decremented more than needed.
				s_managers.remove(m_id);
				disconnect();
				connectionToClose = m_connection;
				m_connection = null;
			}
		}
		
		// Close outside the lock
		if ( connectionToClose != null )
		{
			// Closing takes the connection's monitor. Doing it under the key lock could deadlock
			// with a verifier that holds the monitor and is waiting in disconnect() for the key
			// lock.
			connectionToClose.close();
		}
	}
	
	/**
	 * Convenient way of managing locks. This class differentiates between locks and associates them
	 * with strings passed in.
	 */
	static class LockManager
	{
		private HashMap	m_lockTable = new HashMap();
		
		/**
		 * Locks are created once per key and never removed, so the table grows with every distinct
		 * key. new String gives each key a distinct monitor object rather than a shared interned
		 * literal.
		 */
		synchronized Object getLock(String key)
		{
			Object lock = m_lockTable.get(key);
			
			if ( lock == null )
			{
				lock = new String("L");
				m_lockTable.put(key, lock);
			}
			
			return lock;
		}
	}
}
