// Stand-in for the broker client's progress.message.client.EUnknownBrokerHost: the error, linked to a
// JMSException, when the host name of a broker URL cannot be resolved.
// progress.message.jimpl.Connection.translate links it.
package progress.message.client;

import progress.message.client.api.IUnknownBrokerHost;

public class EUnknownBrokerHost extends Exception implements IUnknownBrokerHost
{
    public EUnknownBrokerHost(String message)
    {
        super(message);
    }
}
