package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IEnvelope;

import java.util.HashMap;

/**
 * An element or delta sent to change handlers together with delivery properties (for example
 * "R" for a replacement, "DRE" for a change not to be reported to the component).
 */
public class EnvelopeElement extends Element implements IEnvelope
{
    private static final long serialVersionUID = 0L;

    private IBasicElement m_envelopedElement;
    private HashMap m_properties;

    public EnvelopeElement(IBasicElement envelopedElement, HashMap properties)
    {
        // The envelope takes the identity of the enveloped element, so envelopedElement must not
        // be null.
        super(envelopedElement.getIdentity(), false);
        m_envelopedElement = envelopedElement;
        m_properties = properties;
    }

    public Object getProperty(String name)
    {
        // The map is kept as passed, not copied; a null map means every property reads as null.
        return m_properties == null ? null : m_properties.get(name);
    }

    public IBasicElement getEnvelopedElement()
    {
        return m_envelopedElement;
    }
}
