package com.bradetec.security.pass.mf;

/**
 * The connection parameters of an external authentication source are wrong: trying again does
 * not help.
 */
public class InvalidConfigurationException extends ConnectionException
{
    /**
     * As a ConnectionException, it is also caught by handlers of that type.
     */
    public InvalidConfigurationException(String message)
    {
        super(message);
    }
}
