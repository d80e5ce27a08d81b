package com.bradetec.mx.config.util;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a convenience class for iterating over all of the attribute values within a
 * IAttributeMap instance.
 */
public class AttributeMapIterator implements Iterator
{

    /**
     * Holds every attribute path in visiting order; it is filled entirely by the constructor.
     */
    private ArrayList list = new ArrayList();

    /**
     * Position of the next element to return from next().
     */
    private int index = 0;

    /**
     * Creates AttributeMapIterator instance.
     * 
     * @param attrMap
     *            attrMap iterated upon
     */
    public AttributeMapIterator(IAttributeMap attrMap)
    {
        // at this level, we'll only process the first level names of the attributes.
        // (deeper searches will get down further into the names)
        this.addNameSet(null, attrMap.keySet(), 0);

        // now do the same for each of the names gathered.
        for (int i = 0; i < this.list.size();)
        {
            // The size is re-read on each pass, so paths inserted below are visited in turn.
            // Nested maps and lists are walked to any depth.
            IConfigPath key = (IConfigPath)this.list.get(i++);
            Object value = attrMap.getAttribute(key);
            // Only maps and lists add children. Any other value is a leaf and stays in the list
            // only as its own path.
            if (value instanceof IAttributeMap)
            {
                this.addNameSet(key, ((IAttributeMap)value).keySet(), i);
            }
            else if (value instanceof IAttributeList)
            {
                IAttributeList listValue = (IAttributeList)value;
                for (int k = 0; k < listValue.size(); k++)
                {
                    IConfigPath name = null;
                    // List elements are addressed by their index as a path segment. For example, a
                    // 3-element list under "a" yields "a.0", "a.1" and "a.2" in path form.
                    String subname = Integer.toString(k);
                    if (key == null)
                    {
                        // we're root level - create a config path
                        name = ConfigFactory.createConfigPath(subname);
                    }
                    else
                    {
                        // we're not root level - add the latest name to the path !
                        name = ConfigFactory.createConfigPath(key).append(subname);
                    }
                    if (name != null)
                    {
                        // Each element goes in at i, so later indices land in front. For a
                        // 3-element list the order becomes 2, 1, 0, placed right after the list's
                        // own path.
                        this.list.add(i, name);
                    }
                }
            }
            // if neither an attribute list or sub map, then it's a leaf, so skip.
        }
    }

    private void addNameSet(IConfigPath parent, Set names, int listIndex)
    {
        // A null or empty key set adds nothing, so that branch ends there.
        if (names == null || names.isEmpty())
            return;
        Iterator iter = names.iterator();
        while (iter.hasNext())
        {
            IConfigPath path = null;
            String subname = (String)iter.next();
            // skip the configTypeName
            if (subname.equals("mx.config.configTypeName"))
                continue;

            if (parent == null)
            {
                // we're root level - create a config path
                path = ConfigFactory.createConfigPath(subname);
            }
            else
            {
                // we're not root level - add the latest name to the path !
                path = ConfigFactory.createConfigPath(parent).append(subname);
            }
            if (path != null)
            {
                // Inserting at one fixed index reverses the set's iteration order. The whole group
                // sits directly after the parent path.
                this.list.add(listIndex, path);
            }
        }
        // all these sub-names have been added to the list, and will be
        // processed in the main loop in the ctor.
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
        return (this.index < this.list.size());
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public Object next()
    {
        return this.list.get(this.index++); // get and increment
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
    }
}
