/*
 * Abstract base for persistent dictionaries whose only stored field is a hash code, taken from the
 * identity hash at construction and kept in slot 1 of the registered class info.
 * initializeContents and flushContents copy that field from and to a GenericObject, and
 * clearContents zeroes it. fetch and dirty check objectState before calling ObjectManager. Cloning
 * loads the fields first, then detaches the copy and gives it its own hash. Subclasses supply
 * every dictionary operation.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/** OSDictionary is the abstract base class for dictionaries.
 * <P>
 * It provides dictionary capabilities to instances of
 * its subclasses.
 */
public abstract class OSDictionary implements IPersistent, Serializable {

	static final long serialVersionUID = -6087464228406583095L;

    /**
     * Persisted, so hashCode returns the same value after the object is reloaded rather than a new
     * identity hash.
     */
    private int ODITheHashCode;

    transient ObjectReference ref;
    public transient byte objectState;

    private static final ClassInfo OSDI = ClassInfo.register(
        ClassInfo.getDynamic ("com.zenvenix.util.OSDictionary"));

    public void initializeContents(GenericObject genObject) {
        ODITheHashCode = genObject.getIntField(1, OSDI);
    }

    public void flushContents(GenericObject genObject) {
        genObject.setIntField(1, ODITheHashCode, OSDI);
    }

    public void clearContents() {
        ODITheHashCode = 0;
    }

    public final ObjectReference ODIgetRef() {
        return ref;
    }

    public final void ODIsetRef(ObjectReference ref) {
        this.ref = ref;
    }

    public final byte ODIgetState() {
        return objectState;
    }

    public final void ODIsetState(byte objectState) {
        this.objectState = objectState;
    }

    final void fetch() {
        // Only a negative state calls ObjectManager.fetch; zero or positive states skip it.
        if (objectState < 0)
            ObjectManager.fetch(this);
    }

    final void dirty() {
        // Only a state with the 2 bit set calls ObjectManager.dirty; for example, state 3 does and
        // state 1 does not.
        if ((objectState & 2) != 0)
            ObjectManager.dirty(this);
    }

    /**
     * Leaves ODITheHashCode at 0 until initializeContents reads it.
     */
    protected OSDictionary(ClassInfo clazz) {}
    
    protected OSDictionary() {
	ODITheHashCode = super.hashCode();
    }
    
    public int hashCode() {
	// The stored hash is returned only after the fields are fetched. Outside a session this
	// throws, unless the com.zenvenix.debugHashCodes system property is true; in that case the
	// in-memory value, possibly 0, is returned.
	try { ObjectStore.fetch(this); }
	catch (NoSessionException e) {
	    if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
		throw e;
	    }
	}
	return ODITheHashCode;
    }
    
    /** 
     * @serial exclude
     */
    public boolean equals(Object obj) {
	// Identity equality, consistent with the per-instance stored hash.
	return (super.equals(obj));
    }
    
    public synchronized Object clone()
					throws CloneNotSupportedException {
	// Loads the fields first so super.clone copies stored values, not unloaded defaults.
	fetch();
	OSDictionary newObject =
		(OSDictionary) super.clone();
	// Null reference and state 0 detach the copy from the original's stored object.
	newObject.ODIsetRef(null);
	newObject.ODIsetState((byte)0);
	// Without a new hash, the copy would report the original's hash code.
	newObject.recomputeHashCode();
	return newObject;
    }
    
    private void recomputeHashCode() {
	ODITheHashCode = super.hashCode();
    }
    
    public abstract int size();
    
    public abstract boolean isEmpty();
    
    public abstract IndexIterator keys();
    
    public abstract IndexIterator elements();
    
    public abstract boolean contains(Object value);
    
    public abstract boolean containsKey(Object key);
    
    public abstract Object get(Object key);
    
    public abstract Object getKey(Object key);
    
    public abstract Object put(Object key, Object value);
    
    public abstract Object remove(Object key);
    
    public abstract void clear();
    
    public abstract void clearDestroyed();
    
    public abstract Set keySet();
    
    public abstract Collection values();
    
    public abstract Set entrySet();
    
    public abstract boolean removeValue(Object value);
    
}
