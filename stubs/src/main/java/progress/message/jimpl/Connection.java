// Stand-in for the broker client's progress.message.jimpl.Connection: the connection that the
// progress.message.jclient connection factories hand out, an ActiveMQ connection underneath. It keeps
// the connection state (Constants ACTIVE, RECONNECTING, FAILED, CLOSED) from the ActiveMQ transport's
// events, tells its ConnectionStateChangeListener, hands out progress.message.jclient.TopicSession
// sessions, and links the broker client's errors (progress.message.client.E*) to the JMSExceptions
// ActiveMQ raises.
package progress.message.jimpl;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;

import progress.message.client.ENetworkFailure;
import progress.message.client.EUnauthorizedClient;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUserAlreadyConnected;
import progress.message.jclient.ConnectionStateChangeListener;
import progress.message.jclient.Constants;
import progress.message.jclient.TopicConnection;
import progress.message.jclient.TopicSession;
import progress.message.jimpl.api.IConnection;

public class Connection extends ActiveMQConnection implements TopicConnection, IConnection
{
    private volatile int m_state = Constants.ACTIVE;
    private volatile ConnectionStateChangeListener m_stateListener;
    private progress.message.zclient.Connection m_zConnection;

    public Connection(Transport transport, IdGenerator clientIdGenerator,
        IdGenerator connectionIdGenerator, JMSStatsImpl factoryStats) throws Exception
    {
        super(transport, clientIdGenerator, connectionIdGenerator, factoryStats);
        m_zConnection = new progress.message.zclient.Connection(transport);
    }

    /**
     * Introduces the connection to the broker (user, password, connect ID) at once, as the broker
     * client does when it connects, so that a refused login or a connect ID in use shows here.
     */
    public void handshake() throws JMSException
    {
        ensureConnectionInfoSent();
    }

    public String getRoutingNodeName()
    {
        return getBrokerName();
    }

    public boolean isEnterpriseEnabled()
    {
        return false;
    }

    public void setConnectionStateChangeListener(ConnectionStateChangeListener listener)
    {
        m_stateListener = listener;
    }

    public int getConnectionState()
    {
        return m_state;
    }

    public progress.message.zclient.Connection getZConnection()
    {
        return m_zConnection;
    }

    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        return new TopicSession((ActiveMQSession)createSession(transacted, acknowledgeMode));
    }

    /** The listener gets the JMSExceptions with the broker client's error linked (see translate). */
    public void setExceptionListener(final ExceptionListener listener) throws JMSException
    {
        if (listener == null)
        {
            super.setExceptionListener(null);
            return;
        }
        super.setExceptionListener(new ExceptionListener()
        {
            public void onException(JMSException exception)
            {
                listener.onException(translate(exception));
            }
        });
    }

    public void transportInterupted()
    {
        super.transportInterupted();
        changeState(Constants.RECONNECTING);
    }

    public void transportResumed()
    {
        super.transportResumed();
        changeState(Constants.ACTIVE);
    }

    public void onException(IOException error)
    {
        changeState(Constants.FAILED);
        super.onException(error);
    }

    public void close() throws JMSException
    {
        try
        {
            super.close();
        }
        finally
        {
            changeState(Constants.CLOSED);
        }
    }

    private void changeState(int state)
    {
        ConnectionStateChangeListener listener;
        synchronized (this)
        {
            if (m_state == state || m_state == Constants.CLOSED)
            {
                return;
            }
            m_state = state;
            listener = m_stateListener;
        }
        if (listener != null)
        {
            listener.connectionStateChanged(state);
        }
    }

    /**
     * Links to an ActiveMQ JMSException the broker client's error for its cause: a connect ID or
     * durable subscription in use gives EUserAlreadyConnected, a refused login EUnauthorizedClient, a
     * host that does not resolve EUnknownBrokerHost, any other I/O failure ENetworkFailure. The
     * ActiveMQ error stays as the linked error's cause. Other errors come back as they are.
     */
    public static JMSException translate(JMSException exception)
    {
        Exception linked = exception.getLinkedException();
        if (linked != null && linked.getClass().getName().startsWith("progress.message."))
        {
            return exception;
        }
        String message = exception.getMessage();
        Exception error = null;
        JMSException result;
        if (exception instanceof InvalidClientIDException
            || (message != null && message.indexOf("Durable consumer is in use") >= 0))
        {
            error = new EUserAlreadyConnected(message);
            result = exception instanceof InvalidClientIDException
                ? new InvalidClientIDException(message, exception.getErrorCode())
                : new JMSException(message, exception.getErrorCode());
        }
        else if (exception instanceof JMSSecurityException || causedBy(exception, SecurityException.class))
        {
            error = new EUnauthorizedClient(message);
            result = new JMSSecurityException(message, exception.getErrorCode());
        }
        else if (causedBy(exception, UnknownHostException.class))
        {
            error = new EUnknownBrokerHost(message);
            result = new JMSException(message, exception.getErrorCode());
        }
        else if (causedBy(exception, IOException.class))
        {
            error = new ENetworkFailure(message);
            result = new JMSException(message, exception.getErrorCode());
        }
        else
        {
            return exception;
        }
        error.initCause(exception);
        result.setLinkedException(error);
        result.initCause(exception);
        return result;
    }

    private static boolean causedBy(JMSException exception, Class type)
    {
        Throwable t = exception.getLinkedException() != null ? exception.getLinkedException() : exception.getCause();
        for (int depth = 0; t != null && depth < 10; depth++)
        {
            if (type.isInstance(t))
            {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }
}
