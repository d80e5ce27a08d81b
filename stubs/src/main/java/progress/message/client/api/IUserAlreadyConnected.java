// Stand-in for the broker client's progress.message.client.api.IUserAlreadyConnected: marks the error
// raised when a connection with the same connect ID, or a durable subscription of the same name, is active.
package progress.message.client.api;

public interface IUserAlreadyConnected
{
}
