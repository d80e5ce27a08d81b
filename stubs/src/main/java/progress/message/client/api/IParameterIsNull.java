// Stand-in for the broker client's progress.message.client.api.IParameterIsNull: marks the error
// raised when a required connection parameter is missing.
package progress.message.client.api;

public interface IParameterIsNull
{
}
