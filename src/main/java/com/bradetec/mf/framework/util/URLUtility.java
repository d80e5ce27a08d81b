package com.bradetec.mf.framework.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Turns a classpath string into the URLs of a class loader.
 */
public class URLUtility
{
    private URLUtility()
    {
    }

    /**
     * Splits the classpath at the separator: an entry that names a protocol (e.g. "sonicfs:///lib/a.jar",
     * "file:/a.jar") is taken as a URL, any other entry as a file path. A null or empty classpath
     * gives no URLs.
     */
    public static URL[] classpathToURLArray(String classpath, String separator) throws MalformedURLException
    {
        ArrayList urls = new ArrayList();
        if (classpath != null)
        {
            // Each character of the separator is a delimiter, and runs of separators give no empty
            // tokens.
            StringTokenizer entries = new StringTokenizer(classpath, separator);
            while (entries.hasMoreTokens())
            {
                String entry = entries.nextToken().trim();
                if (entry.length() == 0)
                {
                    continue;
                }
                // An index above 1 needs a scheme of two or more letters, so "C:/lib/a.jar" (index
                // 1) is read as a file path.
                if (entry.indexOf(":/") > 1)
                {
                    urls.add(new URL(entry));
                }
                else
                {
                    urls.add(new File(entry).toURI().toURL());
                }
            }
        }
        return (URL[])urls.toArray(new URL[urls.size()]);
    }
}
