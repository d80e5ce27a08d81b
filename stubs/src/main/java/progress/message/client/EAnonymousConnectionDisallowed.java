// Stand-in for the broker client's progress.message.client.EAnonymousConnectionDisallowed: the error, linked to a
// JMSException, when the broker refuses a connection that names no user.
// ActiveMQ reports no such case, so the stand-in never raises it; callers test for it.
package progress.message.client;

import progress.message.client.api.IAnonymousConnectionDisallowed;

public class EAnonymousConnectionDisallowed extends Exception implements IAnonymousConnectionDisallowed
{
    public EAnonymousConnectionDisallowed(String message)
    {
        super(message);
    }
}
