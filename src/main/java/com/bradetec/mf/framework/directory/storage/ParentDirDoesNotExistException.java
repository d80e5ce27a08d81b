package com.bradetec.mf.framework.directory.storage;

/**
 * Thrown when an entity is stored or created under a directory that does not exist. Callers
 * that may create the path catch this one and create the parent first.
 */
public class ParentDirDoesNotExistException extends StorageException
{
    /**
     * Callers catch the broader StorageException and test for this type with instanceof.
     */
    public ParentDirDoesNotExistException(String msg)
    {
        super(msg);
    }

    public ParentDirDoesNotExistException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
