// Stand-in for the broker client's progress.message.client.ENetworkFailure: the error, linked to a
// JMSException, when the broker cannot be reached, or the link to it broke.
// progress.message.jimpl.Connection.translate links it.
package progress.message.client;

import progress.message.client.api.INetworkFailure;

public class ENetworkFailure extends Exception implements INetworkFailure
{
    public ENetworkFailure(String message)
    {
        super(message);
    }
}
