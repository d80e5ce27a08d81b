// Stand-in for the broker client's progress.message.jclient.TopicConnectionFactory: the connection
// factory of progress.message.jclient.ConnectionFactory, seen as an ITopicConnectionFactory.
package progress.message.jclient;

import progress.message.jclient.api.ITopicConnectionFactory;

public class TopicConnectionFactory extends ConnectionFactory implements ITopicConnectionFactory
{
    public TopicConnectionFactory()
    {
    }

    public TopicConnectionFactory(String brokerURL)
    {
        super(brokerURL);
    }
}
