/*
 * Checked exception carrying only a message string, passed unchanged to Exception.
 */
package com.bradetec.mf.common.config.upgrade;

public class MigrationException extends Exception
{
    public MigrationException(String message)
    {
        super(message);
    }
}
