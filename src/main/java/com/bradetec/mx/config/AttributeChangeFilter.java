package com.bradetec.mx.config;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Passes a change only when it names an enabled attribute, except deletions of the whole element,
 * which always pass.
 */
public class AttributeChangeFilter implements IConfigChangeFilter
{
    /**
     * Filter implementation compares two different filters based on
     * their set of enabled attributes.
     */
    public boolean equals(Object o)
    {
        // Two filters are equal when their enabled-attribute sets are equal, so the type of each
        // set element's equals decides the match.
        if(o instanceof AttributeChangeFilter)
        {
            return (this.m_enabledAttributes.equals(((AttributeChangeFilter)o).m_enabledAttributes));
        }

        return false;
    }

    /**
     * Filter implementation's hashcode is the same as that for
     * the set of enabled attributes
     */
    public int hashCode()
    {
        return this.m_enabledAttributes.hashCode();
    }

    /**
     * Holds IConfigPath entries; matching relies on those paths' equals and hashCode.
     */
    Set m_enabledAttributes = new HashSet();

    /**
     * Removes all enabled attributes from the filter
     */
    public void disableAllAttributes()
    {
        m_enabledAttributes.clear();
    }

    /**
     * Adds the specified attribute to the list of entries that
     * pass through this filter.
     */
    public void enableAttribute(IConfigPath attrName)
    {
        m_enabledAttributes.add(attrName);
    }

    /**
     * Disables the specified attribute from being passed through
     * an <CODE>isConfigChangeEnabled</CODE> method call
     */
    public void disableAttribute(IConfigPath attrName)
    {
        m_enabledAttributes.remove(attrName);
    }

    /**
     * Returns the set of all enabled attributes in this filter
     */
    public Set getEnabledAttributes()
    {
        // Returns the live set, so callers that change it change what this filter passes.
        return m_enabledAttributes;
    }

    /**
     * Applies the filter to a specified ConfigChange event
     *
     * @return boolean value reflecting whether this config change
     * passed this filter or not
     */
    public boolean isConfigChangeEnabled(ConfigChange change)
    {
        // A deleted element has no attribute lists to check, so it passes regardless of the
        // enabled set.
        if(change.getChangeType() == ConfigChange.ELEMENT_DELETED)
            return true;

        if(change.getChangeType() == ConfigChange.ELEMENT_UPDATED)
        {
            // Only deleted and modified attribute names are checked; new attribute names are not
            for(Iterator it = change.getDeletedAttributeNames().iterator(); it.hasNext();)
            {
                if(this.m_enabledAttributes.contains(it.next()))
                   return true;
            }

            for(Iterator it = change.getModifiedAttributeNames().iterator(); it.hasNext();)
            {
                if(this.m_enabledAttributes.contains(it.next()))
                   return true;
            }
        }

        // Added, replaced, folder, rename and meta-attribute changes never pass this filter.
        return false;
    }
}
