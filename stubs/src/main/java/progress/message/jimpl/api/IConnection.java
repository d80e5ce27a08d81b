// Stand-in for the broker client's progress.message.jimpl.api.IConnection: the implementation view of
// a connection (its state and its underlying link), implemented by progress.message.jimpl.Connection.
package progress.message.jimpl.api;

public interface IConnection extends javax.jms.Connection
{
    /** One of progress.message.jclient.Constants ACTIVE, RECONNECTING, FAILED, CLOSED. */
    public int getConnectionState();

    public progress.message.zclient.Connection getZConnection();
}
