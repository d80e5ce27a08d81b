package com.bradetec.mx.config.util;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a convenience class for iterating over all of the attribute names within a
 * IAttributeDescription instance.
 */
public class AttributeDescriptionMapIterator implements Iterator
{

    /**
     * Holds every discovered path in visiting order; it is fully built by the constructor before
     * iteration starts.
     */
    private ArrayList list = new ArrayList();

    /**
     * Position of the next element to return from next().
     */
    private int index = 0;

    /**
     * Creates AttributeDescriptionMapIterator instance.
     * 
     * @param attrDescMap
     *            attrDescMap iterated upon
     */
    public AttributeDescriptionMapIterator(IAttributeDescription attrDescMap)
    {

        if (attrDescMap != null)
        {
           // Root names go in at position 0 and get no parent path.
           this.addNameSet(null, attrDescMap.getAttributeDescriptionNames(), 0);
        }

        // now do the same for each of the names gathered.
        for (int i = 0; i < this.list.size();)
        {
            // The size is re-read on each pass, so paths inserted during the loop are visited too.
            // The nesting is walked until no new names appear.
            IConfigPath key = (IConfigPath)this.list.get(i++);
            IAttributeDescription descriptor = attrDescMap.getAttributeDescription(key);
            if (descriptor == null)
            {
                continue;
            }
            // Children are inserted at i, directly after their parent. A parent therefore always
            // comes before its descendants.
            this.addNameSet(key, descriptor.getAttributeDescriptionNames(), i);
        }
    }

    private void addNameSet(IConfigPath path, Set names, int listIndex)
    {
        Iterator iter = names.iterator();
        while (iter.hasNext())
        {
            IConfigPath name = null;
            String subname = (String)iter.next();
            // skip the configTypeName
            if ( subname.equals( "mx.config.configTypeName" ) )
            continue;
               
            if (path == null)
            {
                // we're root level - create a config path
                name = ConfigFactory.createConfigPath(subname);
            }
            else
            {
                // we're not root level - add the latest name to the path !
                name = ConfigFactory.createConfigPath(path).append(subname);
            }
            if (name != null)
            {
                // Every name in the set goes in at the same index and pushes earlier ones back. A
                // set's names end up in the reverse of its iteration order.
                this.list.add(listIndex, name);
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
        // The list is never changed after construction, so the size here is fixed.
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
