// Stand-in for the broker client's progress.message.jclient.TopicSession: a topic session of the
// broker client, an ActiveMQ session underneath, that also takes a time to live for a durable
// subscription.
package progress.message.jclient;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.ActiveMQTopicSession;

public class TopicSession extends ActiveMQTopicSession
{
    public TopicSession(ActiveMQSession session)
    {
        super(session);
    }

    /**
     * A durable subscriber, as createDurableSubscriber(topic, name). ActiveMQ keeps a durable
     * subscription that is not in use until it is unsubscribed (or the broker's offline durable
     * subscriber timeout ends it): it takes no time to live per subscription, so timeToLive is not
     * passed on. A name in use links EUserAlreadyConnected to the JMSException.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, long timeToLive)
        throws JMSException
    {
        try
        {
            return createDurableSubscriber(topic, name);
        }
        catch (JMSException e)
        {
            throw progress.message.jimpl.Connection.translate(e);
        }
    }
}
