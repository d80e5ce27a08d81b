// Stand-in for the broker client's progress.message.client.EInvalidSubjectSyntax: the error, linked to a
// JMSException, when a topic name (subject) is not well formed.
// progress.message.jimpl.Topic raises it.
package progress.message.client;

import progress.message.client.api.IInvalidSubjectSyntax;

public class EInvalidSubjectSyntax extends Exception implements IInvalidSubjectSyntax
{
    public EInvalidSubjectSyntax(String message)
    {
        super(message);
    }
}
