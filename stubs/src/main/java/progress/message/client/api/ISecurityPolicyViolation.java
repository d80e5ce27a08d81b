// Stand-in for the broker client's progress.message.client.api.ISecurityPolicyViolation: marks the error
// raised when an operation the broker's security policy forbids.
package progress.message.client.api;

public interface ISecurityPolicyViolation
{
}
