// Stand-in for the broker client's progress.message.client.ESecurityGeneralException: the error, linked to a
// JMSException, when a security failure of another kind.
// ActiveMQ reports no such case, so the stand-in never raises it; callers test for it.
package progress.message.client;

import progress.message.client.api.ISecurityGeneralException;

public class ESecurityGeneralException extends Exception implements ISecurityGeneralException
{
    public ESecurityGeneralException(String message)
    {
        super(message);
    }
}
