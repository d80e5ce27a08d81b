// Stand-in for the broker client's progress.message.client.ESecurityPolicyViolation: the error, linked to a
// JMSException, when an operation the broker's security policy forbids.
// ActiveMQ reports no such case, so the stand-in never raises it; callers test for it.
package progress.message.client;

import progress.message.client.api.ISecurityPolicyViolation;

public class ESecurityPolicyViolation extends Exception implements ISecurityPolicyViolation
{
    public ESecurityPolicyViolation(String message)
    {
        super(message);
    }
}
