// Stand-in for the broker client's progress.message.client.api.IInvalidApplicationId: marks the error
// raised when the connect ID given for a connection is not valid.
package progress.message.client.api;

public interface IInvalidApplicationId
{
}
