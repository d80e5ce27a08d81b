/*
 * Collects the attribute paths that a delta element adds, changes or deletes, so they can be
 * printed. The constructor takes the element's name and version and then parses it at once. Nested
 * delta sets are walked recursively, building a path prefix component by component. Each attribute
 * is sorted into the new, modified or deleted set. toString prints the three sets in that order.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mx.config.IConfigPath;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class BasicElementPrinter
{

    /**
     * Never reassigned in the shown code, so toString always prints this label.
     */
    protected String    m_elementType = "DeltaElement";
    protected long      m_version = -1;
    protected String    m_name;
    /**
     * These hold ConfigPathImpl paths relative to the element root. They are HashSets, so toString
     * prints them in no fixed order.
     */
    protected Set       m_newAttributeNames = new HashSet();
    protected Set       m_modifiedAttributeNames = new HashSet();
    protected Set       m_deletedAttributeNames = new HashSet();

    
    public BasicElementPrinter(IBasicElement e)
    {
        m_name = e.getIdentity().getName();
        m_version = e.getIdentity().getVersion();
        parseElement(e);
    }

    protected void parseElement(IBasicElement e)
    {
       // Elements that are not delta elements leave all three sets empty.
       if (e instanceof IDeltaElement)
       {
           Object deltas = ((IDeltaElement)e).getDeltaAttributes();
           
           if (deltas instanceof IDeltaAttributeSet)
           {
               IConfigPath pathPrefix = new ConfigPathImpl();
               parseDeltaAttributeSet((IDeltaAttributeSet)deltas, pathPrefix);
           }
           else
           {
               System.err.println("Delta element contains attribute set.");
               // When the deltas are a plain attribute set, only its top-level names are recorded,
               // all as modified.
               IAttributeSet attSet = (IAttributeSet)deltas;
               Set set = attSet.getAttributes().keySet();
               Iterator i = set.iterator();
               while (i.hasNext())
               {
                   String name = (String)i.next();
                   m_modifiedAttributeNames.add(new ConfigPathImpl(name));
               }
           }
       }
    }
    
    protected void parseDeltaAttributeSet(IDeltaAttributeSet deltas, IConfigPath pathPrefix)
    {
        // Deleted names are recorded directly, without looking at their values.
        String[] set = deltas.getDeletedAttributesNames();
        for (int i = 0; i < set.length; i++)
            m_deletedAttributeNames.add(
                    new ConfigPathImpl(pathPrefix).append(set[i]));
         
        set = deltas.getNewAttributesNames();
        for (int i = 0; i < set.length; i++)
        {
            Object obj = null;
            // A name whose new value cannot be read is skipped, not recorded.
            try { obj = deltas.getNewValue(set[i]); } catch (Exception ex) { continue; }
            // A nested delta set is walked with the name appended to the prefix. For example,
            // prefix "a" and name "b" give a path whose components are a then b. Every other new
            // value, delta lists included, is recorded as new.
            if (obj instanceof IDeltaAttributeSet)
                parseDeltaAttributeSet((IDeltaAttributeSet)obj, 
                                    new ConfigPathImpl(pathPrefix).append(set[i]));
            else if (obj instanceof IDeltaAttributeList)
            {
                m_newAttributeNames.add(
                        new ConfigPathImpl(pathPrefix).append(set[i]));
            }
            else 
                m_newAttributeNames.add(
                        new ConfigPathImpl(pathPrefix).append(set[i]));
        }
        
        set = deltas.getModifiedAttributesNames();
        for (int i = 0; i < set.length; i++)
        {
            Object obj = null;
            try { obj = deltas.getNewValue(set[i]); } catch (Exception ex) { continue; }
            if (obj instanceof IDeltaAttributeSet)
                parseDeltaAttributeSet((IDeltaAttributeSet)obj, 
                                    new ConfigPathImpl(pathPrefix).append(set[i]));
            else if (obj instanceof IDeltaAttributeList)
            {
                m_modifiedAttributeNames.add(
                                    new ConfigPathImpl(pathPrefix).append(set[i]));
            }
            else if (obj instanceof IAttributeSet)
                parseAttributeSet((IAttributeSet)obj, 
                                    new ConfigPathImpl(pathPrefix).append(set[i]));
            else
            m_modifiedAttributeNames.add(
                    new ConfigPathImpl(pathPrefix).append(set[i]));
        }
    }
    
    /**
     * Records every non-set attribute at any depth as a new path, descending into nested attribute
     * sets with the name appended to the prefix.
     */
    protected void parseAttributeSet(IAttributeSet attributes, IConfigPath pathPrefix)
    {
        Iterator i = attributes.getAttributes().keySet().iterator();
        while (i.hasNext())
        {
            String name = (String)i.next();
            Object obj = attributes.getAttribute(name);
            if (obj instanceof IAttributeSet)
                parseAttributeSet((IAttributeSet)obj, 
                                    new ConfigPathImpl(pathPrefix).append(name));
            else
                m_newAttributeNames.add(
                        new ConfigPathImpl(pathPrefix).append(name));
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("IBasicElement:\n");
        sb.append("{\n");
        sb.append(m_name).append(" : ").append(m_version).append("  [")
                    .append(m_elementType).append("] =\n");
        
        sb.append("  NewAttributeNames:\n");
        sb.append("  {\n");
        Iterator i = m_newAttributeNames.iterator();
        while (i.hasNext())
        {
            sb.append("    ").append(i.next()).append(
                "\n");
        }
        sb.append("  }\n");
        sb.append("  ModifiedAttributeNames:\n");
        sb.append("  {\n");
        i = m_modifiedAttributeNames.iterator();
        while (i.hasNext())
        {
            sb.append("    ").append(i.next()).append(
                "\n");
        }
        sb.append("  }\n");
        sb.append("  DeletedAttributeNames:\n");
        sb.append("  {\n");
        i = m_deletedAttributeNames.iterator();
        while (i.hasNext())
        {
            sb.append("    ").append(i.next()).append(
                "\n");
        }
        sb.append("  }\n");
        sb.append("}\n");
        return sb.toString();
    }
    
}
