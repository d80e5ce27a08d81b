package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The values of a typed attribute set: one slot per attribute name of the type, at the position
 * the type gave the name.
 */
final class TypedAttSet implements Serializable
{
    private static final long serialVersionUID = 0L;
    private static final int SERIALIZATION_VERSION = 3;

    private AttributeSetType m_type;
    private Object[] m_values;

    /**
     * m_values stays null until setValues, so get, put and remove throw NullPointerException for
     * any known name before then.
     */
    TypedAttSet(AttributeSetType type)
    {
        m_type = type;
    }

    /**
     * The array is stored without copying. It must be long enough for every position the type
     * holds.
     */
    void setValues(Object[] values)
    {
        m_values = values;
    }

    AttributeSetType getType()
    {
        return m_type;
    }

    Object get(String name)
    {
        Integer position = (Integer)m_type.get(name);
        if (position == null)
        {
            return null;
        }
        return m_values[position.intValue()];
    }

    void put(String name, Object value) throws AttributeSetTypeException
    {
        // get and remove return null for a name the type lacks, but put throws.
        Integer position = (Integer)m_type.get(name);
        if (position == null)
        {
            throw new AttributeSetTypeException(name, m_type.getName());
        }
        m_values[position.intValue()] = value;
    }

    Object remove(String name)
    {
        Integer position = (Integer)m_type.get(name);
        if (position == null)
        {
            return null;
        }
        Object value = m_values[position.intValue()];
        // The slot is cleared, not dropped, so getAttributes then leaves the name out.
        m_values[position.intValue()] = null;
        return value;
    }

    /**
     * @return name to value of the attributes that have a value
     */
    HashMap getAttributes()
    {
        HashMap attributes = new HashMap();
        for (Iterator iterator = m_type.keySet().iterator(); iterator.hasNext();)
        {
            String name = (String)iterator.next();
            Object value = m_values[((Integer)m_type.get(name)).intValue()];
            if (value != null)
            {
                attributes.put(name, value);
            }
        }
        return attributes;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // readObject reads the version, the type and the values in this same order.
        out.writeInt(SERIALIZATION_VERSION);
        out.writeObject(m_type);
        out.writeObject(m_values);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        int version = in.readInt();
        if (version != SERIALIZATION_VERSION)
        {
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        }
        m_type = (AttributeSetType)in.readObject();
        m_values = (Object[])in.readObject();
    }
}
