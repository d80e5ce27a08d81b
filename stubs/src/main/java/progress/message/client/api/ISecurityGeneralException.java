// Stand-in for the broker client's progress.message.client.api.ISecurityGeneralException: marks the error
// raised when a security failure of another kind.
package progress.message.client.api;

public interface ISecurityGeneralException
{
}
