package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mx.jndi.MFNameParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * The initial JNDI context a container gives its components (IComponentContext
 * getInitialContext): the objects bound under the directory service's "/_MFContext" folder, read
 * through the container's connection to the directory service (the same element types as
 * jndi.mfcontext.MFContext: serialized objects and references). The components read it; binding
 * is done with a client context (jndi.mfcontext).
 */
final class MFContext implements Context
{
    private static final String ROOT = "/_MFContext";

    private ContainerImpl m_container;
    private String m_fullName;
    private Hashtable m_environment = new Hashtable();

    MFContext(ContainerImpl container, String name)
    {
        m_container = container;
        // The name is taken relative to the root. "" gives "/_MFContext", and both "a" and "/a"
        // give "/_MFContext/a".
        m_fullName = name.length() == 0 ? ROOT : ROOT + (name.startsWith("/") ? name : '/' + name);
    }

    public Object lookup(String name) throws NamingException
    {
        // An empty name names this context itself.
        if (name == null || name.length() == 0)
        {
            return this;
        }
        // Names are always relative to this context; a leading '/' does not mean the root. In
        // "/_MFContext/a", "b" and "/b" both give "/_MFContext/a/b".
        String fullName = m_fullName + (name.startsWith("/") ? name : '/' + name);
        // The parent folder is listed and the full name matched exactly. A folder becomes a
        // subcontext; anything else is read as an element.
        IIdentity[] identities = listIdentities(parentOf(fullName));
        for (int i = 0; i < identities.length; i++)
        {
            if (identities[i].getName().equals(fullName))
            {
                if (identities[i] instanceof IDirIdentity)
                {
                    // The root prefix is stripped because the constructor adds it again.
                    return new MFContext(m_container, fullName.substring(ROOT.length()));
                }
                // Every element in the folder is read only to find this one.
                IDirElement[] elements = m_container.getAllElements(parentOf(fullName));
                for (int j = 0; j < elements.length; j++)
                {
                    if (elements[j].getIdentity().getName().equals(fullName))
                    {
                        return com.bradetec.jndi.mfcontext.MFContext.elementToReference(elements[j]);
                    }
                }
            }
        }
        // Also reached when the name is listed but no element with that name is read back.
        throw new NameNotFoundException(name + " not found in the specified context");
    }

    public Object lookup(Name name) throws NamingException
    {
        return lookup(MFNameParser.getInstance().convertToString(name));
    }

