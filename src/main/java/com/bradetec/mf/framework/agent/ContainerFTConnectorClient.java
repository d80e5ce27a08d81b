package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IDurableConnectorConsumer;
import com.bradetec.mf.comm.jms.DurableConnector;

import javax.jms.JMSException;

import progress.message.jclient.Connection;
import progress.message.jclient.TopicConnectionFactory;

/**
 * Durable Connector client.
 * 
 * @see DurableConnector
 * @see IDurableConnectorConsumer
 */
class ContainerFTConnectorClient implements IDurableConnectorConsumer,
  IConnectionListener {
    
    /** The fault-tolerant container that owns this client */
    private ContainerFT m_containerFT;
    
    /** Topic connection factory used to create connections to the connected broker */
    private TopicConnectionFactory m_connectionFactory;
    
    /** Durable fault-detection connection */
    private DurableConnector m_durableConnector;
    
    // FT approach
    private static boolean DISABLE_FT_CLIENT = false;
    /**
     * Read once at class load; changing it afterwards has no effect.
     */
    private static String DISABLE_FT_CLIENT_PROPERTY = "bradetec.mf.disableFTClient";

    /** Read the system property that disables the fault-tolerant client */
    static {
        String disableFTClient = System.getProperty(DISABLE_FT_CLIENT_PROPERTY, "false");
        // Only the exact lowercase "true" disables the client; "TRUE" or "yes" leave it enabled.
        DISABLE_FT_CLIENT = ((disableFTClient != null) && (disableFTClient.equals("true")));
    }

    /**
     * Constructor
     * 
     * @param   containerFT     the fault-tolerant container part of the server
     * @param   domainName  the name of the domain
     * @param   containerName  the name of the container
     * @param   ftRole  the fault-tolerant role (PRIMARY or BACKUP) of the container
     * @param   urls    the broker URL(s) to which the application server interface connects
     * @param   user    the name of the user provided for the connection
     * @param   password    the password of the user provided for the connection
     * @param   connectTimeout  the time (seconds) within which to establish an initial connection
     * @param   socketConnectTimeout  the time (milliseconds) within which to establish a socket connection
     * @param   pingTimeout  the fault-detection ping timeout
     */
    ContainerFTConnectorClient(ContainerFT containerFT, String domainName,
      String containerName, String ftRole, String urls, String user,
      String password, int connectTimeout, long socketConnectTimeout, 
      long pingTimeout) throws JMSException, InterruptedException {
        m_containerFT = containerFT;   
        // The factory must exist before the durable connector is built, because the connector gets
        // it from getConnectionFactory on this object.
        initConnectionFactory(domainName, containerName, ftRole, urls, user,
            password, connectTimeout, socketConnectTimeout, pingTimeout);
        // This object is passed as the consumer, so the connector's connection events come back
        // through onReconnect, onDisconnect and onFailure.
        m_durableConnector = new DurableConnector( this, "Fault detection", pingTimeout);
    }
   
    /**
     * Query connection to the broker.
     * <p>Convenience method to encapsulate the null pointer checks. Deals <b>only</b>
     * with the connection, because this client does not have another way to communicate
     * with the broker once the connection transitions from the connected to the
     * disconnected state, or vice versa.</p> 
     * 
     * @return
     *      true if the connector is connected to the broker
     */
    boolean isConnected() {
        // The connector may still be null if called while the constructor is running.
        if (m_durableConnector == null) {
        	return false;
        }
        try {
            // A NullPointerException from inside the connector is treated as disconnected, not
            // passed on.
            return m_durableConnector.isConnected();
        } catch (NullPointerException e) {
            return false;
        }
    }
    
    /**
     * Get the connection used by this connector.
     * 
     * @return
     *      the connection used to connect to the broker, or null if the
     *      connector is "disconnected" as far as it knows.
     */
    Connection getConnection() {
        if (m_durableConnector == null) {
        	return null;
        }
        try {
            // Null means no connection is available; ContainerFT checks isConnected before
            // calling.
            return m_durableConnector.getConnection();
        } catch (NullPointerException e) {
            return null;
        }
    }
    
    /**
     * Get the consumer's trace mask.
     * 
     * @return
     *      the consumer's current trace mask
     */
    @Override
    public int getTraceMask() {
        return m_containerFT.getTraceMask();
    }
    
    /**
     * Get the consumer's connection factory.
     * 
     * @return
     *      the connection factory that the consumer provides for connections to the
     *      connected broker.
     */
    @Override
    public TopicConnectionFactory getConnectionFactory() {
        return m_connectionFactory;
    }
    
    /**
     * Get a connection-status listener.
     * <p>This method allows the Durable Connector to register a listener with its connection.
     * This object itself serves as the listener.</p>
     */
    @Override
    public IConnectionListener getConnectionListener() {
        // Connection events go to the owning ContainerFT, which decides whether to restart or stop
        // pinging.
        return this;
    }
    
    /**
     * Log the given message with the given severity
     * 
     * @param   msg the message
     * @param   severity    the problem severity
     */
    @Override
    public void logMessage(String msg, int severity) {
        m_containerFT.logMessage(msg, severity);
    }

    /**
     * Report the given message and exception.
     * @param   msg  the message
     * @param   e    the exception
     * @param   severity message severity
     */
    @Override
    public void logMessage(String msg, Throwable e, int severity) {
        m_containerFT.logMessage(msg, e, severity);
    }


    /**
     * Implement the {@link IConnectionListener} interface.
     * <p>
     * Handle a connection re-acquisition.
     * </p>
     */
    @Override
    public void onReconnect(String localRoutingNode)
    {      
    	// The routing node is not used; ContainerFT fetches the connection again itself.
    	m_containerFT.onReconnect();
    }
    
    /**
     * Implement the {@link IConnectionListener} interface.
     * <p>
     * Handle a connection loss.
     * </p>
     */
    @Override
    public void onDisconnect()
    {
    	m_containerFT.onDisconnect();
    }

    /**
     * Implement the {@link IConnectionListener} interface.
     * <p>
     * Handle a connection failure.
     * </p>
     */
    @Override
    public void onFailure(Exception exception)
    {
    	m_containerFT.onFailure(exception);   
    }
    
    /**
     * Initialize the consumer's connection factory before creating and connecting the
     * durable connector.
     * 
     * @param   domainName  the name of the domain
     * @param   containerName  the name of the container
     * @param   ftRole  the fault-tolerant role (PRIMARY or BACKUP) played by this container
     * @param   urls    the broker URL(s) to which the application server interface connects
     * @param   user    the name of the user provided for the connection
     * @param   password    the password of the user provided for the connection
     * @param   connectTimeout  the time (seconds) within which to establish an initial connection
     * @param   socketConnectTimeout  the time (milliseconds) within which to establish a socket connection
     * @param   pingTimeout  the fault-detection ping timeout
     */
    private void initConnectionFactory(String domainName, String containerName,
      String ftRole, String urls, String user, String password,
      int connectTimeout, long socketConnectTimeout, long pingTimeout ) throws JMSException {
        m_connectionFactory = new TopicConnectionFactory();
        
        String connectID =
            "SonicMQ/mf/" + domainName + '/' + containerName + '/' + ftRole;
        m_connectionFactory.setConnectID(connectID);
        m_connectionFactory.setConnectionURLs(urls);
        // The password is applied only together with a user; with no user, both factory defaults
        // are kept.
        if (user != null) {
            m_connectionFactory.setDefaultUser(user);
            m_connectionFactory.setDefaultPassword(password);			
        }
            
		// The monitor interval is only set when given by a system property
		String monitorInterval = System.getProperty("monitorInterval");
		if(monitorInterval != null)
		{
			// A non-numeric property throws NumberFormatException out of the constructor.
			int val = Integer.parseInt(monitorInterval);
			// Negative values are ignored, leaving the factory's default monitor interval.
			if(val >= 0)
			{
				m_connectionFactory.setMonitorInterval(new Integer(val));
			}			
		}
        m_connectionFactory.setLoadBalancing(true);
        m_connectionFactory.setSequential(true);
        m_connectionFactory.setPersistentDelivery(true);
        m_connectionFactory.setInitialConnectTimeout(new Integer(connectTimeout));

        // The millisecond value is narrowed to int; values above Integer.MAX_VALUE would wrap.
        m_connectionFactory.setSocketConnectTimeout(new Integer((int)socketConnectTimeout));
        // setup ping interval 
        int pingInterval = (int)(pingTimeout * 9 / 10000);
        // A floor of 20 keeps broker pings from becoming too frequent or being disabled when the
        // timeout is small.
        if ( pingInterval < 20 )
            pingInterval = 20;
        m_connectionFactory.setPingInterval( pingInterval );

		// If the flag is set, the connection factory is not made fault tolerant
		if (!DISABLE_FT_CLIENT) {
			// Fault tolerance is enabled unless turned off by the system property, and the
			// reconnect window reuses the initial connect timeout in seconds.
			m_connectionFactory.setFaultTolerant(Boolean.TRUE);
			m_connectionFactory.setFaultTolerantReconnectTimeout(new Integer(connectTimeout));
		}
    }
}
