// Stand-in for the broker client's progress.message.net.ProgressInetAddress: the host names and IP
// addresses of this machine, read from its network interfaces.
package progress.message.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ProgressInetAddress
{
    private ProgressInetAddress()
    {
    }

    /**
     * The local host name, then each address of each interface that is up, as an IP string and as
     * its host name. Loopback addresses are left out unless includeLoopback is set.
     */
    public static Set<String> getAllHostnamesAndIps(boolean includeLoopback)
    {
        Set<String> result = new LinkedHashSet<String>();
        try
        {
            result.add(InetAddress.getLocalHost().getHostName());
        }
        catch (UnknownHostException e)
        {
        }
        try
        {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface ni = (NetworkInterface)interfaces.nextElement();
                if (!ni.isUp())
                {
                    continue;
                }
                Enumeration addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    InetAddress address = (InetAddress)addresses.nextElement();
                    if (address.isLoopbackAddress() && !includeLoopback)
                    {
                        continue;
                    }
                    String ip = address.getHostAddress();
                    int scope = ip.indexOf('%');
                    result.add(scope < 0 ? ip : ip.substring(0, scope));
                    result.add(address.getHostName());
                }
            }
        }
        catch (SocketException e)
        {
        }
        return result;
    }
}
