// Stand-in for the broker client's progress.message.client.EInvalidUserId: the error, linked to a
// JMSException, when the user name given for a connection is not valid.
// ActiveMQ reports no such case, so the stand-in never raises it; callers test for it.
package progress.message.client;

import progress.message.client.api.IInvalidUserId;

public class EInvalidUserId extends Exception implements IInvalidUserId
{
    public EInvalidUserId(String message)
    {
        super(message);
    }
}
