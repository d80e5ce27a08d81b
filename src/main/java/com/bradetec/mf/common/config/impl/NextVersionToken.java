package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;

import java.util.HashMap;

/**
 * Given back by the directory service for the elements stored in an update: for each element
 * name the identity the stored version was made from (see Element.getNextVersion).
 */
public final class NextVersionToken implements INextVersionToken
{
    private static final long serialVersionUID = 0L;

    private HashMap m_identities = new HashMap();

    /**
     * Every entry must be an ElementIdentity, or the cast throws ClassCastException. A repeated
     * name keeps the last identity, and a null array throws NullPointerException.
     */
    public NextVersionToken(IElementIdentity[] identities)
    {
        for (int i = 0; i < identities.length; i++)
        {
            m_identities.put(identities[i].getName(), ((ElementIdentity)identities[i]).createClone());
        }
    }

    /**
     * @return the identity for the element name, or null
     */
    public ElementIdentity getID(String elementName)
    {
        return (ElementIdentity)m_identities.get(elementName);
    }
}
