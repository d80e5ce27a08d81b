package com.bradetec.mx.config;

/**
 * <code>ConfigTypeException</code>'s messages are in the
 * <code>ConfigTypeErrors.properties</code> file. They are mostly to tell that
 * some type exception is thrown. These exceptions may be prepopulated by
 * some types of exceptions. In that case that exception can be accessed via
 * the <code>linkedException</code> attribute.
 *
 */
public class ConfigTypeException extends ConfigServiceException
{
    
    /**
     * Messages for this class are resolved from the type-error bundle, not the general service
     * bundle.
     */
    public static final String CONFIG_TYPE_ERRORS = "com.bradetec.mx.config.ConfigTypeErrors";
    
    public ConfigTypeException(String messageKey, Object[] errorArguments, Exception linkedException)
    {
        // Uses the bundle-taking parent constructor so the type-error bundle replaces the default
        // one.
        super(CONFIG_TYPE_ERRORS, messageKey, errorArguments, linkedException);
    }

    public ConfigTypeException(String messageKey, Object[] errorArguments)
    {
        this(messageKey, errorArguments, null);
    }

    public ConfigTypeException(String messageKey, Exception linkedException)
    {
        this(messageKey, null, linkedException);
    }

    public ConfigTypeException(String messageKey)
    {
        this(messageKey, null, null);
    }

}
