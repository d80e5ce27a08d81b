// Stand-in for the broker client's progress.message.client.api.INetworkFailure: marks the error
// raised when the broker cannot be reached, or the link to it broke.
package progress.message.client.api;

public interface INetworkFailure
{
}
