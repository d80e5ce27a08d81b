package com.zenvenix.util;

import java.util.Collection;

/**
 * Essential index functionality. 
 * IndexMap is the basic common functionality of Collections with an index
 * interface.
 * @see com.zenvenix.util.IndexedCollection 
 */

public interface IndexMap
{
	/**
	 *	Returns the ordered flag for this index
	 */
	boolean ordered();

	/**
	 *	Returns the duplicates flag for this index
	 */
	boolean duplicates();

	/**
	 *	Returns the key path for this index
	 */
	com.zenvenix.util.Path getPath();

	/**
         * Returns the number of entries in this collection.
         *
         * @return the number of entries in this collection.
         */
        int size();

        /**
         * Returns <tt>true</tt> if this collection contains no entries.
         *
         * @return <tt>true</tt> if this collection contains no entries.
         */
        boolean isEmpty();

	/**
	 * Returns <tt>true</tt> if this index contains a mapping for the 
	 * specified key.
	 * 
	 * @param key key whose presence in this index is to be tested.
	 * @return <tt>true</tt> if this index contains a mapping for the 
	 * specified key.
	 */
	boolean containsKey(Object key);

        /**
         * Returns the first value associated with the key
         *
         * @param key the key whose first value is to be returned.
         * @return the first value for a key or <tt>null</tt> if the key is not found
         */
        Object get(Object key);
	/**
	 * Associates a key-value/element pair in the index.  
	 * @param key - The key in this map with which the specified value is to be associated. 
	 * @param value - The value/element to be associated with the specified key. 
	 */
	void put(Object key, Object value);

	/**
	 * Associates a value/element in the index. 
	 * @param value - The value/element to be added. The key will be extracted 
	 * based on the path expression of this index. 
	 */
	void put(Object value);

	/**
	 * Dissociates a key-value/element pair from the index.  
	 * @param key - The key in this map with which the specified value is to dissociated. 
	 * @param value - The value/element to be dissociated from the specified key. 
	 */
	void remove(Object key,Object value);
	/**
	 * Dissociates all key-value/element pairs from the index with the given key.  
	 * @param key - The key to dissociate. 
	 */
	void remove(Object key);
        /**
         * Removes all mappings from this map.
         */
        void clear();

        /**
         * Adds all of the given entries to this index.
         */
        void putAll(Collection entries);


	/**
	 * Iterators over the whole index, forward and backward, and over the entries for one key.
	 */
	IndexIterator iterator();
	IndexIterator reverseIterator();
	IndexIterator iterator(Object key);
	IndexIterator reverseIterator(Object key);

	/**
	 * Returns the first key in a map
	 */	
	Object getFirstKey();

	/**
	 * Returns the last key in a map
	 */
	Object getLastKey();
	

}
