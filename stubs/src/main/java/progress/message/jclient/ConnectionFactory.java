// Stand-in for the broker client's progress.message.jclient.ConnectionFactory: a connection factory of
// the broker client that hands on to ActiveMQ (javax.jms). Its settings become an ActiveMQ broker URL
// when a connection is made (see makeBrokerURL), the connections are progress.message.jimpl.Connection
// objects, and XMLMessage and MultipartMessage travel through the CarrierTransformer.
package progress.message.jclient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

import progress.message.jimpl.CarrierTransformer;
import progress.message.jimpl.Connection;

public class ConnectionFactory extends ActiveMQConnectionFactory
{
    /** The broker's port where a URL names none. */
    public static final int DEFAULT_PORT = 2506;

    private String m_connectionURLs = "tcp://localhost:2506";
    private boolean m_sequential = true;
    private boolean m_loadBalancing;
    private boolean m_persistentDelivery;
    private int m_initialConnectTimeout;
    private int m_socketConnectTimeout;
    private int m_pingInterval;
    private int m_monitorInterval;
    private boolean m_faultTolerant;
    private int m_faultTolerantReconnectTimeout;
    private int m_flowToDisk = Constants.FLOW_TO_DISK_USE_BROKER_SETTING;

    public ConnectionFactory()
    {
        setTransformer(new CarrierTransformer());
    }

    /** brokerURL: one or more broker URLs, "tcp://host:port" or "host:port", split by commas. */
    public ConnectionFactory(String brokerURL)
    {
        this();
        setConnectionURLs(brokerURL);
    }

    public String getConnectionURLs()
    {
        return m_connectionURLs;
    }

    public void setConnectionURLs(String urls)
    {
        m_connectionURLs = urls;
    }

    public void setDefaultUser(String user)
    {
        setUserName(user);
    }

    public void setDefaultPassword(String password)
    {
        setPassword(password);
    }

    /** The connect ID is the ActiveMQ client ID: the broker takes one connection per ID at a time. */
    public void setConnectID(String connectID)
    {
        setClientID(connectID);
    }

    /** With several URLs: try them in the order given (true) or starting at random (false). */
    public void setSequential(boolean sequential)
    {
        m_sequential = sequential;
    }

    /**
     * Kept only: load balancing lets a broker of a cluster send the client on to another member; the
     * stand-in has one broker.
     */
    public void setLoadBalancing(boolean loadBalancing)
    {
        m_loadBalancing = loadBalancing;
    }

    public void setLoadBalancingBoolean(Boolean loadBalancing)
    {
        setLoadBalancing(loadBalancing.booleanValue());
    }

    /** Compresses message bodies on the wire (ActiveMQ's useCompression). */
    public void setEnableCompressionBoolean(Boolean enableCompression)
    {
        setUseCompression(enableCompression.booleanValue());
    }

    /** Kept only: ActiveMQ delivers as each producer's delivery mode says. */
    public void setPersistentDelivery(boolean persistentDelivery)
    {
        m_persistentDelivery = persistentDelivery;
    }

    /** Fault tolerant: how long (seconds) the first connect keeps trying the URLs, about once a second. */
    public void setInitialConnectTimeout(Integer seconds)
    {
        m_initialConnectTimeout = seconds.intValue();
    }

    /** How long (milliseconds) one socket connect may take; 0 keeps ActiveMQ's default. */
    public void setSocketConnectTimeout(Integer milliseconds)
    {
        m_socketConnectTimeout = milliseconds.intValue();
    }

    /**
     * How often (seconds) the link is kept alive; three silent intervals end it. 0 keeps ActiveMQ's
     * inactivity monitor defaults.
     */
    public void setPingInterval(int seconds)
    {
        m_pingInterval = seconds;
    }

    /** Kept only: ActiveMQ has no client-side monitor interval. */
    public void setMonitorInterval(Integer seconds)
    {
        m_monitorInterval = seconds.intValue();
    }

