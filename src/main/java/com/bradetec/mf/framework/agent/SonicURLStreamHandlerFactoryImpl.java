package com.bradetec.mf.framework.agent;

import com.bradetec.mf.framework.IContainer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Lets "sonicfs:///path" URLs name the files of the directory service inside a container: opening
 * such a URL opens the container's local copy of the file (fetched through the configuration cache).
 * Other protocols keep their default handlers.
 */
final class SonicURLStreamHandlerFactoryImpl implements URLStreamHandlerFactory
{
    static final String PROTOCOL = "sonicfs";

    private ContainerImpl m_container;

    SonicURLStreamHandlerFactoryImpl(ContainerImpl container)
    {
        m_container = container;
    }

    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        // Null lets the JVM keep its default handler for every other protocol.
        if (!PROTOCOL.equalsIgnoreCase(protocol))
        {
            return null;
        }
        return new URLStreamHandler()
        {
            protected URLConnection openConnection(URL url) throws IOException
            {
                File file;
                try
                {
                    file = m_container.getLocalFile(IContainer.DS_CLASSPATH_PROTOCOL + url.getPath().substring(1));
                }
                catch (Exception e)
                {
                    IOException ioe = new IOException("Failed to open " + url);
                    ioe.initCause(e);
                    throw ioe;
                }
                if (file == null)
                {
                    throw new FileNotFoundException(url.toString());
                }
                // The connection returned is an ordinary file URL connection on the local copy.
                return file.toURI().toURL().openConnection();
            }
        };
    }
}
