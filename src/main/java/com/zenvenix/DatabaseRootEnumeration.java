package com.zenvenix;

import java.util.Enumeration;

/**
 * The <code>DatabaseRootEnumeration</code> class provides methods to
 * enumerate the roots in a database.
 */
public abstract class DatabaseRootEnumeration implements Enumeration {
    /**
     * The constructor is protected because only implementation subclasses supply the enumeration.
     */
    protected DatabaseRootEnumeration() {}

    /**
     * Returns <code>true</code> if this <code>DatabaseRootEnumeration</code>
     * object contains more elements (root objects).
     *
     * @return <code>true</code> if this <code>DatabaseRootEnumeration</code>
     * object contains more elements (root objects);<br><code>false</code>
     * otherwise.
     */
    public abstract boolean hasMoreElements();

    /**
     * Returns the next element (root object) of this
     * <code>DatabaseRootEnumeration</code> object.
     *
     * @return The next element (root object) of this
     * <code>DatabaseRootEnumeration</code> object.
     */
    public abstract Object nextElement();

    /**
     * Returns the name of the next element (root object) of
     * this <code>DatabaseRootEnumeration</code> object.
     *
     * @return The name of the next element (root object) of
     * this <code>DatabaseRootEnumeration</code> object.
     */
    public abstract String nextName();
}
