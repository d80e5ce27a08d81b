// Stand-in for the JMS broker the program talks to (a host program not built here): starts an embedded
// ActiveMQ broker that the broker client stand-in (progress.message.jclient) connects to, and keeps it
// running until the process is stopped. The broker keeps its messages and durable subscriptions in
// memory only: the program's DurableConnector subscribes again after every reconnect. Each message
// carries the user name its sender connected with in JMSXUserID.
//   java ... progress.message.broker.BrokerMain [url [routing node name]]
// url defaults to tcp://localhost:2506, the program's default; the routing node name (the ActiveMQ
// broker name, which connections report as getRoutingNodeName()) defaults to "localhost". A third
// argument, a users file (properties, user=password a line), makes the broker authenticate: a login
// with an unlisted user or a wrong password is refused, as the broker's own security does (clients
// see EUnauthorizedClient).
package progress.message.broker;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;

public final class BrokerMain
{
    public static final String DEFAULT_URL = "tcp://localhost:2506";

    private BrokerMain()
    {
    }

    public static void main(String[] args) throws Exception
    {
        String url = args.length > 0 ? args[0] : DEFAULT_URL;
        String name = args.length > 1 ? args[1] : "localhost";

        BrokerService broker = new BrokerService();
        if (args.length > 2)
        {
            final Properties users = new Properties();
            FileInputStream in = new FileInputStream(args[2]);
            users.load(in);
            in.close();
            broker.setPlugins(new BrokerPlugin[] { new BrokerPlugin()
            {
                public Broker installPlugin(Broker next)
                {
                    return new BrokerFilter(next)
                    {
                        public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception
                        {
                            String password = info.getUserName() == null ? null : users.getProperty(info.getUserName());
                            if (password == null || !password.equals(info.getPassword()))
                            {
                                throw new SecurityException("User name [" + info.getUserName() + "] or password is invalid.");
                            }
                            super.addConnection(context, info);
                        }
                    };
                }
            } });
        }
        broker.setBrokerName(name);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // messages carry the user name their sender connected with (JMSXUserID), as the
        // containers' management security reads it
        broker.setPopulateJMSXUserID(true);
        broker.addConnector(url);
        broker.start();
        broker.waitUntilStarted();
        System.out.println("Broker " + name + " listening on " + url);
        broker.waitUntilStopped();
    }
}
