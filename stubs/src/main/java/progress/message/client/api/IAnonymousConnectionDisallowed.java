// Stand-in for the broker client's progress.message.client.api.IAnonymousConnectionDisallowed: marks the error
// raised when the broker refuses a connection that names no user.
package progress.message.client.api;

public interface IAnonymousConnectionDisallowed
{
}
