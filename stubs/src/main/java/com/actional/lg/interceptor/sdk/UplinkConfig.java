// Stand-in for the uplink configuration of the log interceptor SDK
// (com.actional.lg.interceptor.sdk.UplinkConfig), written from its caller, SonicLogInterceptor. The
// stand-in's uplink is a file, named by the system property
// com.actional.lg.interceptor.sdk.uplink: each delivered log entry is appended to it as one line.
// Without the property there is no uplink.
package com.actional.lg.interceptor.sdk;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public final class UplinkConfig
{
    public static final String UPLINK_PROPERTY = "com.actional.lg.interceptor.sdk.uplink";

    private static UplinkConfig s_current;

    private String m_path;
    private boolean m_alive = true;

    private UplinkConfig(String path)
    {
        m_path = path;
    }

    /**
     * @return the uplink named by the system property, or null
     */
    public static synchronized UplinkConfig getCurrent()
    {
        String path = System.getProperty(UPLINK_PROPERTY);
        if (path == null || path.length() == 0)
        {
            return null;
        }
        if (s_current == null || !s_current.m_path.equals(path))
        {
            s_current = new UplinkConfig(path);
        }
        return s_current;
    }

    /**
     * @return false once a delivery failed
     */
    public boolean getAlive()
    {
        return m_alive;
    }

    boolean deliver(String line)
    {
        synchronized (UplinkConfig.class)
        {
            try
            {
                Writer out = new OutputStreamWriter(new FileOutputStream(m_path, true), "UTF-8");
                try
                {
                    out.write(line.replace('\n', ' ').replace('\r', ' '));
                    out.write('\n');
                }
                finally
                {
                    out.close();
                }
                return true;
            }
            catch (IOException e)
            {
                m_alive = false;
                return false;
            }
        }
    }
}
