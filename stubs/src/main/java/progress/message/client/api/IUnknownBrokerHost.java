// Stand-in for the broker client's progress.message.client.api.IUnknownBrokerHost: marks the error
// raised when the host name of a broker URL cannot be resolved.
package progress.message.client.api;

public interface IUnknownBrokerHost
{
}
