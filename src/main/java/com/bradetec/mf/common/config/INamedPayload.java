package com.bradetec.mf.common.config;

/**
 * A name with the object mapped to it.
 */
public interface INamedPayload
{
    public String getName();

    /**
     * In LogicalStorageNameMapper the payload is the storage path, a String.
     */
    public Object getPayload();
}
