package com.bradetec.mx.config;

import com.bradetec.mx.config.impl.ConfigPathImpl;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * ConfigFactory is used to generate:
 *
 * <ul>
 * <li>Configuration Element GUIDs
 * <li>Configuration Names with GUID markers replaced
 * <li>IConfigPath instances
 * </ul>
 */
public class ConfigFactory {

    private static long s_lastTime;
    private static int s_lastIndex;
    private static String s_ipAddr;
    private static String s_unique;
    private static Object s_lock = new Object();

    /**
     * Create a GUID of the form: the IP address in hex followed by a
     * random unique value followed by the timestamp in hex and last
     * followed by an index (if multiple in same millisecond).
     */
    public static String createGUID()
    {
        String guid;

        // One lock guards the one-time setup of the static prefix and the timestamp/index pair, so
        // concurrent callers never get the same time and index.
        synchronized (s_lock)
        {
            // Setup runs once; if looking up the local host fails, s_ipAddr stays null, and setup
            // is tried again on every later call.
            if (s_ipAddr == null)
            {
                try
                {
                    StringBuffer sb = new StringBuffer();
                    byte[] addr = InetAddress.getLocalHost().getAddress();
                    for (int i = 0; i < addr.length; i++)
                    {
                        int b = (addr[i] & 0xFF);
                        if (b < 0x10)
                            sb.append("0");
                        sb.append(Integer.toString(b, 16).toUpperCase());
                    }
                    s_ipAddr = sb.toString();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                SecureRandom sr = new SecureRandom();
                s_unique = Integer.toString(sr.nextInt(65535), 16);
            }

            // If the host lookup failed, the null address shows up as the text "null" in the GUID.
            StringBuffer sb = new StringBuffer().append(s_ipAddr).append(s_unique);
            long now = System.currentTimeMillis();
            sb.append(Long.toString(now, 16));
            // Calls within the same millisecond get increasing indexes 0, 1, 2 and so on; the
            // decimal index comes straight after the hex time with no separator.
            if (now == s_lastTime)
                s_lastIndex++;
            else
            {
                s_lastTime = now;
                s_lastIndex = 0;
            }
            sb.append(s_lastIndex);
            guid = sb.toString();
        }

        return guid;
    }

    /**
     * Given a GUID-generated string containing any number of arguments
     * of the form "{0} {1} ..." replace the arguments with new GUIDs
     *
     * Note: "{0} " will all be replaced with the same GUID
     *       "{1} " will all be replaced with the same GUID,
     *         which however is different from all GUIDs of "{0} "
     * and so on.
     *
     * @param dsNameGUID ds name containing GUID markers
     */
    public static String generateDSName(String dsNameGUID)
    {
        StringBuffer name = new StringBuffer();
        List replaceName = new ArrayList();
        // Braces act as delimiters, so "x{0}y{0}" splits into x, 0, y, 0, and a literal numeric
        // text between braces or outside them counts as a marker.
        StringTokenizer st = new StringTokenizer(dsNameGUID, "{}");

        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            try
            {
                int index = Integer.parseInt(token);
                // Markers must first appear in ascending order from 0; a marker seen before is
                // reused and a gap returns null.
                if (index == replaceName.size())
                {
                    String newGuid = createGUID();
                    replaceName.add(newGuid);
                    name.append(newGuid);
                }
                else if (index < replaceName.size())
                    name.append((String) replaceName.get(index));
                else
                {
                    System.out.println(
                        "ConfigFactory::generateDSName value "
                            + index
                            + " is out of sequence");
                    return null;
                }

            }
            catch (NumberFormatException ex)
            {
                name.append(token);
            }
        }

        return name.toString();
    }

    /**
     * Creates a new empty ConfigPathImpl instance
     */
    public static IConfigPath createConfigPath()
    {
        return new ConfigPathImpl();
    }

    /**
     * Creates a copy of the IConfigPath instance passed in
     * as an argument to the method
     */
    public static IConfigPath createConfigPath(IConfigPath path)
    {
        return new ConfigPathImpl(path);
    }

    /**
     * Creates a new ConfigPathImpl instance from the
     * string argument
     */
    public static IConfigPath createConfigPath(String name)
    {
        return new ConfigPathImpl(name);
    }
}
