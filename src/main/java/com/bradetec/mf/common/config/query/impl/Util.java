package com.bradetec.mf.common.config.query.impl;

import com.bradetec.mf.common.config.query.AttributeName;

import java.io.IOException;

/**
 * Static helpers of the query classes: the serialization version check and the walk down an
 * attribute name, one component at a time.
 */
public final class Util
{
    private Util()
    {
    }

    public static void throwSerialVersionMismatch(int eversion, int nversion) throws IOException
    {
        throw new IOException("Serialization version mismatch. Serialized object version: " + eversion + " class version: " + nversion);
    }

    /**
     * Returns a new name holding the components of attName after the first one; attName is left
     * as it is. For example, a|0|b gives 0|b, and a one-component name gives an empty name.
     */
    public static AttributeName removeFirstComponent(AttributeName attName)
    {
        AttributeName rest = new AttributeName();
        rest.setElementName(attName.getElementName());
        for (int i = 1; i < attName.getComponentCount(); i++)
        {
            Object component = attName.getComponent(i);
            if (component instanceof Integer)
                rest.setNextComponent(((Integer)component).intValue());
            else
                rest.setNextComponent((String)component);
        }
        return rest;
    }
}
