package com.bradetec.mf.comm.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IDurableConnectorConsumer;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import progress.message.jclient.TopicConnectionFactory;
import progress.message.jclient.api.ITopicConnectionFactory;

/** The connector layer over the broker stand-in, with an embedded broker on a free port. */
public class ConnectorClientTest
{
    private int m_port;
    private BrokerService m_broker;
    private ConnectorClient m_container;
    private ConnectorClient m_client;
    private DurableConnector m_connector;

    @Before
    public void startBroker() throws Exception
    {
        // Binding port 0 yields a free port. The socket is closed so the broker can take that
        // port, and m_port is kept so a restarted broker listens on the same address.
        ServerSocket socket = new ServerSocket(0);
        m_port = socket.getLocalPort();
        socket.close();
        m_broker = startBroker(m_port);
    }

    @After
    public void stop() throws Exception
    {
        // Not every test creates all three, hence the null checks. They are closed before the
        // broker stops.
        if (m_client != null) m_client.close();
        if (m_container != null) m_container.close();
        if (m_connector != null) m_connector.cleanup();
        m_broker.stop();
        m_broker.waitUntilStopped();
    }

    private static BrokerService startBroker(int port) throws Exception
    {
        BrokerService broker = new BrokerService();
        // Without persistence or JMX, each test starts with an empty broker and registers nothing
        // outside it.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:" + port);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }

    private HashMap connectProperties()
    {
        HashMap properties = new HashMap();
        properties.put("ConnectionURLs", "localhost:" + m_port);
        properties.put("DefaultUser", "Administrator");
        properties.put("DefaultPassword", "Administrator");
        return properties;
    }

    /** A container's connector that answers each request, as the container's connector server does. */
    private static class AnsweringContainer extends ConnectorClient
    {
        AnsweringContainer(String name)
        {
            super(new ContainerIdentity(new CanonicalName(name), null));
        }

        /**
         * Messages that are not requests go to the normal handling; every request gets a reply at
         * once.
         */
        public void onMessage(Message message)
        {
            try
            {
                // getShortProperty returns a primitive short, so != compares values.
                if (message.getShortProperty(JMS_CONTENT_TYPE_PROPERTY) != REQUEST_CONTENT_TYPE)
                {
                    super.onMessage(message);
                    return;
                }
                String replyTo = message.getStringProperty(JMS_REPLY_TO_PROPERTY);
                BytesMessage reply = new progress.message.jimpl.BytesMessage();
                // The reply carries the request's correlation ID so the caller can match it to the
                // pending request.
                reply.setJMSCorrelationID(message.getJMSCorrelationID());
                reply.setShortProperty(JMS_CONTENT_TYPE_PROPERTY, REPLY_CONTENT_TYPE);
                // Reply body: a boolean false, then the length of the serialized result, then its
                // bytes.
                reply.writeBoolean(false);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(message.getStringProperty(JMS_REQUEST_OPERATION_PROPERTY) + " done by " + m_containerName);
                // Flushed before size() so the length written matches every byte of the serialized
                // result.
                out.flush();
                reply.writeInt(bytes.size());
                reply.writeBytes(bytes.toByteArray());
                m_durableConnector.publish(replyTo, reply, 5000, 5000, buildRequestArray(replyTo, "2"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Test
    public void aRequestIsAnsweredThroughTheContainersDurableSubscription() throws Exception
    {
        m_container = new AnsweringContainer("Domain1.Container1");
        m_container.connect(connectProperties(), 10000);
        m_client = new ConnectorClient("JMXCLIENT");
        m_client.connect(connectProperties(), 10000);
        assertTrue(m_client.isConnected());

        Object reply = m_client.invoke("jmx", "Domain1.Container1:ID=AGENT", "Domain1.Container1:ID=AGENT",
            "getAttribute", new Object[] { "Domain1.Container1:ID=AGENT", "State" },
            new String[] { String.class.getName(), String.class.getName() }, 10000);
        // The reply names Container1, not Domain1.Container1, so m_containerName holds only the
        // last part of the canonical name.
        assertEquals("getAttribute done by Container1", reply);

        // a container's own reply subject has an empty level (ConnectorClient.MF_SUBJECT_ROOT + ".Domain1.Container1")
        reply = m_container.invoke("jmx", "Domain1.Container1:ID=AGENT", "Domain1.Container1:ID=AGENT",
            "getAttributes", new Object[0], new String[0], 10000);
        assertEquals("getAttributes done by Container1", reply);
    }

    @Test
    public void aRequestWithoutReplyTimesOut() throws Exception
    {
        m_client = new ConnectorClient("JMXCLIENT");
        m_client.connect(connectProperties(), 10000);
        long start = System.currentTimeMillis();
        try
        {
            m_client.invoke("jmx", "Domain1.Nobody:ID=AGENT", "Domain1.Nobody:ID=AGENT", "getAttribute",
                new Object[] { "Domain1.Nobody:ID=AGENT", "State" },
                new String[] { String.class.getName(), String.class.getName() }, 1500);
            fail("no container answers");
        }
        catch (InvokeTimeoutException e)
        {
            // The exact class is checked, so a subclass of InvokeTimeoutException would fail.
            assertEquals(InvokeTimeoutException.class, e.getClass());
            // The call must have waited at least its full 1500 ms timeout.
            assertTrue(System.currentTimeMillis() - start >= 1500);
        }
    }

    @Test
    public void anInterruptedRequestThrowsAndKeepsTheInterrupt() throws Exception
    {
        m_client = new ConnectorClient("JMXCLIENT");
        m_client.connect(connectProperties(), 10000);
        final Thread caller = Thread.currentThread();
        new Thread()
        {
            public void run()
            {
                try
                {
                    // The interrupt comes after 500 ms, long before the 10000 ms timeout, so only
                    // the interrupt can end the call.
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                }
                caller.interrupt();
            }
        }.start();
        try
        {
            Object reply = m_client.invoke("jmx", "Domain1.Nobody:ID=AGENT", "Domain1.Nobody:ID=AGENT", "getAttribute",
                new Object[] { "Domain1.Nobody:ID=AGENT", "State" },
                new String[] { String.class.getName(), String.class.getName() }, 10000);
            fail("returned " + reply);
        }
        catch (InterruptedException e)
        {
        }
        // The interrupt flag must still be set after the exception. Thread.interrupted() also
        // clears it, so later tests on this thread are not affected.
        assertTrue(Thread.interrupted());
    }

    /** A consumer with a plain (not fault tolerant) factory, as the container's fault detection has. */
    private class Consumer implements IDurableConnectorConsumer, IConnectionListener
    {
        private TopicConnectionFactory m_factory = new TopicConnectionFactory("localhost:" + m_port);
        LinkedBlockingQueue m_events = new LinkedBlockingQueue();

        Consumer()
        {
            // The connect ID is MF_SUBJECT_ROOT with '.' turned into '/', followed by the
            // container path.
            m_factory.setConnectID(ConnectorClient.MF_SUBJECT_ROOT.replace('.', '/') + "Domain1/Container1/test");
        }

        public int getTraceMask() { return 0; }
        public ITopicConnectionFactory getConnectionFactory() { return m_factory; }
        public IConnectionListener getConnectionListener() { return this; }
        public void logMessage(String msg, int traceLevel) { }
        public void logMessage(String msg, Throwable t, int traceLevel) { }
        public void onReconnect(String node) { m_events.add("reconnect " + node); }
        public void onDisconnect() { m_events.add("disconnect"); }
        public void onFailure(Exception ex) { m_events.add("failure " + ex); }
    }

    private void publish(String subject, String text) throws Exception
    {
        BytesMessage message = new progress.message.jimpl.BytesMessage();
        message.setStringProperty("text", text);
        m_connector.publish(subject, message, 10000, 60000, new Object[4]);
    }

    @Test
    public void aSubscriptionIsRestoredWhenTheBrokerComesBack() throws Exception
    {
        Consumer consumer = new Consumer();
        m_connector = new DurableConnector(consumer, "Test", 10000);
        assertTrue(m_connector.isConnected());
        final LinkedBlockingQueue received = new LinkedBlockingQueue();
        // The "*" level matches the sender's name, as MFCLIENT in the first publish shows.
        m_connector.subscribe(ConnectorClient.MF_SUBJECT_ROOT + "*.Domain1.Container1", "Domain1/Container1", new MessageListener()
        {
            public void onMessage(Message message)
            {
                try
                {
                    received.add(message.getStringProperty("text"));
                }
                catch (Exception e)
                {
                    received.add(e.toString());
                }
            }
        }, null);

        publish(ConnectorClient.MF_SUBJECT_ROOT + "MFCLIENT.Domain1.Container1", "before");
        // poll returns null after 10 s, so a lost message fails this assertion instead of hanging.
        assertEquals("before", received.poll(10, TimeUnit.SECONDS));

        // Cleared so that the first event after stopping the broker must be the disconnect.
        consumer.m_events.clear();
        m_broker.stop();
        m_broker.waitUntilStopped();
        assertEquals("disconnect", consumer.m_events.poll(10, TimeUnit.SECONDS));
        assertTrue(!m_connector.isConnected());

        // Same port as before, so the connector finds the broker again. Other events, such as
        // failures, are skipped until a reconnect arrives, and each poll waits up to 20 s.
        m_broker = startBroker(m_port);
        Object event;
        do
        {
            event = consumer.m_events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no reconnect", event);
        }
        while (!event.toString().startsWith("reconnect"));
        // After the reconnect, a subject with a node prefix and an empty level must still reach
        // the restored subscription.
        publish("localhost::" + ConnectorClient.MF_SUBJECT_ROOT + ".Domain1.Container1", "after");
        assertEquals("after", received.poll(10, TimeUnit.SECONDS));
    }
}
