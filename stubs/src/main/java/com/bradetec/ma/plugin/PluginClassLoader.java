// Stand-in for com.bradetec.ma.plugin.PluginClassLoader of the management console: the class
// loader of a plugin library, able to take in further class path entries.
package com.bradetec.ma.plugin;

import com.bradetec.ma.gui.domain.ConnectionInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

/**
 * Loads classes from the URLs given; buildURLs adds the entries of a ';' separated class path
 * (local files, or URLs as written).
 */
public class PluginClassLoader extends URLClassLoader
{
    public PluginClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }

    public void buildURLs(String classpath, ConnectionInfo connection) throws MalformedURLException
    {
        if (classpath == null)
        {
            return;
        }
        StringTokenizer st = new StringTokenizer(classpath, ";");
        while (st.hasMoreTokens())
        {
            String entry = st.nextToken().trim();
            if (entry.length() == 0)
            {
                continue;
            }
            addURL(entry.indexOf(':') > 1 ? new URL(entry) : new File(entry).toURI().toURL());
        }
    }
}
