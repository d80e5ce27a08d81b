// Stand-in for the broker client's progress.message.client.EUnauthorizedClient: the error, linked to a
// JMSException, when the broker refused the user's credentials.
// progress.message.jimpl.Connection.translate links it.
package progress.message.client;

import progress.message.client.api.IUnauthorizedClient;

public class EUnauthorizedClient extends Exception implements IUnauthorizedClient
{
    public EUnauthorizedClient(String message)
    {
        super(message);
    }
}
