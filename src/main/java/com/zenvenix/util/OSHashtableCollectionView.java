package com.zenvenix.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is a collection view of the keys, values or entries of an
 * OSHashtable.
 */

class OSHashtableCollectionView extends OSAbstractCollection {

	int viewWhat;
	OSHashtable hashtable;
	
	OSHashtableCollectionView(OSHashtable t, int what) {
		this.hashtable = t;
		this.viewWhat = what;
	}
		
	/** 
	 * Returns the number of elements in the OSHashtable.
	 */
	public int size() {
		return hashtable.size();
	}
	
	/** 
	 * Returns true if the element is in the OSHashtable.
	 */
	public synchronized boolean contains(Object o) {
		switch(this.viewWhat) {
		case OSHashtable.KEYS:
			return hashtable.containsKey(o);
		case OSHashtable.VALUES:
			return hashtable.contains(o);
		case OSHashtable.ENTRIES:
			// An entry is contained only if its key is present and its value equals the mapped
			// element.
			if (!(o instanceof Map.Entry)) return false;
			Map.Entry entry = (Map.Entry)o;
			//Note -- will throw NPE if either key or value is null
			return hashtable.containsKey(entry.getKey()) &&
					entry.getValue().equals(hashtable.get(entry.getKey()));
		}
		return false;
	}
	
	/** 
	 * Returns an iterator over the viewed items of the OSHashtable.
	 */
	public synchronized Iterator iterator() {
		hashtable.fetch();
		// A lazy table has no slots, so it yields nothing.
		if (hashtable.table == null)  {
			//A lazy OSHashtable whose table is not allocated yet is empty
			return EmptyIterator.theEmptyIterator;
		}
		else {
			return new OSHashtableIterator(hashtable, viewWhat);
		}
	}

	/** 
	 * Removes the element from the OSHashtable.
	 */
	public synchronized boolean remove(Object o) {
		switch(this.viewWhat) {
		case OSHashtable.KEYS:
			return hashtable.remove(o) != null;
		case OSHashtable.VALUES:
			return hashtable.removeValue(o);
		case OSHashtable.ENTRIES:
			if (!(o instanceof Map.Entry)) return false;
			Map.Entry entry = (Map.Entry)o;
			//Note -- will throw NPE if either key or value is null
			if ((!hashtable.containsKey(entry.getKey())) ||
				(!entry.getValue().equals(hashtable.get(entry.getKey())))) {
					return false;
			}
			// Removal is by key after the value has been checked, so an entry with a matching key
			// but a different value is left in place.
			hashtable.remove(entry.getKey());
			return true;
		}
		return false;
	}
	public void clear() {
		hashtable.clear();
	}
	public synchronized boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Collection)) return false;
		Collection coll = (Collection)o;
		// Equal when the sizes match and every item of the other collection is contained here.
		return coll.size() == hashtable.size() && 
				containsAll(coll);
	}
	public synchronized int hashCode() {
		int h = 0;
		try {
			for(Iterator e = iterator();e.hasNext();) {
				h += e.next().hashCode();
			}
		} 
		catch(com.zenvenix.NoSessionException e) {
			// A missing session is swallowed only when the system property com.zenvenix.debugHashCodes
			// is true, and the partial sum is returned.
			if (!java.lang.Boolean.getBoolean("com.zenvenix.debugHashCodes")) throw e;
		}
		return h;
	}
	
}
