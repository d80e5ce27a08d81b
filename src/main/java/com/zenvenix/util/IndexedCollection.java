package com.zenvenix.util;

import com.zenvenix.Placement;

import java.util.Collection;

/**
 * An indexed collection of objects. <p>IndexedCollection is the basic
 * interface through which ODI Collections with built-in indexes may be
 * manipulated. It is meant to represent an aggregation of an arbitrary
 * number of elements.<p>
 *
 * An instance of IndexedCollection can have secondary access descriptors
 * (called ``indexes'') associated with it.  Each secondary index is
 * associated with a (class, fieldname) pair.  Members of the collection
 * are presumed to be instances of that class.
 *
 */

public interface IndexedCollection extends Collection
{
	/** 
         * Add an index to a collection.
         *
         * @param c Class to be indexed (or super class of one)
         * @param fieldAndSuffix name of class member to be indexed. Must be of
         * the form "member" or "member.suffix". 
         */

	void addIndex(Class c, String fieldAndSuffix );

	    /** 
         * Add an index to a collection.
         *
         * @param ordered enable ordering in the index (as opposed to storing according to hash)
         *
         * @param duplicates allow the index to contain duplicates
         *
         * @param c Class to be indexed (or super class of one)
         * @param fieldAndSuffix name of class member to be indexed. Must be of
         * the form "member" or "member.suffix". 
         */
        void addIndex(Class c, String fieldAndSuffix, boolean ordered, boolean duplicates);

	    /** 
         * Add an index to a collection
         *
         * @param ordered enable ordering in the index (as opposed to storing according to hash)
         *
         * @param duplicates allow the index to contain duplicates
         *
         * @param place placement for the index
         *
	 * @param c Class to be indexed (or super class of one)
         * @param fieldAndSuffix name of class member to be indexed. Must be of
         * the form "member" or "member.suffix". 
         */
        void addIndex(Class c, String fieldAndSuffix, boolean ordered, boolean duplicates, Placement place);


	/** 
         * Remove an index associated with the Obj
         * @param c Class to be indexed 
         * @param fieldAndSuffix name of class member to be indexed. Must be of
         * the form "member1" or "member1.member2".
	 * @return true if the index with the given (class, field) pair was deleted
         */

	boolean dropIndex(Class c, String fieldAndSuffix);


    	/** 
         * Test whether this collection has an index for the key field from class c.
	 * @param c Class
	 * @param fieldAndSuffix the key field name 
	 * @param ordered are we looking for an ordered or hash index
	 * @return true if there is an index with the specified attributes
         */
	boolean hasIndex(Class c, String fieldAndSuffix, boolean ordered );

	/**
	 * Returns a handle to the index of the specified type with the specified class/key
	 * @param c the class
	 * @param fieldAndSuffix the key field name
	 * @param ordered are we looking for an ordered or hash index
	 */
 	 IndexMap getIndex(Class c, String fieldAndSuffix, boolean ordered);

	/**
	 * Returns an handle to the index with the most specific class but only
	 * if the key path matches this index
	 * @param c the class
	 * @param fieldAndSuffix the key field name
	 * @param ordered are we looking for an ordered or hash index
	 */
	 IndexMap getSuperIndex(Class c, String fieldAndSuffix, boolean ordered);

	 /**
	  * Returns all indexes defined on this collection	 
	  */
     IndexDescriptorSet getIndexes();

	 /**
	 * Returns the index descriptor for the primary (member) index of this collection
	 */
	IndexDescriptor getPrimaryIndexDescriptor();

	/**
	 * Returns the index descriptors for the secondary indexes
	 */
	IndexDescriptorSet getSecondaryIndexDescriptors();

	/** 
	 * Removes the element from all the collection's indexes.

	 * @param element the element to remove from the indexes
	 */
	 void removeFromIndex(Object element);

	  /** 
	 * Removes the element from the indexes associated with the pair <tt>(class, key)</tt>. 
	 * @param class_ the class of the index
	 * @param fieldAndSuffix the key field name
	 * @param element the element to remove from the indexes
	 */
	void removeFromIndex(Class class_, String fieldAndSuffix, Object element);

	/**
	 * Adds an element to all indexes of this collection.
	 * @param element the element to add to all the indexes
	 */
	void addToIndex(Object element);

	/**
	 * Adds an element to the indexes matching the pair (class/key).
	 * @param element the element to add to the indexes
	 */
	void addToIndex(Class class_, String fieldAndSuffix, Object element);


    /**
     * Moves element from oldKey to newKey in the indexes for the (class_, fieldAndSuffix) pair
     * when the indexed field changes.
     */
    void updateIndex(Class class_, String fieldAndSuffix, Object element, Object oldKey, Object newKey); 
}
