package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.IFileDescriptor;

import java.io.File;
import java.io.Serializable;

/**
 * Implementation of <tt>IFileDescriptor</tt>: the description of a file taken when the
 * descriptor is built, so it can be sent to a remote caller.
 */
public final class FileDescriptor implements IFileDescriptor, Serializable
{
    private static final long serialVersionUID = 0L;

    private String  m_absolutePath;
    private boolean m_isDirectory;
    private long    m_length;
    private long    m_lastModified;

    /**
     * All values are captured here, so later changes to the file are not seen. For a file that
     * does not exist, File reports length 0, lastModified 0 and isDirectory false.
     */
    public FileDescriptor( File file )
    {
        // A relative path is resolved against the current directory of this JVM.
        m_absolutePath = file.getAbsolutePath();
        m_isDirectory = file.isDirectory();
        m_length = file.length();
        m_lastModified = file.lastModified();
    }

    public String getAbsolutePath()
    {
        return m_absolutePath;
    }

    public boolean isDirectory()
    {
        return m_isDirectory;
    }

    public long length()
    {
        return m_length;
    }

    public long lastModified()
    {
        return m_lastModified;
    }

    public String toString()
    {
        return m_absolutePath;
    }
}
