package com.bradetec.mx.config;

/**
 *  ConfigAttributeException, if necessary, will need to get
 *  the attribute that caused the exception to be propagated.
 *  As such, we map the contents of the errorArgs Object array
 *  where getAttributeName and getErrorArgs can return the same
 *  Object array
 */
public class ConfigAttributeException extends ConfigServiceException {

    /**
     * The attribute name is stored as the first error argument, ahead of the caller's args; with
     * args {a, b} the stored array is {attrName, a, b}.
     */
    public ConfigAttributeException(
        IConfigPath attrName,
        String errorKey,
        Object[] args,
        Exception linkedException)
    {
        // Arguments are passed as null here and set just below, once the attribute name has been
        // put in front.
        super(errorKey, null, linkedException);

        if(args != null) {
            m_errorArgs = new Object[args.length + 1];
            m_errorArgs[0] = attrName;
            System.arraycopy(args, 0, m_errorArgs, 1, args.length);
        } else {
            m_errorArgs = new Object[] { attrName };
        }
    }

    public ConfigAttributeException(
        IConfigPath attrName,
        String errorKey,
        Object[] args)
    {
        this(attrName, errorKey, args, null);
    }

    public ConfigAttributeException(
        IConfigPath attrName,
        String errorKey,
        Exception linkedException)
    {
        this(attrName, errorKey, null, linkedException);
    }

    public ConfigAttributeException(IConfigPath attrName, String errorKey)
    {
        this(attrName, errorKey, null, null);
    }

    /**
     * Reads slot 0, which every constructor fills; replacing the error args through setErrorArgs
     * can break this cast.
     */
    public IConfigPath getAttributeName()
    {
        return (IConfigPath)(getErrorArgs()[0]);
    }

    public void setAttributeName(IConfigPath attrName)
    {
        // Writes through to the stored array, so the name shown in the formatted message changes
        // as well.
        getErrorArgs()[0] = attrName;
    }
}
