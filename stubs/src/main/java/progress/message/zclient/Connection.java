// Stand-in for the broker client's progress.message.zclient.Connection: the link under a
// progress.message.jimpl.Connection, here the ActiveMQ transport of that connection.
package progress.message.zclient;

import org.apache.activemq.transport.Transport;
import org.apache.activemq.transport.tcp.TcpTransport;

public class Connection
{
    private Transport m_transport;

    public Connection(Transport transport)
    {
        m_transport = transport;
    }

    /**
     * The transport that holds the socket to the broker: the TCP transport in use (also the one a
     * failover transport is connected through), else the connection's transport. Its toString()
     * names both ends, e.g. "tcp://localhost/127.0.0.1:2506@40822".
     */
    public Object getSocket()
    {
        TcpTransport tcp = m_transport.narrow(TcpTransport.class);
        return tcp != null ? (Object)tcp : (Object)m_transport;
    }

    /** Always false: the stand-in broker is not an enterprise edition. */
    public boolean isEnterpriseEdition()
    {
        return false;
    }
}
