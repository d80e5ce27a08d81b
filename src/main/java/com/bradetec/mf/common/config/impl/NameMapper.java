/*
 * Keeps payloads in a tree of MapperNode maps keyed by lowercased name components, where any value
 * that is not a MapperNode is a leaf. Every operation starts from the shared m_root: set and get
 * descend through getParent, which creates missing levels only when asked, and scan walks a
 * subtree depth-first to report each leaf as a NamedPayLoad. remove and rename take values out
 * through removeInternal, which prunes levels left empty. main runs these calls in sequence and
 * prints the results.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.INamedPayload;
import com.bradetec.mf.common.config.NameMapperPathException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class NameMapper
{

    public NameMapper()
    {
    }

    public static void main(String args[])
        throws Exception
    {
        NameMapper nm = new NameMapper();
        EntityName l1n1 = new EntityName("/a1/b1/l1");
        EntityName l2n1 = new EntityName("/a1/b1/l2");
        EntityName l3n1 = new EntityName("/a1/b2/l3");
        EntityName b2n1 = new EntityName("/a1");
        EntityName b1n2 = new EntityName("/x1");
        nm.set(l1n1, "V1");
        nm.set(l2n1, "V2");
        nm.set(l3n1, "V3");
        System.out.println(nm.get(l1n1));
        System.out.println(nm.get(l2n1));
        System.out.println(nm.get(l3n1));
        NamedPayLoad names[] = nm.scan(new EntityName("/a1/b1"));
        for(int i = 0; i < names.length; i++)
            System.out.println(names[i]);

        System.out.println();
        // The removed value is the /a1 MapperNode itself, so the whole subtree moves and l1, l2
        // and l3 are reported under /x1, which is where the following removes address them.
        names = nm.rename(b2n1, b1n2);
        for(int i = 0; i < names.length; i++)
            System.out.println(names[i]);

        System.out.println();
        System.out.println((new StringBuilder()).append("REMOVE: ").append(nm.remove(new EntityName("/x1/b1/l1"))[0]).toString());
        System.out.println();
        names = nm.scan(new EntityName("/"));
        for(int i = 0; i < names.length; i++)
            System.out.println(names[i]);

        System.out.println();
        System.out.println((new StringBuilder()).append("REMOVE: ").append(nm.remove(new EntityName("/x1/b1/l2"))[0]).toString());
        System.out.println();
        names = nm.scan(new EntityName("/"));
        for(int i = 0; i < names.length; i++)
            System.out.println(names[i]);

        System.out.println();
        System.out.println((new StringBuilder()).append("REMOVE: ").append(nm.remove(new EntityName("/x1/b2/l3"))[0]).toString());
        System.out.println();
        names = nm.scan(new EntityName("/"));
        for(int i = 0; i < names.length; i++)
            System.out.println(names[i]);

        System.out.println();
        l1n1 = new EntityName("/a1/b1/l1");
        l2n1 = new EntityName("/a1/b1/l2");
        l3n1 = new EntityName("/a2/b2/l3");
        nm.set(l1n1, "V1");
        nm.set(l2n1, "V2");
        nm.set(l3n1, "V3");
        System.out.println(nm.get(l1n1));
        System.out.println(nm.get(l2n1));
        System.out.println(nm.get(l3n1));
        System.out.println();
        names = nm.scan(new EntityName("/"));
        for(int i = 0; i < names.length; i++)
            System.out.println(names[i]);

        System.out.println();
        names = nm.rename(new EntityName("/a1/b1/l1"), new EntityName("/a1/b1/x1"));
        for(int i = 0; i < names.length; i++)
            System.out.println((new StringBuilder()).append("RENAMED: ").append(names[i]).toString());

        System.out.println();
        // Takes the whole b1 node, so both x1 and l2 are returned, and a1 is pruned once it is
        // empty, leaving only /a2/b2/l3 for the final scan.
        names = nm.remove(new EntityName("/a1/b1"));
        for(int i = 0; i < names.length; i++)
            System.out.println((new StringBuilder()).append("REMOVED ITEM: ").append(names[i]).toString());

        System.out.println();
        names = nm.scan(new EntityName("/"));
        for(int i = 0; i < names.length; i++)
            System.out.println((new StringBuilder()).append("NAME: ").append(names[i].getName()).append(" PAYLOAD: ").append(names[i].getPayload()).toString());

    }

    /**
     * Missing levels are created on the way down; put replaces whatever the last component held,
     * even a whole subtree, and a payload sitting on the path makes getParent throw
     * NameMapperPathException.
     */
    public void set(EntityName name, Object payload)
    {
        MapperNode parent = getParent(name, true);
        parent.put(name.getBaseName().toLowerCase(), payload);
    }

    /**
     * The root name yields m_root itself, which lets scan start from the whole tree; a missing
     * level yields null without creating anything.
     */
    public Object get(EntityName name)
    {
        if(name.isRoot())
            return m_root;
        MapperNode parent = getParent(name, false);
        if(parent != null)
            return parent.get(name.getBaseName().toLowerCase());
        else
            return null;
    }

    // Returns the first payload found on the path of the given name, if any
    public Object getPrefix(EntityName name)
    {
        if(name.isRoot())
            return null;
        // Returns the first leaf met while descending; with V1 stored at a1/b1/l1, components a1,
        // b1, l1, z give V1, while a1, b1 give null because both are interior levels.
        Object parent = m_root;
        String subnames[] = name.getNameComponents();
        for(int i = 0; i < subnames.length; i++)
        {
            parent = ((MapperNode)parent).get(subnames[i].toLowerCase());
            if(parent == null)
                return null;
            if(!(parent instanceof MapperNode))
                return parent;
        }

        return null;
    }

    public NamedPayLoad[] remove(EntityName name)
    {
        // Scans before removing so that every leaf under the name is returned; an absent name
        // gives an empty array and removes nothing.
        NamedPayLoad names[] = scan(name);
        removeInternal(name);
        return names;
    }

    /**
     * Returns the removed payload or subtree node, or null. When the parent map becomes empty, the
     * parent's own entry is removed recursively, so a chain of levels that held only this entry
     * vanishes; the recursion stops before the root name.
     */
    private Object removeInternal(EntityName name)
    {
        MapperNode parent = getParent(name, false);
        if(parent == null)
            return null;
        Object existing = parent.remove(name.getBaseName().toLowerCase());
        if(parent.size() == 0)
        {
            EntityName parentName = name.getParentEntity();
            if(!parentName.isRoot())
            {
                removeInternal(parentName);
                return existing;
            }
        }
        return existing;
    }

    /**
     * Returns null when fromName held nothing. If toName's path runs through a payload, the value
     * is stored back under fromName, which recreates any levels that were pruned, and the
     * exception is rethrown; otherwise the leaves now under toName are returned.
     */
    public NamedPayLoad[] rename(EntityName fromName, EntityName toName)
    {
        Object o = removeInternal(fromName);
        if(o == null)
        {
            return null;
        } else
        {
            try
            {
                set(toName, o);
            }
            catch(NameMapperPathException e)
            {
                set(fromName, o);
                throw e;
            }
            return scan(toName);
        }
    }

    public NamedPayLoad[] scan(EntityName name)
    {
        ArrayList list = new ArrayList();
        scan(name, get(name), list);
        NamedPayLoad names[] = new NamedPayLoad[list.size()];
        list.toArray(names);
        return names;
    }

    /**
     * Child names are built from the stored lowercase keys, so reported names are lowercase
     * whatever case was passed to set. In the loop below, the body assigns subname and the update
     * clause then recurses with it, once per key, in HashMap iteration order.
     */
    private void scan(EntityName name, Object item, ArrayList list)
    {
        if(item == null)
            return;
        if(!(item instanceof MapperNode))
        {
            list.add(new NamedPayLoad(name, item));
            return;
        }
        MapperNode mpn = (MapperNode)item;
        String subname;
        for(Iterator iter = mpn.keySet().iterator(); iter.hasNext(); scan(name.createChild(subname), mpn.get(subname), list))
            subname = (String)iter.next();

    }

    /**
     * Walks every component above the last one. subname accumulates the walked path in its
     * original case for the exception, which also carries the payload that blocks the path. With
     * insert false a missing level returns null; with insert true a new empty MapperNode is linked
     * in.
     */
    private MapperNode getParent(EntityName name, boolean insert)
    {
        String subnames[] = name.getParentComponents();
        String subname = "";
        MapperNode parent = m_root;
        for(int i = 0; i < subnames.length; i++)
        {
            Object obj = parent.get(subnames[i].toLowerCase());
            subname = (new StringBuilder()).append(subname).append("/").append(subnames[i]).toString();
            if(obj != null && !(obj instanceof MapperNode))
                throw new NameMapperPathException((new StringBuilder()).append(name).append(" is illegal").toString(), subname, obj);
            MapperNode child = (MapperNode)obj;
            if(child == null)
                if(insert)
                {
                    child = new MapperNode();
                    parent.put(subnames[i].toLowerCase(), child);
                } else
                {
                    return null;
                }
            parent = child;
        }

        return parent;
    }

    /**
     * Shared root of the tree; nothing in this class reassigns it.
     */
    MapperNode m_root = new MapperNode();

    /**
     * Only instances of this class count as interior levels, so a payload that is an ordinary
     * HashMap is still treated as a leaf.
     */
    private final class MapperNode extends HashMap
    {

    }

    public final class NamedPayLoad
        implements INamedPayload
    {

        NamedPayLoad(EntityName name, Object payload)
        {
            super();
            m_name = name;
            m_payload = payload;
        }

        public String toString()
        {
            return (new StringBuilder()).append(m_name).append(" ").append(m_payload).toString();
        }

        public String getName()
        {
            return m_name.getName();
        }

        public Object getPayload()
        {
            return m_payload;
        }

        EntityName m_name;
        Object m_payload;
    }

}
