package com.bradetec.jndi.mfcontext;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * A context that keeps the objects looked up through an MFContext, so that repeated lookups of
 * the same name are served without a request to the directory service. At most cacheSize
 * objects are kept (the least recently used one is dropped first); with a cacheExpirationTimeout
 * (milliseconds) an object older than that is looked up again. Binding, rebinding, unbinding or
 * renaming a name drops what is kept for it; destroying a subcontext drops everything.
 */
public final class MFCachedContext implements Context {

    /**
     * Used when the environment has no CACHE_SIZE entry.
     */
    private static final int DEFAULT_CACHE_SIZE = 100;

    private MFContext m_context;
    private int m_cacheSize = DEFAULT_CACHE_SIZE;
    private long m_expirationTimeout = 0;   // 0: never expires
    private LinkedHashMap m_cache;          // name (String) -> Object[] {object, Long lookup time}

    public MFCachedContext(MFContext context, Hashtable env) {
        m_context = context;

        String size = (String) env.get(MFContext.CACHE_SIZE);
        if (size != null) {
            // A non-numeric size throws NumberFormatException out of the constructor. A size of 0
            // or less keeps nothing, since each put at once evicts the entry it just added.
            m_cacheSize = Integer.parseInt(size.trim());
        }
        String timeout = (String) env.get(MFContext.CACHE_EXPIRATION_TIMEOUT);
        if (timeout != null) {
            // Any value of 0 or less turns expiry off, as lookup only checks the age when the
            // timeout is positive.
            m_expirationTimeout = Long.parseLong(timeout.trim());
        }

        // Access order (the true argument) makes every get move the entry to the end, so
        // removeEldestEntry drops the least recently used name once the size exceeds m_cacheSize.
        m_cache = new LinkedHashMap(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > m_cacheSize;
            }
        };
    }

    public Object lookup(String name) throws NamingException {
        // The lock is released before the remote lookup, so concurrent misses on one name both ask
        // the directory and the later put wins.
        synchronized (m_cache) {
            Object[] entry = (Object[]) m_cache.get(name);
            if (entry != null) {
                // Example: with a timeout of 60000 and an entry stored at 1000, the entry is
                // served until 60999; at 61000 the age equals the timeout and the name is looked
                // up again.
                long age = System.currentTimeMillis() - ((Long) entry[1]).longValue();
                if (m_expirationTimeout <= 0 || age < m_expirationTimeout) {
                    return entry[0];
                }
                m_cache.remove(name);
            }
        }
        // A failed lookup throws before the put, so nothing is cached for a missing name.
        Object obj = m_context.lookup(name);
        synchronized (m_cache) {
            m_cache.put(name, new Object[] { obj, new Long(System.currentTimeMillis()) });
        }
        return obj;
    }

    public Object lookup(Name name) throws NamingException {
        // The cache key is the string form, so a Name and a String with the same text share one
        // entry.
        return lookup(name.toString());
    }

    /**
     * Drops what is kept for the name and for the names below it.
     */
    private void forget(String name) {
        synchronized (m_cache) {
            Iterator iterator = m_cache.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // The "/" suffix keeps a sibling such as "a/bc" when "a/b" is forgotten.
                if (key.equals(name) || key.startsWith(name + "/")) {
                    iterator.remove();
                }
            }
        }
    }

    private void forgetAll() {
        synchronized (m_cache) {
            m_cache.clear();
        }
    }

    public void bind(String name, Object obj) throws NamingException {
        forget(name);
        m_context.bind(name, obj);
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    public void rebind(String name, Object obj) throws NamingException {
        forget(name);
        m_context.rebind(name, obj);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    public void unbind(String name) throws NamingException {
        forget(name);
        m_context.unbind(name);
    }

    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    public void rename(String oldName, String newName) throws NamingException {
        // Both names are dropped: the old one stops resolving and the new one gets a different
        // object.
        forget(oldName);
        forget(newName);
        m_context.rename(oldName, newName);
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        rename(oldName.toString(), newName.toString());
    }

    public NamingEnumeration list(String name) throws NamingException {
        // Listings are not cached and always go to the wrapped context.
        return m_context.list(name);
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return m_context.list(name);
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return m_context.listBindings(name);
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return m_context.listBindings(name);
    }

    public void destroySubcontext(String name) throws NamingException {
        // Everything is dropped here rather than a prefix match.
        forgetAll();
        m_context.destroySubcontext(name);
    }

    public void destroySubcontext(Name name) throws NamingException {
        forgetAll();
        m_context.destroySubcontext(name);
    }

    public Context createSubcontext(String name) throws NamingException {
        forget(name);
        return m_context.createSubcontext(name);
    }

    public Context createSubcontext(Name name) throws NamingException {
        forget(name.toString());
        return m_context.createSubcontext(name);
    }

    public Object lookupLink(String name) throws NamingException {
        return m_context.lookupLink(name);
    }

    public Object lookupLink(Name name) throws NamingException {
        return m_context.lookupLink(name);
    }

    public NameParser getNameParser(String name) throws NamingException {
        return m_context.getNameParser(name);
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return m_context.getNameParser(name);
    }

    public String composeName(String name, String prefix) throws NamingException {
        return m_context.composeName(name, prefix);
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        return m_context.composeName(name, prefix);
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return m_context.addToEnvironment(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return m_context.removeFromEnvironment(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        return m_context.getEnvironment();
    }

    public String getNameInNamespace() throws NamingException {
        return m_context.getNameInNamespace();
    }

    public void close() throws NamingException {
        // The cache is cleared even if closing the wrapped context then throws.
        forgetAll();
        m_context.close();
    }
}
