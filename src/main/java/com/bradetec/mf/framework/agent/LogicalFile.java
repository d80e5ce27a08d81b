package com.bradetec.mf.framework.agent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A file a container resolved from a logical (DS "sonicfs:///") or local name: the local copy
 * (in the configuration cache for a DS file) and the name it was asked for by.
 */
final class LogicalFile
{
    private String m_logicalName;
    private File m_file;

    /**
     * The logical name is the name as the caller gave it, with the marker not yet replaced.
     */
    LogicalFile(String logicalName, File file)
    {
        m_logicalName = logicalName;
        m_file = file;
    }

    String getLogicalName()
    {
        return m_logicalName;
    }

    String getFileName()
    {
        return m_file.getPath();
    }

    /**
     * @return the URL of the local copy, as a class loader takes it (a directory URL ends with '/')
     */
    URL getURL() throws MalformedURLException
    {
        // Made absolute so that a relative path does not depend on how the URL is later resolved.
        // File.toURI adds the trailing '/' for an existing directory, which URLClassLoader needs
        // to read it as a directory.
        return m_file.getAbsoluteFile().toURI().toURL();
    }
}
