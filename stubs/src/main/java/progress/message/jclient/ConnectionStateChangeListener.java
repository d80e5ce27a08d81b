// Stand-in for the broker client's progress.message.jclient.ConnectionStateChangeListener: told when a
// connection's state (progress.message.jclient.Constants ACTIVE, RECONNECTING, FAILED, CLOSED) changes.
package progress.message.jclient;

public interface ConnectionStateChangeListener
{
    public void connectionStateChanged(int state);
}
