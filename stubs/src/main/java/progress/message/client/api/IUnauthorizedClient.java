// Stand-in for the broker client's progress.message.client.api.IUnauthorizedClient: marks the error
// raised when the broker refused the user's credentials.
package progress.message.client.api;

public interface IUnauthorizedClient
{
}
