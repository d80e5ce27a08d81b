// Stand-in for the broker client's progress.message.client.EParameterIsNull: the error, linked to a
// JMSException, when a required connection parameter is missing.
// ActiveMQ reports no such case, so the stand-in never raises it; callers test for it.
package progress.message.client;

import progress.message.client.api.IParameterIsNull;

public class EParameterIsNull extends Exception implements IParameterIsNull
{
    public EParameterIsNull(String message)
    {
        super(message);
    }
}
