package com.bradetec.mf.common.config.impl;

/**
 * Thrown when a subclassed element's delta cannot follow a change of its super element.
 */
public class CannotAdjustToSuperModificationException extends Exception
{
    private static final long serialVersionUID = 0L;

    /**
     * Holds the full path, for example a|b when b inside a failed. DeltaAttributeSet builds it one
     * level at a time.
     */
    private String m_failingAttribute;

    /**
     * @param failingAttribute the path of the attribute, components joined by '|'
     */
    public CannotAdjustToSuperModificationException(String failingAttribute)
    {
        super("Cannot adjust to the super element modification of " + failingAttribute);
        m_failingAttribute = failingAttribute;
    }

    public String getFailingAttribute()
    {
        return m_failingAttribute;
    }
}
