// Stand-in for the broker client's progress.message.client.api.IConnectionLimitExceeded: marks the error
// raised when the broker takes no more connections.
package progress.message.client.api;

public interface IConnectionLimitExceeded
{
}
