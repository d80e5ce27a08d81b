// Stand-in for the broker client's progress.message.client.api.IInvalidUserId: marks the error
// raised when the user name given for a connection is not valid.
package progress.message.client.api;

public interface IInvalidUserId
{
}
