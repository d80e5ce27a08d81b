package com.bradetec.mx.util;

public class URLUtil
{

    /**
     * Helper method to build up a URL string
     * @param protocol the protocol (i.e., http)
     * @param host the host (i.e., www.host.example)
     * @param port the port (i.e., 80)
     * @return the formatted url string (i.e., http://www.host.example:80)
     */
    public static String buildUrlString(String protocol, String host, int port)
    {
        String portStr = null;
        if (port > 0)
        {
            portStr = Integer.toString(port);
        }

        return buildUrlString(protocol, host, portStr);
    }

    /**
     * Helper method to build up a URL string
     * @param protocol the protocol (i.e., http)
     * @param host the host (i.e., www.host.example)
     * @param port the port (i.e., 80)
     * @return the formatted url string (i.e., http://www.host.example:80)
     */
    public static String buildUrlString(String protocol, String host, String port)
    {
        StringBuilder urlString = new StringBuilder();

        // (Optional) Add protocol and protocol-host separator (://)
        if (protocol != null && !protocol.equals("")) // only include protocol if it is set
            urlString.append(protocol).append("://");
        // add the host
        urlString.append(wrapIPv6Address(host));
        // add port if provided
        if (port != null && port.length() > 0)
            urlString.append(":").append(port);

        return urlString.toString();
    }

    /**
     * This is necessary for URLS with IPv6 addresses in them because
     * IPv6 addresses have : in them and that can conflict with the
     * separator used to specify a custom port number
     */
    public static String wrapIPv6Address(String host)
    {
        if (host == null)
            return null;

        // Any host containing a colon is bracketed, so "::1" becomes "[::1]" and the port colon
        // can be told apart.
        if (!host.startsWith("["))
            if (host.contains(":")) // IPv6 address
                host = "[" + host + "]";

        return host;
    }

    /**
     * This is the inverse of wrapIPv6Address()
     */
    public static String unwrapIPv6Address(String host)
    {
        if (host == null)
            return null;

        // A wrapped IPv6 address is always of the form "[ ... : ... ]"
        if (host.startsWith("["))
        {
            // Only a string that starts with "[", contains ":" and ends with "]" loses its
            // brackets; "[::1]" gives "::1", and "[abc]" is returned unchanged.
            if (host.contains(":")) // IPv6 address
            {
                // Make sure it ends with the close bracket
                if (host.endsWith("]"))
                    host = host.substring(1, host.length() - 1);
            }
        }

        return host;
    }
}
