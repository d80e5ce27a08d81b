// Stand-in for the broker client's progress.message.client.EConnectionLimitExceeded: the error, linked to a
// JMSException, when the broker takes no more connections.
// ActiveMQ reports no such case, so the stand-in never raises it; callers test for it.
package progress.message.client;

import progress.message.client.api.IConnectionLimitExceeded;

public class EConnectionLimitExceeded extends Exception implements IConnectionLimitExceeded
{
    public EConnectionLimitExceeded(String message)
    {
        super(message);
    }
}