    public Object lookupLink(String name) throws NamingException
    {
        return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException
    {
        return lookup(name);
    }

    public NamingEnumeration list(String name) throws NamingException
    {
        // The name must resolve to a context; a bound object gives a NamingException.
        Context context = (Context)lookupContext(name);
        IIdentity[] identities = ((MFContext)context).listIdentities(((MFContext)context).m_fullName);
        ArrayList pairs = new ArrayList();
        for (int i = 0; i < identities.length; i++)
        {
            // Class names come from the identity type alone: Context for folders, Object for
            // everything else. No element is read.
            String className = identities[i] instanceof IDirIdentity ? Context.class.getName() : Object.class.getName();
            pairs.add(new NameClassPair(baseName(identities[i].getName()), className));
        }
        return new ListEnumeration(pairs);
    }

    public NamingEnumeration list(Name name) throws NamingException
    {
        return list(MFNameParser.getInstance().convertToString(name));
    }

    public NamingEnumeration listBindings(String name) throws NamingException
    {
        MFContext context = (MFContext)lookupContext(name);
        IIdentity[] identities = context.listIdentities(context.m_fullName);
        ArrayList bindings = new ArrayList();
        for (int i = 0; i < identities.length; i++)
        {
            String baseName = baseName(identities[i].getName());
            // Each binding is a full lookup, which lists the folder again, so n entries cost n + 1
            // listings.
            bindings.add(new Binding(baseName, context.lookup(baseName)));
        }
        return new ListEnumeration(bindings);
    }

    public NamingEnumeration listBindings(Name name) throws NamingException
    {
        return listBindings(MFNameParser.getInstance().convertToString(name));
    }

    public void bind(String name, Object obj) throws NamingException
    {
        throw readOnly();
    }

    public void bind(Name name, Object obj) throws NamingException
    {
        throw readOnly();
    }

    public void rebind(String name, Object obj) throws NamingException
    {
        throw readOnly();
    }

    public void rebind(Name name, Object obj) throws NamingException
    {
        throw readOnly();
    }

    public void unbind(String name) throws NamingException
    {
        throw readOnly();
    }

    public void unbind(Name name) throws NamingException
    {
        throw readOnly();
    }

    public void rename(String oldName, String newName) throws NamingException
    {
        throw readOnly();
    }

    public void rename(Name oldName, Name newName) throws NamingException
    {
        throw readOnly();
    }

    public void destroySubcontext(String name) throws NamingException
    {
        throw readOnly();
    }

    public void destroySubcontext(Name name) throws NamingException
    {
        throw readOnly();
    }

    public Context createSubcontext(String name) throws NamingException
    {
        throw readOnly();
    }

    public Context createSubcontext(Name name) throws NamingException
    {
        throw readOnly();
    }

    public NameParser getNameParser(String name) throws NamingException
    {
        return MFNameParser.getInstance();
    }

    public NameParser getNameParser(Name name) throws NamingException
    {
        return MFNameParser.getInstance();
    }

    public String composeName(String name, String prefix) throws NamingException
    {
        // An empty prefix returns the name unchanged.
        return prefix.length() == 0 ? name : prefix + '/' + name;
    }

    public Name composeName(Name name, Name prefix) throws NamingException
    {
        // Name.addAll changes the Name it is called on, so the clone keeps the caller's prefix
        // intact.
        return ((Name)prefix.clone()).addAll(name);
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException
    {
        // The environment belongs to this instance only. Contexts returned by lookup start with an
        // empty one.
        return m_environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException
    {
        return m_environment.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException
    {
        // A copy, so callers cannot change this context's environment.
        return (Hashtable)m_environment.clone();
    }

    public String getNameInNamespace() throws NamingException
    {
        // The root gives "".
        return m_fullName.substring(ROOT.length());
    }

    public void close() throws NamingException
    {
    }

    private Object lookupContext(String name) throws NamingException
    {
        Object context = lookup(name);
        if (!(context instanceof MFContext))
        {
            throw new NamingException(name + " is not a context");
        }
        return context;
    }

    private IIdentity[] listIdentities(String folder) throws NamingException
    {
        try
        {
            IIdentity[] identities = m_container.listAll(folder);
            // A null listing is treated as an empty folder, so lookup ends in
            // NameNotFoundException.
            return identities == null ? new IIdentity[0] : identities;
        }
        catch (RuntimeException e)
        {
            NamingException ne = new NamingException("Failed to list " + folder);
            ne.setRootCause(e);
            throw ne;
        }
    }

    private static String parentOf(String fullName) throws NamingException
    {
        try
        {
            return new EntityName(fullName).getParent();
        }
        catch (Exception e)
        {
            throw new NamingException("Invalid name: " + fullName);
        }
    }

    private static String baseName(String fullName)
    {
        // A name without '/' is returned whole.
        return fullName.substring(fullName.lastIndexOf('/') + 1);
    }

    private static NamingException readOnly()
    {
        // Every write operation fails here, before the name is looked at.
        return new OperationNotSupportedException("The container's initial context is read-only");
    }

    /**
     * Walks a list that is complete before it is returned. next past the end throws
     * NoSuchElementException, and close has nothing to release.
     */
    private static final class ListEnumeration implements NamingEnumeration
    {
        private Iterator m_iterator;

        ListEnumeration(ArrayList items)
        {
            m_iterator = items.iterator();
        }

        public boolean hasMore()
        {
            return m_iterator.hasNext();
        }

        public Object next()
        {
            return m_iterator.next();
        }

        public boolean hasMoreElements()
        {
            return m_iterator.hasNext();
        }

        public Object nextElement()
        {
            return m_iterator.next();
        }

        public void close()
        {
        }
    }
}
