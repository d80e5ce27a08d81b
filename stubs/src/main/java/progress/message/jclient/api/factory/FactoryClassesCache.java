// Stand-in for the broker client's progress.message.jclient.api.factory.FactoryClassesCache: hands out
// the factories that make the broker client's topics, bytes messages and topic connection factories.
package progress.message.jclient.api.factory;

import javax.jms.JMSException;

import progress.message.jclient.TopicConnectionFactory;
import progress.message.jclient.api.ITopicConnectionFactory;
import progress.message.jimpl.BytesMessage;
import progress.message.jimpl.Topic;

public final class FactoryClassesCache
{
    private static final TopicObjectFactory s_topicFactory = new TopicObjectFactory();
    private static final BytesMessageObjectFactory s_bytesMessageFactory = new BytesMessageObjectFactory();
    private static final TopicConnectionFactoryObjectFactory s_topicConnectionFactoryFactory =
        new TopicConnectionFactoryObjectFactory();

    private FactoryClassesCache()
    {
    }

    public static TopicObjectFactory getTopicObjectFactory()
    {
        return s_topicFactory;
    }

    public static BytesMessageObjectFactory getBytesMessageObjectFactory()
    {
        return s_bytesMessageFactory;
    }

    public static TopicConnectionFactoryObjectFactory getTopicConnectionFactoryObjectFactory()
    {
        return s_topicConnectionFactoryFactory;
    }

    public static final class TopicObjectFactory
    {
        /** A progress.message.jimpl.Topic; see there for what validate checks. */
        public javax.jms.Topic createInstance(String name, boolean validate) throws JMSException
        {
            return new Topic(name, validate);
        }
    }

    public static final class BytesMessageObjectFactory
    {
        public javax.jms.BytesMessage createInstance() throws JMSException
        {
            return new BytesMessage();
        }
    }

    public static final class TopicConnectionFactoryObjectFactory
    {
        public ITopicConnectionFactory createInstance() throws JMSException
        {
            return new TopicConnectionFactory();
        }
    }
}
