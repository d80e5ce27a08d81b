package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IViewElementAttributes;
import com.bradetec.mf.common.view.ViewException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A link of a view folder to a storage object. A simple link has the meta attributes defined for
 * links; a complex link stands for a whole storage directory and keeps its own meta attributes as
 * one "name=value;name=value" string in its values list.
 */
final class Link implements ILink
{
    /** String attribute present on the set of a complex link. */
    static final String COMPLEX_ATTR = "_MFComplex";

    /**
     * These separators delimit the encoded complex attributes: a map {a=1, b=2} encodes as
     * "a=1;b=2", with pairs in the map's iteration order.
     */
    private static final String PAIR_SEPARATOR = ";";
    private static final String VALUE_SEPARATOR = "=";

    private IAttributeSet m_attrSet = null;
    private IAttributeSetType m_linkAttrType = null;
    private String m_name = null;

    /**
     * Opens the link name of the folder set parentSet, creating it, to linkedObjectName, if absent.
     * Links are stored under the lower case name; the given spelling is kept as ORIGINAL_NAME.
     * @param complex whether a link created here is complex; an existing link keeps its kind
     */
    Link(IAttributeSet parentSet,
         IAttributeSetType linkAttrType,
         String name,
         String linkedObjectName,
         boolean complex)
    throws
        AttributeSetTypeException,
        ReadOnlyException,
        ConfigException
    {
        // Lookup by lower case key makes names that differ only in case open the same set.
        String key = name.toLowerCase();
        m_attrSet = (IAttributeSet)parentSet.getAttribute(key);
        // With the MQ_UPGRADE property set to "true", a set stored under the exact given spelling
        // is accepted when no lower case one exists. A set created below still uses the lower case
        // key.
        if ((m_attrSet == null) && System.getProperty("MQ_UPGRADE", "false").equals("true"))
        {
            m_attrSet = (IAttributeSet)parentSet.getAttribute(name);
        }

        // An existing set is left as it is: linkedObjectName and complex are ignored for it.
        if (m_attrSet == null)
        {
            m_attrSet = parentSet.createAttributeSet(key);
            m_attrSet.createAttributeList(ViewConstants.ATTRS_VALUES);
            m_attrSet.setIntegerAttribute(ViewConstants.TYPE_ATTR, ViewConstants.LINK_TYPE);
            m_attrSet.setStringAttribute(ViewConstants.ORIGINAL_NAME, name);
            m_attrSet.setStringAttribute(ViewConstants.ATTR_LINKOBJECT, linkedObjectName);
            if (complex)
            {
                m_attrSet.setStringAttribute(COMPLEX_ATTR, "true");
            }
        }

        m_name = name;
        m_linkAttrType = linkAttrType;
    }

    public String getName()
    {
        return m_name;
    }

    public String getLinkedObjectName()
    {
        return (String)m_attrSet.getAttribute(ViewConstants.ATTR_LINKOBJECT);
    }

    public boolean isComplex()
    {
        // Only the presence of the attribute counts, so any value marks the link complex.
        return m_attrSet.getAttribute(COMPLEX_ATTR) != null;
    }

    public IViewElementAttributes getAttributes()
    {
        ViewElementAttributes attributes = new ViewElementAttributes();
        // Names come from the link attribute type and values from this link's list. For a complex
        // link that list holds the single encoded string instead.
        attributes.setAttributeNamesList(m_linkAttrType.getAttributeNames());
        attributes.setAttributeValuesList(getValuesList());
        return attributes;
    }

    /**
     * @return the meta attributes of a complex link, name to String value
     */
    public HashMap getComplexAttributes()
    {
        HashMap attributes = new HashMap();
        IAttributeList values = getValuesList();
        // Only the first item is read. A missing or empty list, or a non-string first item, gives
        // an empty map.
        if (values == null || values.getCount() == 0 || !(values.getItem(0) instanceof String))
        {
            return attributes;
        }
        StringTokenizer pairs = new StringTokenizer((String)values.getItem(0), PAIR_SEPARATOR);
        while (pairs.hasMoreTokens())
        {
            String pair = pairs.nextToken();
            int separator = pair.indexOf(VALUE_SEPARATOR);
            // A pair with no "=" or an empty name is dropped. Only the first "=" splits, so
            // "k=a=b" gives k -> "a=b". A repeated name keeps its last value.
            if (separator > 0)
            {
                attributes.put(pair.substring(0, separator), pair.substring(separator + 1));
            }
        }
        return attributes;
    }

    /**
     * Replaces the meta attributes of a complex link; values are kept as their string form.
     */
    public void setComplexAttributes(HashMap attributes) throws ViewException
    {
        // Every pair is checked before the list is touched, so a rejected map leaves the stored
        // attributes unchanged.
        StringBuffer encoded = new StringBuffer();
        for (Iterator i = attributes.keySet().iterator(); i.hasNext(); )
        {
            Object name = i.next();
            Object value = attributes.get(name);
            // String.valueOf turns a null value into "null", which reads back as the string
            // "null".
            String text = String.valueOf(value);
            // A value may contain "=", because decoding splits at the first one; a name may
            // contain neither separator.
            if (name.toString().indexOf(PAIR_SEPARATOR) != -1 || name.toString().indexOf(VALUE_SEPARATOR) != -1
                || text.indexOf(PAIR_SEPARATOR) != -1)
            {
                throw new ViewException("Complex attribute " + name + "=" + text + " can't hold '" + PAIR_SEPARATOR + "'.");
            }
            // An empty map encodes as "", which is stored as one empty item and reads back as an
            // empty map.
            if (encoded.length() > 0)
            {
                encoded.append(PAIR_SEPARATOR);
            }
            encoded.append(name).append(VALUE_SEPARATOR).append(text);
        }

        try
        {
            IAttributeList values = getValuesList();
            if (values == null)
            {
                values = m_attrSet.createAttributeList(ViewConstants.ATTRS_VALUES);
            }
            // Items are deleted from the end, so the indexes still to be deleted do not shift.
            for (int i = values.getCount() - 1; i >= 0; i--)
            {
                values.deleteAttributeItem(i);
            }
            values.addStringItem(encoded.toString());
        }
        catch (ConfigException e)
        {
            // Only the message of the config failure is kept.
            throw new ViewException(e.getMessage());
        }
    }

    private IAttributeList getValuesList()
    {
        return (IAttributeList)m_attrSet.getAttribute(ViewConstants.ATTRS_VALUES);
    }
}
