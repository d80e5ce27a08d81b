// Stand-in for the broker client's progress.message.client.EPasswordExpired: the error, linked to a
// JMSException, when the password of the connecting user has expired.
// ActiveMQ reports no such case, so the stand-in never raises it; callers test for it.
package progress.message.client;

import progress.message.client.api.IPasswordExpired;

public class EPasswordExpired extends Exception implements IPasswordExpired
{
    public EPasswordExpired(String message)
    {
        super(message);
    }
}
