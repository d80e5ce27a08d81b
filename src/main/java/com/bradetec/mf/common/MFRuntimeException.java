package com.bradetec.mf.common;

/**
 * The unchecked counterpart of MFException: a runtime exception that can carry a linked exception.
 * A linked exception that is not an MF exception is held inside an MFProxyException, so that it
 * can be sent to a peer that does not have its class.
 */
public class MFRuntimeException extends RuntimeException
{
    /**
     * This is the same number as MFException's serialVersionUID, but each class is checked on its
     * own.
     */
    static final private long serialVersionUID = 8192287077613976467L;

    /**
     * This field uses default serialization, unlike the hand-written name/value form in
     * MFException.
     */
    private Exception m_linkedException;

    public MFRuntimeException()
    {
        super();
    }

    /**
     * The message goes to RuntimeException, so getMessage returns it without a separate field.
     */
    public MFRuntimeException(String message)
    {
        super(message);
    }

    public MFRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The linked exception in its original form, unwrapped from its MFProxyException.
     */
    public Exception getLinkedException()
    {
        if (m_linkedException == null)
            return null;

        if (m_linkedException instanceof MFProxyException)
            return ((MFProxyException)m_linkedException).getActualException();

        return m_linkedException;
    }

    /**
     * A null argument leaves the linked exception unchanged.
     */
    public void setLinkedException(Exception ex)
    {
        if (ex == null)
            return;

        // Unlike MFException, this also stores MFRuntimeException instances unwrapped.
        if (ex instanceof MFException || ex instanceof MFRuntimeException)
            m_linkedException = ex;
        else
            m_linkedException = new MFProxyException(ex);
    }
}
