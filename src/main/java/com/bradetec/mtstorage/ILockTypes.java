/*
 * Integer codes for read and write locks, valued 1 and 2.
 */
package com.bradetec.mtstorage;

public interface ILockTypes
{
    public static final int LOCK_TYPE_READ = 1;
    public static final int LOCK_TYPE_WRITE = 2;
}
