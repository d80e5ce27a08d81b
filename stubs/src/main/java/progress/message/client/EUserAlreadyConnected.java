// Stand-in for the broker client's progress.message.client.EUserAlreadyConnected: the error, linked to a
// JMSException, when a connection with the same connect ID, or a durable subscription of the same name, is active.
// progress.message.jimpl.Connection.translate links it.
package progress.message.client;

import progress.message.client.api.IUserAlreadyConnected;

public class EUserAlreadyConnected extends Exception implements IUserAlreadyConnected
{
    public EUserAlreadyConnected(String message)
    {
        super(message);
    }
}
