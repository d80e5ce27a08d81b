package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Messages published through the broker client stand-in reach a subscriber through a broker. */
public class ConnectionFactoryTest
{
    private BrokerService m_broker;
    private String m_url;

    @Before
    public void startBroker() throws Exception
    {
        // Port 0 lets the system pick a free port. The socket is closed so that the broker can
        // bind that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        m_url = "localhost:" + port;
        m_broker = new BrokerService();
        // A memory-only broker without MBeans, so a run leaves nothing behind for the next one.
        m_broker.setPersistent(false);
        m_broker.setUseJmx(false);
        m_broker.addConnector("tcp://" + m_url);
        m_broker.start();
        // Connections are made right after setup, so the connector must be listening first.
        m_broker.waitUntilStarted();
    }

    @After
    public void stopBroker() throws Exception
    {
        // Waiting for the stop keeps this broker from still holding the port when the next test
        // starts.
        m_broker.stop();
        m_broker.waitUntilStopped();
    }

    @Test
    public void publishedMessagesReachTheSubscriber() throws Exception
    {
        // Hands messages from the listener thread to the test thread. A message that does not come
        // within 10 s polls as null, and the test then fails.
        final LinkedBlockingQueue received = new LinkedBlockingQueue();
        javax.jms.Connection sub = new ConnectionFactory(m_url).createConnection("u", "p");
        javax.jms.Connection pub = new ConnectionFactory(m_url).createConnection("u", "p");
        try
        {
            Session subSession = sub.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = subSession.createConsumer(subSession.createTopic("Sample.T1"));
            consumer.setMessageListener(new MessageListener()
            {
                public void onMessage(Message message)
                {
                    received.add(message);
                }
            });
            // The subscription is made and started before anything is published: a topic does not
            // keep messages for a subscriber that comes later.
            sub.start();

            Session pubSession = pub.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = pubSession.createTopic("Sample.T1");
            MessageProducer producer = pubSession.createProducer(topic);
            producer.send(pubSession.createTextMessage("hello"));
            MultipartMessage multipart = new MultipartMessage();
            Header header = new Header();
            header.setContentId("first");
            header.setHeaderField("X-Note", "n1");
            // No content type is set on the header; the part arrives as text/plain, as checked
            // below.
            multipart.addPart(new Part("part one", header));
            multipart.setStringProperty("origin", "test");
            producer.send(multipart);

            // Both messages come from one producer, so they arrive in the order sent: text first,
            // then multipart.
            TextMessage text = (TextMessage)received.poll(10, TimeUnit.SECONDS);
            assertEquals("hello", text.getText());
            assertEquals("Sample.T1", text.getJMSDestination().toString());

            Message second = (Message)received.poll(10, TimeUnit.SECONDS);
            assertTrue(second instanceof MultipartMessage);
            MultipartMessage arrived = (MultipartMessage)second;
            assertEquals("test", arrived.getStringProperty("origin"));
            assertEquals(1, arrived.getPartCount());
            Part part = arrived.getPart(0);
            assertEquals("part one", part.getContent());
            assertEquals("text/plain", part.getHeader().getContentType());
            assertEquals("first", part.getHeader().getContentId());
            assertEquals("n1", part.getHeader().getHeaderField("X-Note"));
        }
        finally
        {
            // Closed even when an assertion fails, so the broker can stop cleanly afterwards.
            pub.close();
            sub.close();
        }
    }
}
