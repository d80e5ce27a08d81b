package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * Describes a file of a remote host, as listed by the host manager.
 */
public interface IFileDescriptor extends Serializable
{
    /**
     * The path on the remote host, which need not exist on the local machine.
     */
    public String getAbsolutePath();

    public boolean isDirectory();

    /**
     * @return the length of the file in bytes.
     */
    public long length();

    /**
     * @return the time of the last modification.
     */
    public long lastModified();
}
