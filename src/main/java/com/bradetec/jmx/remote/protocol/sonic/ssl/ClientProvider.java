/*
 * Hands out unconnected SonicConnector instances for sonic+ssl service URLs; the JMX connector
 * factory finds this provider because sonic+ssl maps to the package suffix sonic.ssl.
 */
package com.bradetec.jmx.remote.protocol.sonic.ssl;

import com.bradetec.jmx.remote.sonic.SonicConnector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

public class ClientProvider implements JMXConnectorProvider
{
    public ClientProvider()
    {
    }

    public JMXConnector newJMXConnector(JMXServiceURL jmxServiceURL, Map environment)
            throws IOException
    {
        // This narrows the check to ssl alone, since the SonicConnector constructor only tests for
        // the sonic+ prefix.
        if (!jmxServiceURL.getProtocol().equals("sonic+ssl")) {
            throw new MalformedURLException("Protocol not sonic+ssl: " + jmxServiceURL.getProtocol());
        }

        return new SonicConnector(jmxServiceURL, environment);
    }
}
