package com.bradetec.mf.framework.directory.storage;

/**
 * Failure of the directory service's persistent storage (file system or object store).
 */
public class StorageException extends Exception
{
    public StorageException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the cause, so wrapped IO and configuration failures can still be traced.
     */
    public StorageException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
