// Stand-in for the broker client's progress.message.jclient.Connection: the members a connection of
// the broker client adds to javax.jms.Connection. progress.message.jimpl.Connection implements it on
// top of an ActiveMQ connection.
package progress.message.jclient;

public interface Connection extends javax.jms.Connection
{
    /** The name of the routing node (broker) the connection is attached to, or null if not known. */
    public String getRoutingNodeName();

    public void setConnectionStateChangeListener(ConnectionStateChangeListener listener);

    /** Always false: the stand-in broker is not an enterprise edition. */
    public boolean isEnterpriseEnabled();
}
