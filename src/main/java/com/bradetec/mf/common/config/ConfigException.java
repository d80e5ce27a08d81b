package com.bradetec.mf.common.config;

/**
 * Base exception of the configuration model.
 */
public class ConfigException extends Exception
{
    /**
     * Fixed at zero; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 0L;

    public ConfigException()
    {
        super();
    }

    public ConfigException(String message)
    {
        super(message);
    }
}
