/*
 * Hands out unconnected SonicConnector instances for sonic+http service URLs; the JMX connector
 * factory finds this provider because sonic+http maps to the package suffix sonic.http.
 */
package com.bradetec.jmx.remote.protocol.sonic.http;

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
        // An exact match is needed here, because SonicConnector alone would accept any sonic+
        // protocol.
        if (!jmxServiceURL.getProtocol().equals("sonic+http")) {
            throw new MalformedURLException("Protocol not sonic+http: " + jmxServiceURL.getProtocol());
        }

        return new SonicConnector(jmxServiceURL, environment);
    }
}
