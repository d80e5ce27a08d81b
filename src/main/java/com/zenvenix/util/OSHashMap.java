package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** OSHashMap is optimized hashtable class that
 * implements its own entry manager, optimized
 * for objects stored in a database. The
 * contained objects must override the default equals()
 * and hashCode() methods. All added keys and values
 * must be non-null.
 * <P>
 * The major difference between OSHashMap and OSHashtable
 * is that OSHashMap implements the Map interface.
 * <P>
 *
 * @see     OSHashtable
 */

public class OSHashMap extends OSHashtable
    implements java.util.Map {

    /**
     * Keep this value fixed so that serialized maps stay readable.
     */
    static final long serialVersionUID = 5213330779784873681L;
	
	private static final ClassInfo classinfo = ClassInfo.register(
    	ClassInfo.getDynamic ("com.zenvenix.util.OSHashMap"));
    	
	/**
	 * Field index 1 here is the index within OSHashMap's own ClassInfo, not the superclass's. The
	 * superclass fields are handled by the super calls.
	 */
	public void initializeContents(GenericObject genObject) {
        super.initializeContents (genObject);
        modificationTick = genObject.getIntField(1, classinfo);
    }
	
	public void flushContents(GenericObject genObject) {
        super.flushContents(genObject);
        genObject.setIntField(1, modificationTick, classinfo);
    }
    
    public void clearContents() {
        super.clearContents();
        modificationTick = 0;
    }

    public OSHashMap(ClassInfo clazz) {
        super(clazz);
    }
    
    /* Incremented each time an entry is added, removed or replaced,
    * and on clear(). It is used to determine when an iteration
    * over the map is no longer valid.
    */

    int modificationTick;

	/** Create an OSHashMap with room to spare. Using
	 * OSHashtable(x) will create a hashtable with room for
	 * x objects before a table doubling overflows.
	 *
	 * @param initialCapacity The size of the hash table 
	 * to use.
	 */
    public OSHashMap(int initialCapacity) {
        super(initialCapacity);
        modificationTick = 0;
    }
    
	/**
	 * Creates a hashtable with a default table size.
	 */
    public OSHashMap() {
        modificationTick = 0;
    }

    /**
     * put is counted as a change even when it replaces a value with an equal one.
     */
    public synchronized Object put(Object key, Object value) {
        Object result = super.put(key,value);
        ObjectStore.dirty(this);
        modificationTick++;

        return result;
    }

    /**
     * A null result means nothing was removed. In that case the map is not marked dirty and the
     * tick is unchanged.
     */
    public synchronized Object remove(Object k) {
        Object result = super.remove(k);
        if (result != null) {
            ObjectStore.dirty(this);
            modificationTick++;
        }
        return result;
    }
    
    public synchronized boolean removeValue(Object value) {
	if (super.removeValue(value)) {
        	ObjectStore.fetch(this);
		modificationTick++;
		return true;
	}
	return false;
    }
    
    /**
     * The tick is bumped first, so open iterators see the change even though super.clear() does
     * the storage work.
     */
    public synchronized void clear() {
	modificationTick++;
	super.clear();
    }
    
    /* The following methods implement the Map interface. */
    /** 
     * @serial exclude
     */
    public boolean equals(Object obj) {
        if (obj == this)
        return true;
        if (!(obj instanceof Map))
            return false;
            // Note that super would not work here!
        Map otherMap = (Map) obj;
        Set keys = keySet();
        Set otherKeys = otherMap.keySet();
        if (!keys.equals(otherKeys))
          return false;
        Object k, t, u;
        for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
            k = iter.next();
            t = get(k);
            u = otherMap.get(k);
            if (!t.equals(u)) {
            return false;
            }
        }
        return true;
    }

    /**
     * The hash is the sum of entry hashes, as Map requires, so equal maps hash alike. Outside a
     * session this throws, unless com.zenvenix.debugHashCodes is true; in that case the partial sum so
     * far is returned.
     */
    public int hashCode() {
        int hash = 0;
        try {
            Iterator iter = entrySet().iterator();
            Object obj;
            while (iter.hasNext()) {
                obj = iter.next();
                hash += obj.hashCode();
            }
        } catch (NoSessionException e) {
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
                throw e;
        }
        return hash;
    }

	/**
	 * Package-private. It fetches first so the tick read is current.
	 */
	int getTick() {
		ObjectStore.fetch(this);
		return modificationTick;
	}
}
