package com.bradetec.mf.common.config;

/**
 * User attempted to perform some operation using an attribute for which 
 * no archetype with that name exists for that set type (ARCH_ANY is the
 * one exception to this check)
 */
public final class AttributeSetTypeException extends ConfigException
{

    /** Creates a new instance of AttributeSetTypeException */
    public AttributeSetTypeException(String attribute)
    {
        // The attribute name alone becomes the exception message.
        super(attribute);
    }
    
    /**
     * Two-argument form used when the set type is known.
     */
    public AttributeSetTypeException(String attribute, String settype)
    {
        // Builds the message from both values, for example "x is not an attribute of type 'T'".
        super(attribute + " is not an attribute of type '" + settype + "'");
    }
    
}
