// Stand-in for the broker client's progress.message.jclient.Constants: the connection states that
// progress.message.jimpl.Connection reports, and the flow-to-disk settings of a connection factory.
package progress.message.jclient;

public final class Constants
{
    // Connection states, in the order a connection passes through them
    public static final int ACTIVE = 0;
    public static final int RECONNECTING = 1;
    public static final int FAILED = 2;
    public static final int CLOSED = 3;

    // Values of ConnectionFactory.setFlowToDisk
    public static final int FLOW_TO_DISK_USE_BROKER_SETTING = 0;
    public static final int FLOW_TO_DISK_ON = 1;
    public static final int FLOW_TO_DISK_OFF = 2;

    private Constants()
    {
    }
}
