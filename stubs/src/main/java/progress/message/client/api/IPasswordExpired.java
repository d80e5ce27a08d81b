// Stand-in for the broker client's progress.message.client.api.IPasswordExpired: marks the error
// raised when the password of the connecting user has expired.
package progress.message.client.api;

public interface IPasswordExpired
{
}
