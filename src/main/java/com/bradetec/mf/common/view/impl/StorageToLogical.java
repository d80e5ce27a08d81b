/*
 * Keeps an in-memory tree that maps storage entity names to logical names; updateFromView fills it
 * with the view paths of links. The tree is nested HashMaps keyed by name component, whose leaves
 * are either a String logical name for one element or a ComplextConfig holding the logical prefix
 * of a whole complex entry. Names below a complex entry are never stored; getElementLogicalName
 * translates them by appending the remaining components to the prefix. updateFromView and
 * deleteFromView walk an IFolder recursively and call setElement/setComplex or delete for each
 * link. getParentDir is the shared descent that can create missing levels and stops at complex
 * entries.
 */
package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.view.IFolder;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IViewElement;
import com.bradetec.mf.common.view.ViewException;

import java.util.HashMap;
import java.util.Iterator;

public final class StorageToLogical 
{
    // simple testing...
    public static void main(String[] args) throws Exception
    {
        // Exercises replacing leaves, replacing and deleting a complex entry, and the lookups
        // after each step, printing the results to standard output.
        StorageToLogical r = new StorageToLogical();

        // initial elements
        r.setElement(new EntityName("/a1/b2/E1"), "xE1");
        r.setElement(new EntityName("/a1/b2/E2"), "xE2");
        r.setElement(new EntityName("/a1/b2/E3"), "xE3");
        r.setElement(new EntityName("/a1/b2/c3/E3"), "xcE3");
        
        HashMap map = r.getMap();
        for (Iterator it = map.keySet().iterator(); it.hasNext();)
        {
            String key = (String)it.next();
            System.out.println("MAP PAIR "+key+" "+map.get(key));
        }
        System.out.println(r.getElementLogicalName(new EntityName("/a1/b2/E1")));
        System.out.println(r.getElementLogicalName(new EntityName("/a1/b2/E2")));
        System.out.println(r.getElementLogicalName(new EntityName("/a1/b2/E3")));
        System.out.println(r.getElementLogicalName(new EntityName("/a1/b2/c3/E3")));

        // change elements
        r.setElement(new EntityName("/a1/b2/E1"), "yE1");
        r.setElement(new EntityName("/a1/b2/E2"), "yE2");
        r.setElement(new EntityName("/a1/b2/E3"), "yE3");
        r.setElement(new EntityName("/a1/b2/c3/E3"), "ycE3");
        System.out.println(r.getElementLogicalName(new EntityName("/a1/b2/E1")));
        System.out.println(r.getElementLogicalName(new EntityName("/a1/b2/E2")));
        System.out.println(r.getElementLogicalName(new EntityName("/a1/b2/E3")));
        System.out.println(r.getElementLogicalName(new EntityName("/a1/b2/c3/E3")));
        
        // complex elements
        r.setComplex(new EntityName("/a1/domains/0"), "/l/m/n");
        System.out.println(r.getElementLogicalName(new EntityName("/a1/domains/0/descriptor")));
        System.out.println(r.getElementLogicalName(new EntityName("/a1/domains/0/_MFUsers/udi1")));
        
        // replace complex
        r.setComplex(new EntityName("/a1/domains/0"), "/r/s");
        System.out.println(r.getElementLogicalName(new EntityName("/a1/domains/0/descriptor")));
        System.out.println(r.getElementLogicalName(new EntityName("/a1/domains/0/_MFUsers/udi1")));
        
        // delete...
        r.delete(new EntityName("/a1/domains/0"));
        System.out.println(r.getElementLogicalName(new EntityName("/a1/domains/0/descriptor")));
        System.out.println(r.getElementLogicalName(new EntityName("/a1/domains/0/_MFUsers/udi1")));
    }
    
    /**
     * Marks a complex entry in the tree; its presence is what tells the lookups to stop descending
     * and translate the rest of the name instead.
     */
    private class ComplextConfig
    {
        ComplextConfig(String p)
        {
            m_logicalName = p;
        }
        String m_logicalName;
    }
    