    /**
     * A fault tolerant connection goes over ActiveMQ's failover transport: when the link breaks it
     * reports RECONNECTING, tries the URLs again for the reconnect timeout and, if it gets through,
     * carries on as the same connection (ACTIVE); else it fails (FAILED, exception listener).
     */
    public void setFaultTolerant(Boolean faultTolerant)
    {
        m_faultTolerant = faultTolerant.booleanValue();
    }

    /** Fault tolerant: how long (seconds) a broken connection tries to reconnect. */
    public void setFaultTolerantReconnectTimeout(Integer seconds)
    {
        m_faultTolerantReconnectTimeout = seconds.intValue();
    }

    /** Kept only: spooling to disk is a broker setting in ActiveMQ (one of the FLOW_TO_DISK constants). */
    public void setFlowToDisk(Integer flowToDisk)
    {
        m_flowToDisk = flowToDisk.intValue();
    }

    /**
     * The ActiveMQ broker URL for the settings: one URL, not fault tolerant, stays a plain TCP URL;
     * otherwise the URLs go into a failover URL (one pass over the list unless fault tolerant).
     * Each URL gets the socket connect timeout and the keep-alive of the ping interval.
     */
    public String makeBrokerURL()
    {
        List urls = new ArrayList();
        StringTokenizer st = new StringTokenizer(m_connectionURLs == null ? "" : m_connectionURLs, ", ");
        while (st.hasMoreTokens())
        {
            urls.add(toActiveMQ(st.nextToken()));
        }
        if (urls.size() == 1 && !m_faultTolerant)
        {
            return (String)urls.get(0);
        }
        StringBuffer sb = new StringBuffer("failover:(");
        for (int i = 0; i < urls.size(); i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            sb.append(urls.get(i));
        }
        sb.append(")?randomize=").append(!m_sequential);
        sb.append("&initialReconnectDelay=1000&useExponentialBackOff=false");
        sb.append("&startupMaxReconnectAttempts=").append(m_faultTolerant ? Math.max(0, m_initialConnectTimeout) : 0);
        sb.append("&maxReconnectAttempts=").append(m_faultTolerant ? Math.max(0, m_faultTolerantReconnectTimeout) : 0);
        if (m_faultTolerant && m_faultTolerantReconnectTimeout > 0)
        {
            sb.append("&timeout=").append(m_faultTolerantReconnectTimeout * 1000L);
        }
        return sb.toString();
    }

    private String toActiveMQ(String url)
    {
        String u = url.indexOf("://") < 0 ? "tcp://" + url : url;
        try
        {
            URI uri = new URI(u);
            if (uri.getPort() < 0 && uri.getHost() != null)
            {
                u = uri.getScheme() + "://" + uri.getHost() + ':' + DEFAULT_PORT
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            }
        }
        catch (URISyntaxException e)
        {
            // left as given: ActiveMQ reports it when connecting
        }
        StringBuffer sb = new StringBuffer(u);
        char sep = u.indexOf('?') < 0 ? '?' : '&';
        if (m_socketConnectTimeout > 0)
        {
            sb.append(sep).append("connectionTimeout=").append(m_socketConnectTimeout);
            sep = '&';
        }
        if (m_pingInterval > 0)
        {
            sb.append(sep).append("wireFormat.maxInactivityDuration=").append(m_pingInterval * 3000L);
        }
        return sb.toString();
    }

    protected ActiveMQConnection createActiveMQConnection(String userName, String password) throws JMSException
    {
        setBrokerURL(makeBrokerURL());
        Connection connection;
        try
        {
            connection = (Connection)super.createActiveMQConnection(userName, password);
        }
        catch (JMSException e)
        {
            throw Connection.translate(e);
        }
        try
        {
            connection.handshake();
        }
        catch (JMSException e)
        {
            try
            {
                connection.close();
            }
            catch (JMSException ignored)
            {
            }
            throw Connection.translate(e);
        }
        return connection;
    }

    protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats) throws Exception
    {
        return new Connection(transport, getClientIdGenerator(), getConnectionIdGenerator(), stats);
    }
}
