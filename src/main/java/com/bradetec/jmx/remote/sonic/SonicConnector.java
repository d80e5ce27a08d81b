/*
 * Acts as a JMX connector client that reaches the server through a JMSConnectorClient. The
 * constructor only checks the URL and keeps default credentials. connect() turns the service URL
 * into connector properties and a server identity, connects the client and wraps it in a
 * SonicConnection, which getMBeanServerConnection returns. close() disconnects and blocks any
 * further connect. The connection-notification methods keep nothing.
 */
package com.bradetec.jmx.remote.sonic;

import com.bradetec.mf.jmx.client.IConnectionListener;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mx.util.URLUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class SonicConnector implements JMXConnector, Serializable
{
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final long serialVersionUID = 0;
    /**
     * Used by connect when the URL path is empty once its leading slash is removed.
     */
    private static final String DEFAULT_SERVER_IDENTITY = "Domain1.AGENT MANAGER";

    private JMXServiceURL m_jmxServiceURL;
    /**
     * These start as empty strings rather than null because connect stores them in a Hashtable,
     * which rejects null values.
     */
    private String m_user = "";
    private String m_password = "";
    private boolean m_closed = false;

    private JMSConnectorClient m_jmsConnectorClient;
    /**
     * This field is non-null exactly while connected, and close and connect test it, not
     * m_jmsConnectorClient, to decide the state.
     */
    private SonicConnection m_mBeanServerConnection;

    /**
     * Creates a new JMX connector client for the specified JMX Service URL.
     */
    public SonicConnector(JMXServiceURL jmxServiceURL) throws IOException
    {
        this(jmxServiceURL, null);
    }

    /**
     * Creates a new JMX connector client for the specified JMX Service URL.
     */
    public SonicConnector(JMXServiceURL jmxServiceURL, Map environment) throws IOException
    {
        // Any sonic+ protocol passes here; the per-protocol ClientProvider classes narrow it to a
        // single one.
        if (!jmxServiceURL.getProtocol().startsWith("sonic+")) {
            throw new MalformedURLException("Protocol not supported: " + jmxServiceURL.getProtocol());
        }

        m_jmxServiceURL = jmxServiceURL;

        // Get authentication info
        if (environment != null) {
            Object credentials = environment.get(JMXConnector.CREDENTIALS);
            if (credentials != null) {
                // Only String arrays are supported
                if (!(credentials instanceof String[])) {
                    throw new IOException("Unsupported connector credentials type: " + credentials.getClass());
                }

                // The credentials array must hold at least two elements, with the user at index 0
                // and the password at index 1; any further elements are ignored.
                m_user = ((String[])credentials)[0];
                m_password = ((String[])credentials)[1];
            }
        }
    }

    public synchronized void close() throws IOException
    {
        // A connector that never connected, or whose connect failed, is only marked closed, and no
        // disconnect is attempted.
        if (m_mBeanServerConnection != null) {
            m_jmsConnectorClient.disconnect();
            m_jmsConnectorClient = null;
            m_mBeanServerConnection = null;
        }
        m_closed = true;
    }

    public synchronized void connect() throws IOException
    {
        connect(null);
    }

    public synchronized void connect(Map environment) throws IOException
    {
        if (m_closed) {
            throw new IOException("Connector has been closed");
        }

        // A second connect on a live connector does nothing, even when it passes different
        // credentials.
        if (m_mBeanServerConnection != null) {
            // Already connected
            return;
        }

        // Setup connector address
        Hashtable connectorProperties = new Hashtable();

        // Set URL
        String protocolName = m_jmxServiceURL.getProtocol().substring(
                m_jmxServiceURL.getProtocol().indexOf("+") + 1);

        String host = m_jmxServiceURL.getHost();
        if (host == null || host.length() == 0) {
            host = "localhost";
        }

        int port = m_jmxServiceURL.getPort();
        // JMXServiceURL reports 0 when the URL gives no port, so 0 selects the default 2506.
        if (port == 0) {
            port = 2506;
        }

        connectorProperties.put("ConnectionURLs", URLUtil.buildUrlString(protocolName, host, port));

        // Get user and password
        String user = m_user;
        // Credentials in the connect environment override the constructor's for this attempt only,
        // because the fields keep their values for later connects.
        String password = m_password;

        if (environment != null) {
            Object credentials = environment.get(JMXConnector.CREDENTIALS);
            if (credentials != null) {
                // Only String arrays are supported
                if (!(credentials instanceof String[])) {
                    throw new IOException("Unsupported connector credentials type: " + credentials.getClass());
                }

                user = ((String[])credentials)[0];
                password = ((String[])credentials)[1];
            }
        }
        connectorProperties.put("DefaultUser", user);
        connectorProperties.put("DefaultPassword", password);

        JMSConnectorAddress connectorAddress = new JMSConnectorAddress(connectorProperties);
        // getURLPath returns either an empty string or a path that starts with a slash, so
        // /Domain1.Broker gives the identity Domain1.Broker, while / or an empty path falls back
        // to DEFAULT_SERVER_IDENTITY.
        String serverIdentity = m_jmxServiceURL.getURLPath();

        // Ignore leading "/"
        if (serverIdentity.length() > 0) {
            serverIdentity = serverIdentity.substring(1);
        }

        if (serverIdentity.length() == 0) {
            serverIdentity = DEFAULT_SERVER_IDENTITY;
        }

        connectorAddress.setServerIdentity(serverIdentity);

        // Create and connect client
        m_jmsConnectorClient = new JMSConnectorClient();
        try {
            // The listener is attached only after connect succeeds. Any Throwable from either call
            // is wrapped in an IOException with its cause kept, and the connector stays
            // unconnected, so connect can be called again.
            m_jmsConnectorClient.connect(connectorAddress, CONNECTION_TIMEOUT);
            m_jmsConnectorClient.setConnectionListener(new ConnectionListener());
        } catch (Throwable e) {
            IOException t = new IOException("Failed to create MBean");
            t.initCause(e);
            throw t;
        }

        // This is assigned last, so the connector counts as connected only once the client has
        // connected.
        m_mBeanServerConnection = new SonicConnection(m_jmsConnectorClient);
    }

    public String getConnectionId() throws IOException
    {
    	if (m_closed) {
            throw new IOException("Connector has been closed");
        }
    	
        // The field is copied to a local so that a concurrent close, which nulls it, cannot fall
        // between the null check and toString.
        SonicConnection connection = m_mBeanServerConnection;
        if (connection == null) {
            throw new IOException("Connection has not been established");
        }
        
        // SonicConnection does not override toString, so the id is its default identity string,
        // taken from a new object after each connect.
        return connection.toString();
    }

    public MBeanServerConnection getMBeanServerConnection() throws IOException
    {
        return getMBeanServerConnection(null);
    }

    public MBeanServerConnection getMBeanServerConnection(Subject subject) throws IOException
    {
        // Unlike getConnectionId, this does not check m_closed; after close the field is null and
        // the same not-established error results.
        SonicConnection connection = m_mBeanServerConnection;
        if (connection == null) {
            throw new IOException("Connection has not been established");
        }

        // TBD - Handle subject

        return connection;
    }

    /**
     * Nothing is stored, so listeners passed here receive no connection notifications from this
     * class.
     */
    public void addConnectionNotificationListener(NotificationListener notificationListener,
                                                  NotificationFilter notificationFilter,
                                                  Object obj)
    {
        // TBD
    }

    public void removeConnectionNotificationListener(NotificationListener notificationListener)
            throws ListenerNotFoundException
    {
        // TBD
    }

    public void removeConnectionNotificationListener(NotificationListener notificationListener,
                                                     NotificationFilter notificationFilter,
                                                     Object obj)
            throws ListenerNotFoundException
    {
        // TBD
    }

    private void notifyConnectionOpened()
    {
        // TBD
    }

    private void notifyConnectionClosed()
    {
        // TBD
    }

    private void notifyConnectionFailed()
    {
        // TBD
    }
    
    public void sendConnectionNotifsLost(Exception e)
    {
    	// TBD
    }

    /**
     * This listener is registered on the JMSConnectorClient in connect once the client has
     * connected; as an inner class it calls back into this connector.
     */
    private class ConnectionListener implements IConnectionListener
    {
        /**
         * @see com.bradetec.mf.jmx.client.IConnectionListener#onReconnect(java.lang.String)
         */
        public void onReconnect(String url)
        {
            // TBD
        }

        /**
         * @see com.bradetec.mf.jmx.client.IConnectionListener#onNotificationListenerRenewalFailure(java.lang.Exception)
         */
        public void onNotificationListenerRenewalFailure(Exception e)
        {
            sendConnectionNotifsLost(e);
        }

        /**
         * @see com.bradetec.mf.jmx.client.IConnectionListener#onFailure(java.lang.Exception)
         */
        public void onFailure(Exception e)
        {
            // TBD
        }

        /**
         * @see com.bradetec.mf.jmx.client.IConnectionListener#onDisconnect()
         */
        public void onDisconnect()
        {
            // A disconnect reports lost notifications with a null exception, because there is no
            // failure to pass on.
            sendConnectionNotifsLost(null);
        }
    }
}
