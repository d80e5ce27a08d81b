package com.bradetec.mf.framework.monitor.storage;

/**
 * Thrown by a history storage when it fails to open, store, retrieve, expire or clear history.
 */
public class StorageException extends RuntimeException
{
    /**
     * Unchecked, so callers of IHistoryStorage are not forced to catch it.
     */
    public StorageException(String message)
    {
        super(message);
    }

    public StorageException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
