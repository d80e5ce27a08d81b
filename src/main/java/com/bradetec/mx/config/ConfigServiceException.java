package com.bradetec.mx.config;

import com.bradetec.mf.common.MFException;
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
public class ConfigServiceException extends MFException
{
    public static final String CONFIG_SERVICE_ERRORS = "com.bradetec.mx.config.ConfigServiceErrors";

    /**
     * Stores the bundle, key and args used by getMessage to format text from the bundle, not from
     * a fixed message.
     */
    public ConfigServiceException(String resourceBundle, String messageKey, Object[] errorArguments, Exception linkedException)
    {
        super();

        m_errorBundle   = resourceBundle;
        m_errorKey  = messageKey;
        m_errorArgs = errorArguments;

        setLinkedException(linkedException);
    }

    /**
     * Copies the runtime exception's message data and keeps it as the linked cause.
     */
    public ConfigServiceException(ConfigServiceRuntimeException e) 
    {
    	this(e.m_errorBundle, e.m_errorKey, e.m_errorArgs, e);
    }
    
    public ConfigServiceException(String messageKey, Object[] errorArguments, Exception linkedException)
    {
        this(CONFIG_SERVICE_ERRORS, messageKey, errorArguments, linkedException);
    }

    public ConfigServiceException(String messageKey, Object[] errorArguments)
    {
        this(messageKey, errorArguments, null);
    }

    public ConfigServiceException(String messageKey, Exception linkedException)
    {
        this(messageKey, null, linkedException);
    }

    public ConfigServiceException(String messageKey)
    {
        this(messageKey, null, null);
    }

    /**
     * Returns the message key associated with this exception.
     *
     * @return  The message key string.
     */
    public String getErrorKey()
    {
        return m_errorKey;
    }

    /**
     * Sets the message key associated with this exception.
     *
     * @param  messageKey     New message key string.
     */
    public void setErrorKey(String messageKey)
    {
        m_errorKey = messageKey;
    }

    /**
     * Returns a list of parameters passed along with the messageKey
     *
     * @return  Object array of parameters mapping to the messageKey.
     */
    public Object[] getErrorArgs()
    {
        return m_errorArgs;
    }

    /**
     * Sets a list of parameters to be used when converting the messageKey
     * string.
     *
     * @param  errorArgs     New Object array of message parameters.
     */
    public void setErrorArgs(Object[] errorArgs)
    {
        m_errorArgs = errorArgs;
    }

    /**
     * The text is formatted from the bundle on every call, so later changes to the key or args
     * show up here.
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
