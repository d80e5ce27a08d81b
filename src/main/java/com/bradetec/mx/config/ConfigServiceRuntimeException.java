package com.bradetec.mx.config;

import com.bradetec.mx.config.util.MessageFormatter;

/**
 * A generic exception class to be used by clients invoking
 * methods on the ConfigService.
 * <p>
 * Important Note: This class uses the messageKey to lookup the message which is used
 * in the getMessage() method.  All resource messageKeys are located in the
 * ConfigServiceErrors.properties file.
 * <p>
 * ConfigServiceExceptions may be sent any of the following arguments (or
 * combination of the arguments):
 * <ol>
 * <li>Lookup message key in properties file.
 * <li>Set of arguments to be substituted into messageKey text.
 * <li>Linked exception (i.e. causeException).
 * </ol>
 */
public class ConfigServiceRuntimeException extends RuntimeException
{
    public static final String CONFIG_SERVICE_ERRORS = "com.bradetec.mx.config.ConfigServiceErrors";
    
    /**
     * Carries over the checked exception's bundle, key and args and keeps it as the cause.
     */
    public ConfigServiceRuntimeException(ConfigServiceException e) 
    {
    	this(e.m_errorBundle, e.m_errorKey, e.m_errorArgs, e);
    }
    
    public ConfigServiceRuntimeException(String errorBundle, String messageKey, Object[] errorArgs, Exception linkedException)
    {
        super();

        m_errorBundle   = errorBundle;
        m_errorKey  = messageKey;
        m_errorArgs = errorArgs;

        // initCause can be set only once; a second setLinkedException call, or one after a cause
        // is already set, throws IllegalStateException.
        super.initCause(linkedException);
    }

    public ConfigServiceRuntimeException(String messageKey, Object[] errorArgs, Exception linkedException)
    {
        this(CONFIG_SERVICE_ERRORS, messageKey, errorArgs, linkedException);
    }

    public ConfigServiceRuntimeException(String messageKey, Object[] errorArgs)
    {
        this(messageKey, errorArgs, null);
    }

    public ConfigServiceRuntimeException(String messageKey, Exception linkedException)
    {
        this(messageKey, null, linkedException);
    }

    public ConfigServiceRuntimeException(String messageKey)
    {
        this(messageKey, null, null);
    }


    public void setLinkedException(Exception e)
    {
        super.initCause(e);
    }

    /**
     * Casts the cause to Exception; a cause that is an Error would fail this cast.
     */
    public Exception getLinkedException()
    {
        return (Exception) super.getCause();
    }


    /**
     * Formats text from the bundle and key, not from a fixed message string.
     */
    public String getMessage()
    {
        String formattedMessage = null;

        // Use the messageKey and messageParameters to create a message
        // and return it.
        formattedMessage = MessageFormatter.formatMessage(m_errorBundle, m_errorKey, m_errorArgs);
        return formattedMessage;
    }

    public String toString()
    {
        StringBuffer outbuf=new StringBuffer(getClass().getName());
        outbuf.append(": ");
        outbuf.append(getMessage());
        return outbuf.toString();
    }




// --------------------------------------------------------------------------
//  Member variables:
// --------------------------------------------------------------------------
    protected String    m_errorBundle = null;
    protected String    m_errorKey  = null;
    protected Object[]  m_errorArgs = null;


}
