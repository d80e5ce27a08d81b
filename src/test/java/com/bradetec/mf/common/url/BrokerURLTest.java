package com.bradetec.mf.common.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.MalformedURLException;

import org.junit.Test;

/**
 * Broker and acceptor URLs as the acceptor resolution reads them.
 */
public class BrokerURLTest
{
    @Test
    public void parsesProtocolHostAndPortWithDefaults() throws Exception
    {
        // The protocol comes back lower-cased, while host and port are taken as given.
        BrokerURL url = new BrokerURL("SSL://broker1:2507", false);
        assertEquals("ssl", url.getBrokerProtocol());
        assertEquals("broker1", url.getBrokerHost());
        assertEquals(2507, url.getBrokerPort());

        // Surrounding blanks are trimmed, and the missing protocol and port default to tcp and
        // 2506.
        url = new BrokerURL(" broker1 ", false);
        assertEquals("tcp://broker1:2506", url.toExternalForm());

        // The brackets around an IPv6 host are dropped from the host but kept in the external
        // form, and the path is dropped.
        url = new BrokerURL("tcp://[fe80::1]:2600/path", false);
        assertEquals("fe80::1", url.getBrokerHost());
        assertEquals("tcp://[fe80::1]:2600", url.toExternalForm());
    }

    @Test
    public void acceptorUrlsMayLeaveTheHostOut() throws Exception
    {
        // With true an empty host is allowed and read as "" rather than rejected.
        BrokerURL url = new BrokerURL("tcp://:2506", true);
        assertEquals("", url.getBrokerHost());
        assertEquals("tcp", url.getBrokerProtocol());
        assertEquals(2506, url.getBrokerPort());

        // With false the same URL is malformed, as are a non-numeric port and a port above 65535.
        assertMalformed("tcp://:2506");
        assertMalformed("tcp://host:25o6");
        assertMalformed("tcp://host:70000");
    }

    private static void assertMalformed(String url)
    {
        try
        {
            new BrokerURL(url, false);
            fail(url + " accepted");
        }
        catch (MalformedURLException expected)
        {
        }
    }
}
