/*
 * Presents a TypedMap's keys, values or entries, chosen by viewWhat, as a live Collection. Every
 * query and removal goes straight to the backing map, so changes made through the view show up in
 * the map and the other way round. Iteration is handed to TypedMapIterator, which walks the map's
 * keys; adding is unsupported, and removals delete whole mappings.
 */
package com.zenvenix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

class TypedMapCollectionView implements Collection {
	/**
	 * what should be TypedMap.KEYS, VALUES or ENTRIES; it is stored unchecked here, and an unknown
	 * flag only fails once an iterator is created.
	 */
	TypedMapCollectionView(TypedMap t, int what) {
    		map = t;
    		viewWhat = what;
	}
	
	public int size() {
		return map.size();
	}
	public boolean isEmpty() {
		return map.isEmpty();
	}
	
	public synchronized boolean contains(Object o) {
		switch(viewWhat) {
		case TypedMap.KEYS: 
			return map.containsKey(o);
		case TypedMap.VALUES:
			return map.containsValue(o);
		case TypedMap.ENTRIES:
			// An entry matches only if its key is present and its value is equal; containsKey is
			// needed because get returns null both for a missing key and for a key mapped to null.
			if(!(o instanceof Map.Entry))
				return false;
			Map.Entry entry = (Map.Entry) o;
			return map.containsKey(entry.getKey()) 
				&& (entry.getValue() == null ? map.get(entry.getKey()) == null
					: entry.getValue().equals(map.get(entry.getKey())));
		default:
			// impossible
			return false;
		}
			
	}
	
	public synchronized Iterator iterator() {
		return new TypedMapIterator(map, viewWhat);
	}
	public synchronized Object [] toArray()
	{
		Object [] anArray = new Object[size()];
		Iterator iter = iterator();
		int i = 0;
		while(iter.hasNext())
			anArray[i++] = iter.next();
		return anArray;
	}


	 /**
	  * Fills the given array if it is big enough, otherwise allocates one of the same component
	  * type; with 2 elements and a 5-slot array, slots 0 and 1 are filled and slot 2 is set to
	  * null to mark the end.
	  */
	 public Object[] toArray(Object a[]) {
	    	int size = size();
	    	if (a.length < size)
    		    a = (Object[])Array.
		        	newInstance(a.getClass().getComponentType(), size);
	    	Iterator it=iterator();
	    	for (int i=0; i<size; i++)
	    	    a[i] = it.next();
	    	if (a.length > size)
	    	    a[size] = null;
	    	return a;
	}

    
	public synchronized boolean remove(Object o) {
		switch(viewWhat) {
		case TypedMap.KEYS: 
			return (map.remove(o) != null);
		case TypedMap.VALUES:
			// Scans keys in no particular order and removes only the first mapping whose value
			// equals o, so other keys with that value stay.
			Enumeration mapKeys = map.keys();
			Object key;
			Object value;
			while(mapKeys.hasMoreElements()) {
				key = mapKeys.nextElement();
				value = map.get(key);
				if(value == null ? o == null : value.equals(o)) { 
					map.remove(key);
					return true;
				}
			}
			return false;
		case TypedMap.ENTRIES:
			if(!(o instanceof Map.Entry))
				return false;
			Map.Entry entry = (Map.Entry) o;
			if(map.containsKey(entry.getKey()) 
				&& (entry.getValue() == null ? map.get(entry.getKey()) == null
					: entry.getValue().equals(map.get(entry.getKey())))) {
				map.remove(entry.getKey());
				return true;
			}
			return false;
		default:
			// impossible
			return false;
		}
	}
			
	
	public boolean add(Object o) {
		 throw new UnsupportedOperationException
		 ("Collection.add not supported by Map views");
	}

    public synchronized boolean containsAll(Collection coll) {
		Iterator iter = coll.iterator();
		while(iter.hasNext())
		    if(!contains(iter.next()))
				return false;
		return true;
    }
    	
    public synchronized boolean removeAll(Collection coll) {
		boolean modified = false;
		Iterator iter = coll.iterator();
		while(iter.hasNext())
		    modified |= remove(iter.next());
		return modified;
    }

    
    /**
     * Removes through the iterator, so each dropped element deletes its whole mapping from the
     * map.
     */
    public synchronized boolean retainAll(Collection coll) {
		boolean modified = false;
		Iterator iter = iterator();
		Object obj;
		while(iter.hasNext()) {
		    obj = iter.next();
		    if(!coll.contains(obj)) {
		    	modified = true;
		    	iter.remove();
		    }
		}
		return modified;
    }
    
	public boolean addAll(Collection c) {
		throw new UnsupportedOperationException
			("Collection.addAll not supported by Map views");
	}
    public void clear() {
		map.clear();
    }
    
    
    public synchronized boolean equals(Object o) {

        // same objects are equal
        if(this == o)return true;
        
        // wrong type?
        if(!(o instanceof Collection))return false;
        
        Collection coll = (Collection) o;
        
        // other Collection isn't the same size?
        if(coll.size() != map.size())return false;
        
        if(containsAll(coll))return true;
        else return false;
    }
    

    public synchronized int hashCode() {
	    int h = 0;
	    Iterator e = iterator();
	    while (e.hasNext())
			h += e.next().hashCode();
		return h;
    }
    
    private int viewWhat;
    private TypedMap map;
};
