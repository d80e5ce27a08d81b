// Stand-in for the broker client's progress.message.client.EInvalidApplicationId: the error, linked to a
// JMSException, when the connect ID given for a connection is not valid.
// ActiveMQ reports no such case, so the stand-in never raises it; callers test for it.
package progress.message.client;

import progress.message.client.api.IInvalidApplicationId;

public class EInvalidApplicationId extends Exception implements IInvalidApplicationId
{
    public EInvalidApplicationId(String message)
    {
        super(message);
    }
}
