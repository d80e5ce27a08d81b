// Stand-in for the object store's persistent set base (com.zenvenix.util.OSAbstractSet), written
// from its subclasses OSTreeSet, OSHashSet and OSSmallSet: the Set operations those classes do not
// define themselves, built on their size(), iterator(), contains(), add() and remove(), as
// java.util.AbstractSet does; and the barrier state (read by OSSmallSet as ODIObjectState) and
// object reference of a persistent object, with the life-cycle hooks doing nothing unless a
// subclass overrides them. It extends Object, since the schema manager registers the superclass of
// every persistent class, and only Object, Persistent and DynamicPersistent need no registration.
package com.zenvenix.util;

import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.imp.ObjectReference;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public abstract class OSAbstractSet implements Set, IPersistent, IPersistentHooks {

    /**
     * The barrier state: negative while the read barrier is up, bit 2 for the write barrier.
     */
    protected transient byte ODIObjectState;

    protected transient ObjectReference ODIref;

    protected OSAbstractSet() {
    }

    public final ObjectReference ODIgetRef() {
        return ODIref;
    }

    public final void ODIsetRef(ObjectReference ref) {
        ODIref = ref;
    }

    public final byte ODIgetState() {
        return ODIObjectState;
    }

    public final void ODIsetState(byte state) {
        ODIObjectState = state;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean contains(Object o) {
        for (Iterator it = iterator(); it.hasNext();) {
            Object e = it.next();
            if (o == null ? e == null : o.equals(e))
                return true;
        }
        return false;
    }

    public Object[] toArray() {
        Object[] result = new Object[size()];
        int i = 0;
        for (Iterator it = iterator(); it.hasNext() && i < result.length;)
            result[i++] = it.next();
        return result;
    }

    public Object[] toArray(Object[] a) {
        Object[] elements = toArray();
        if (a.length < elements.length)
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), elements.length);
        System.arraycopy(elements, 0, a, 0, elements.length);
        if (a.length > elements.length)
            a[elements.length] = null;
        return a;
    }

    public boolean containsAll(Collection c) {
        for (Iterator it = c.iterator(); it.hasNext();) {
            if (!contains(it.next()))
                return false;
        }
        return true;
    }

    public boolean addAll(Collection c) {
        boolean changed = false;
        for (Iterator it = c.iterator(); it.hasNext();) {
            if (add(it.next()))
                changed = true;
        }
        return changed;
    }

    public boolean retainAll(Collection c) {
        boolean changed = false;
        for (Iterator it = iterator(); it.hasNext();) {
            if (!c.contains(it.next())) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    public boolean removeAll(Collection c) {
        boolean changed = false;
        for (Iterator it = c.iterator(); it.hasNext();) {
            if (remove(it.next()))
                changed = true;
        }
        return changed;
    }

    /**
     * Equal to any Set with the same elements.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Set))
            return false;
        Collection c = (Collection) o;
        return c.size() == size() && containsAll(c);
    }

    /**
     * The sum of the element hash codes, as for any Set.
     */
    public int hashCode() {
        int h = 0;
        for (Iterator it = iterator(); it.hasNext();) {
            Object e = it.next();
            if (e != null)
                h += e.hashCode();
        }
        return h;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("[");
        for (Iterator it = iterator(); it.hasNext();) {
            Object e = it.next();
            buf.append(e == this ? "(this Set)" : String.valueOf(e));
            if (it.hasNext())
                buf.append(", ");
        }
        return buf.append("]").toString();
    }

    public void postInitializeContents() {
    }

    public void preFlushContents() {
    }

    public void preClearContents() {
    }

    public void preDestroyPersistent() {
    }
}
