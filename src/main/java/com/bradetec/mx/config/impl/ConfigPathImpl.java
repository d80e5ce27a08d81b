/*
 * Holds a dotted configuration path as a Vector of String components, built by splitting text at
 * '.', copying arrays or other paths, or unpacking an AttributeName. Every overridden List and
 * Vector insertion or replacement method passes values through validate, so non-String components
 * are rejected with IllegalArgumentException. Placeholder components can be appended and later
 * filled by substitute, which works on a copy. toString joins the components with '.', and
 * toAttributeName turns them back into an AttributeName, optionally using an element to decide
 * which components are numeric indexes.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;

import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Config path held as a list of String components.
 **/
public class ConfigPathImpl 
    extends Vector                  // implements Cloneable
    implements IConfigPath
{

    // 
    // MEMBERS
    //

    public static final char DEFAULT_SEPARATOR = '.';
    /**
     * Marker component that substitute replaces in left-to-right order; appendPlaceholder adds it.
     */
    private static final String SUBSTITUTE = "%SUB%";
    private static final String ILL_ARG 
        = "Component of an IConfigPath must be a String.";

    protected String[] m_path;
    protected char m_separator; 

    private String m_buffer;

    // 
    // CONSTRUCTORS AND INITIALIZATION
    //

    public ConfigPathImpl() {}

    public ConfigPathImpl(IConfigPath path) {   
        // Copies the components of another path; the argument must also be a Collection or the
        // cast fails.
        super((Collection)path);
    }

    public ConfigPathImpl(String[] path) {
        for (int comp = 0; comp < path.length; ++comp) {
            super.add(path[comp]);
        }
    }

    public ConfigPathImpl(String path) {
        // A null path is treated as an empty string, so it yields zero components.
        String[] comp = ConfigPathImpl.split(path == null ? "" : path);
        for (int i = 0; i < comp.length; ++i) {
            super.add(comp[i]);
        }
    }

    /**
     * The element name becomes the first component; Integer components are stored as decimal
     * strings, String components as they are, and components of any other type are skipped.
     */
    public ConfigPathImpl(AttributeName name) {
        super.add(name.getElementName());
        for (int indx = 0; indx < name.getComponentCount(); ++indx) {
            Object comp = name.getComponent(indx);
            if (comp instanceof Integer) {
                super.add(((Integer)comp).toString());
            }
            else if (comp instanceof String) {
                super.add(comp);
            }
        }
    }

    protected ConfigPathImpl(Collection c) {
        super(c);
    }

    public Object clone() 
    {
        // Vector.clone copies the backing array, so the copy can be changed without touching this
        // path, while the String components themselves are shared.
        return super.clone();
    }

    // 
    // APPEND AND INSERT METHODS (ADDITION)
    //

    public IConfigPath append(String[] path) {
        for (int comp = 0; comp < path.length; ++comp) {
            super.add(path[comp]);
        }
        return this;
    }

    public IConfigPath append(String path) {
        // Splitting drops empty segments and trims each component, so "a..b " appends ["a", "b"].
        return append(split(path));
    }

    public IConfigPath append(IConfigPath path) {
        addAll((Collection)path);
        return this;
    }

    public IConfigPath appendPlaceholder() {
        return append(SUBSTITUTE);
    }

    public IConfigPath insert(int position, String path) {
        return insert(position, split(path));
    }

    public IConfigPath insert(int position, String[] path) {
        for (int comp = 0; comp < path.length; ++comp) {
            // Incrementing position keeps the array order; inserting ["x","y"] at 1 into [a,b]
            // gives [a,x,y,b].
            super.add(position++, path[comp]);
        }
        return this;
    }

    public IConfigPath insert(int position, IConfigPath path) {
        addAll(position, (Collection)path);
        return this;
    }
    
    // 
    // EXTRACTION AND REMOVAL METHODS
    //

    public String getFirstComponent() 
    {
        return (String)firstElement();
    }

    public String getComponent(int indx)
    {
        return (String)get(indx);
    }

    public void setComponent(int indx, String value) 
    {
        setElementAt(value, indx);
    }

    public void insertComponent(int indx, String value) 
    {
        super.insertElementAt(value, indx);
    }

    public void removeComponent(int indx) 
    {
        super.removeElementAt(indx);
    }
    
    public String getLastComponent()
    {
        return (String)lastElement();
    }

    // 
    // UTILITY METHODS
    //
    
    public IConfigPath substitute(String sub) 
    {
        return substitute(split(sub));
    }

    /**
     * Placeholders are filled from sub in order: with path a.%SUB%.%SUB% and sub ["1"] the result
     * is a.1.%SUB%. Extra sub values are ignored, and this path is never changed. If cloning
     * throws, the stack trace is printed and null is returned.
     */
    public IConfigPath substitute(String[] sub) 
    {
        ConfigPathImpl path = null;
        try
        {
            path = (ConfigPathImpl)clone();
            int s = 0;
            for (int i = 0; i < path.size(); ++i) 
            {
                if (path.getComponent(i).equals(SUBSTITUTE)  
                    && s < sub.length) 
                {
                    path.setComponent(i, sub[s++]);
                }
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }

        return path;
    }

    public IConfigPath subPath(int start)
    {
        // subList is only a view, so its components are copied into a new path; start must lie
        // between 0 and size().
        return new ConfigPathImpl(subList(start, size()));
    }
    
    public IConfigPath subPath(int start, int end)
    {
        return new ConfigPathImpl(subList(start, end));
    }

    /**
     * Components are joined with the separator, e.g. [a,b,c] gives "a.b.c"; an empty path gives
     * "".
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        Iterator iover = iterator();
        if (iover.hasNext()) 
        {
            buffer.append((String)iover.next());
        }
        while (iover.hasNext()) 
        {
            buffer.append(DEFAULT_SEPARATOR + (String)iover.next());
        }
        return buffer.toString();
    }

    // 
    // List interface implementation
    //

    public void add(int position, Object value) {
        super.add(position, validate(value));
    }   
    
    public synchronized boolean add(Object value) {
        return super.add(validate(value));
    }    

    /**
     * Each element is checked on its own, so a non-String part-way through leaves the earlier
     * elements added; the result is true even for an empty collection.
     */
    public synchronized boolean addAll(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext())
            super.add(validate(it.next()));
        return true;
    }

    public synchronized boolean addAll(int position, Collection collection) {
        Iterator it = collection.iterator();
        // position advances after each insert so the collection keeps its order at the target
        // index.
        while (it.hasNext())
            super.add(position++, validate(it.next()));
        return true;
    }
    
    public synchronized void addElement(Object value) {
        super.addElement(validate(value));
    }

    public synchronized void insertElementAt(Object value, int position) {
        super.insertElementAt(validate(value), position);
    }
    
    public synchronized Object set(int position, Object value) {
        return super.set(position, validate(value));
    }    

    public synchronized void setElementAt(Object value, int position) {
        super.setElementAt(validate(value), position);
    }   

    //
    // UTILITY METHODS
    //
    
    /**
     *  Splits a path string into the set of components.
     *
     *  @param path The config path
     *  @return     The components.
     */
    public final static String[] split(String path)
    {
        // StringTokenizer treats runs of separators as one, and countTokens sizes the array
        // exactly before the loop fills it.
        StringTokenizer token = 
            new StringTokenizer(path, 
                                new String(new char[] { DEFAULT_SEPARATOR }));
        String[] array = new String[token.countTokens()];
        int i = 0;
        while (token.hasMoreTokens())
        {
            array[i++] = token.nextToken().trim();
        }
        return array;
    }

    /** Converts the configuration element attribute "path" to an attribute name. */
    public AttributeName toAttributeName()
    {
        return toAttributeName(null);
    }

    /** 
     * Converts the configuration element attribute "path" to an attribute name. The
     * element parameter is optional, but is necessary to determine whether a
     * parameter component should be treated as String or Integer. In the case
     * where the element parameter is not provided, integers will be treated as
     * strings.
     *
     */
    AttributeName toAttributeName(IConfigElement element)
    {
        AttributeName name = new AttributeName();
        boolean list = false;

        // For each component, the attribute found at the path made of the components before it
        // decides the component's type; for the first component that path is empty.
        for (int comp = 0; comp < size(); ++comp) {

            String value = (String)elementAt(comp);

            boolean copy = false;
            if (element != null) {
                Object attr = element.getAttribute(subPath(0, comp));
                // A component under an IAttributeList is a list index: for "servers.2.host", if
                // "servers" is a list then "2" becomes Integer 2, and a non-numeric value falls
                // back to a String.
                if (attr instanceof IAttributeList) {
                    copy = true;
                }
            }
            if (copy) {
                try {
                    name.setNextComponent(Integer.parseInt(value));
                } catch (NumberFormatException nfe) {
                    name.setNextComponent(value);
                }
            } else {
                name.setNextComponent(value);
            }
            list = copy;
        }
        // Without an element no element name is set, and every component is stored as a String.
        if (element != null) {
            name.setElementName(element.getName());
        }
        return name;
    }


    /**
     * Returns the same object when it is a String; null also fails the instanceof check and is
     * rejected.
     */
    private Object validate(Object val) {
        if (val instanceof String)
            return val;
        throw new IllegalArgumentException(ILL_ARG);
    }
}