    /**
     * Root level of the tree; values are HashMap (subfolder), String (element logical name) or
     * ComplextConfig.
     */
    private HashMap m_root = new HashMap();

    // test only
    HashMap getMap()
    {
        // Flattens the tree into full-path keys, e.g. after setElement("/a1/b2/E1", "xE1") the
        // result holds "/a1/b2/E1" -> "xE1"; complex entries are left out because only String and
        // HashMap values are handled.
        HashMap map = new HashMap();
        getMap(m_root, "", map);
        return map;
    }

    // test only
    private void getMap(HashMap from, String parent, HashMap into)
    {
        for (Iterator it = from.keySet().iterator(); it.hasNext();)
        {
            String key = (String)it.next();
            Object v = from.get(key);
            if (v instanceof String)
                into.put(parent+"/"+key, v);
            else if (v instanceof HashMap)
            {
                getMap((HashMap)v, parent+"/"+key, into);
            }
        }
    }

    // indentifies all the new storage names that go into logical names
    public void updateFromView(IFolder folder, String folderName) throws ViewException
    {
        try
        {
            String fName = folderName;  // this is a path for the folder that is like /a1/b2/c3
            // The root folder path is "/", so it is blanked to build "/x" rather than "//x" for
            // its children.
            if (folderName.equals("/"))
                fName = "";
            
            String[] list = folder.list();
            for (int i=0; i<list.length; i++)
            {
                String path = fName+'/'+list[i];
                IViewElement e = folder.getViewElement(list[i]);
                
                if (e instanceof IFolder)
                {
                    updateFromView((IFolder)e, path);
                }
                else
                {
                    // Link...
                    String linkedObjectName = ((ILink)e).getLinkedObjectName();
                    
                    // A complex link is recorded against the parent entity of its linked name, so
                    // the whole parent subtree maps to this link's view path.
                    if (((ILink)e).isComplex())
                    {
                        setComplex(new EntityName(linkedObjectName).getParentEntity(), path);
                    }
                    else
                    {
                        setElement(new EntityName(linkedObjectName), path);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure in the walk, including a ViewException from setComplex, is rethrown as a
            // ViewException carrying only its text.
            e.printStackTrace();
            throw new ViewException(e.toString());
        }
    }

    // remove all of the entities in the view
    public void deleteFromView(IFolder folder) throws ViewException
    {
        try
        {
            String[] list = folder.list();
            for (int i=0; i<list.length; i++)
            {
                IViewElement e = folder.getViewElement(list[i]);
                
                if (e instanceof IFolder)
                {
                    deleteFromView((IFolder)e);
                }
                else
                {
                    ILink link = (ILink)e;
                    String linkedObjectName = link.getLinkedObjectName();
                    
                    // Mirrors updateFromView: a complex link removes the parent entity, a plain
                    // link removes the linked name itself.
                    if (link.isComplex())
                    {
                        delete(new EntityName(linkedObjectName).getParentEntity());
                    }
                    else
                    {
                        delete(new EntityName(linkedObjectName));
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ViewException(e.toString());
        }
    }

    public void setElement(EntityName element, String logicalName)
        throws ViewException
    {
        // stopAtComplex is true, so an element under a complex entry gets a null dir and is
        // silently not stored, since its name is already derived from the prefix.
        HashMap dir = getParentDir(element, true, true);
        if (dir != null)
        {
            dir.put(element.getBaseName(), logicalName);
        }
    }
    
    public void setComplex(EntityName complex, String logicalName)
        throws ViewException
    {
        // stopAtComplex is false, so a complex entry nested under another throws; with create true
        // the result is never null. An existing entry of the same name, subtree or complex, is
        // replaced.
        HashMap parentDir = getParentDir(complex, false, true);
        
        parentDir.put(complex.getBaseName(), new ComplextConfig(logicalName));
    }

    public String getElementLogicalName(EntityName element)
        throws ViewException
    {
        String[] components = element.getNameComponents();
        HashMap root = m_root;
        for (int i=0; i<components.length; i++)
        {
            Object v = root.get(components[i]);
            if (v == null)
            {
                return null;
            }
            else if (v instanceof ComplextConfig)
            {
                // Worked example: with "/a1/domains/0" mapped to "/l/m/n", the name
                // "/a1/domains/0/_MFUsers/udi1" stops here at "0" and yields
                // "/l/m/n/_MFUsers/udi1".
                String prefix = ((ComplextConfig)v).m_logicalName;
                String suffix = "";
                if (i+1 == components.length)
                {
                    // cannot get logical value for a complex value...
                    throw new ViewException(element.getName() + " is a complex directory, not an element.");
                }
                
                // convert rest of the components...
                for (int complexI=i+1; complexI<components.length; complexI++)
                {
                    String c = components[complexI];
                    // Only the final component is checked: for "/a1/domains/0/0" the trailing "0"
                    // repeats the complex name and is replaced by the prefix's base name, giving
                    // "/l/m/n/n".
                    if (complexI+1 == components.length && c.equals(components[i]))
                    {
                        // this is the last name and it is the name of the complex folder...
                        // This must be an element name so use the basename instead...
                        try 
                        {
                            c = new EntityName(prefix).getBaseName();
                        } 
                        catch (ConfigException ce) 
                        {
                            ce.printStackTrace();
                            throw new Error(ce.toString());
                        }
                    }
                    suffix += "/"+c;
                }
                return prefix+suffix;
            }
            else if (v instanceof String)
            {
                // A String leaf met before the last component means the name tries to go below an
                // element.
                if (i+1 != components.length)
                {
                    // not a parent directory...
                    throw new ViewException("Not parent directory for "+element.getName());
                }
                else
                {
                    return (String)v;
                }
            }
            else if (v instanceof HashMap)
            {
                if (i+1 == components.length)
                {
                    // last embedded name is a folder
                    throw new ViewException(element.getName() + " is a directory, not an element.");
                }
                
                root = (HashMap)v;
            }
        }
        // Every non-empty name returns or throws inside the loop, because the tree only holds the
        // three handled value types, so this is reached only when the name has no components.
        throw new Error("Should never get here");
    }
    
    public void delete(EntityName element)
        throws ViewException
    {
        HashMap dir = getParentDir(element, true, false);
        if (dir != null)
        {
            dir.remove(element.getBaseName());
            // Removing the last entry prunes the now-empty map by deleting the parent entity,
            // which repeats upward until a non-empty level or the root.
            if (dir.size() == 0)
            {
                // empty directories can just be deleted...
                EntityName parent = element.getParentEntity();
                if (!parent.isRoot())
                {
                    delete(parent);
                }
            }
        }
    }
    
    private HashMap getParentDir(EntityName element, boolean stopAtComplex, boolean create)
        throws ViewException
    {
        // Walks only the parent components; the caller acts on the base name in the returned map.
        String[] components = element.getParentComponents();
        HashMap root = m_root;
        for (int i=0; i<components.length; i++)
        {
            Object v = root.get(components[i]);
            if (v != null && v instanceof ComplextConfig)
            {
                // this is a complex directory...
                if (!stopAtComplex)
                {
                    // not support nested complex directories because a complex entry is stored as a "folder"
                    // with it's own embedded entries in the view.
                    throw new ViewException("Do not support nested complex configuration.");
                }
                
                // Returning null here means the name lies inside a complex entry, which setElement
                // and delete both treat as nothing to do.
                return null;
            }
            else
            {
                HashMap dir = (HashMap)v;
                if (dir == null)
                {
                    // With create false a missing level means nothing was ever stored on this
                    // path, so delete receives null and does nothing.
                    if (!create)
                    {
                        // nothing is stored to get to that element...
                        return null;
                    }
                    
                    // create an entry...
                    dir = new HashMap();               
                    root.put(components[i], dir);
                }
                root = dir;
            }
        }
       
        return root;
    }
}
