package com.zenvenix.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * A Set of IndexDescriptors kept in a Vector in insertion order; add rejects an element already
 * present by equals, so each element appears at most once.
 */
public class IndexDescriptorSet implements Cloneable, Set, Serializable
{
    static final long serialVersionUID = 6886613171296036239L;

    // This Set is backed by a Vector.  We assume this data structure
    // will never contain non-unique elements.

    private Vector descriptors;

    // Construct an empty set using initial capacity of 5 Descriptors.
    //
    public IndexDescriptorSet()
    {
	descriptors = new Vector(5);
    }

    // Construct an empty set with specified initial capacity
    //
    public IndexDescriptorSet(int initSize)
    {
	descriptors = new Vector(initSize);
    }

    private IndexDescriptorSet(Vector v) {
	this.descriptors = v;
    }

    //-------- Methods required as part of Cloneable interface --------
    
    /**
     * Return a shallow copy of this set.
     * @return a clone of this set.
     */
    public Object clone() 
    {
	// The Vector is cloned, so adding to or removing from the copy leaves this set unchanged, but
	// both sets hold the same descriptor objects.
	return new IndexDescriptorSet((Vector)descriptors.clone());
    }

    //-------- Methods required as part of Set interface --------

    /**
     * Return size of descriptors vector
     */
    public int size() 
    {
	return descriptors.size();
    }

    /**
     * Return boolean indicating if descriptors vector is empty
     */
    public boolean isEmpty() 
    {
	return descriptors.isEmpty();
    }

    /**
     * Check if descriptors vector contains this IndexDescriptor
     */
    public boolean contains(Object o) 
    {
	return descriptors.contains(o);
    }

    /**
     * Return the IndexDescriptorIterator to iterate over descriptors vector.
     */
    public Iterator iterator()
    {
	// The iterator reads a live Enumeration of the Vector, so removing through this set while
	// iterating can make the iteration skip elements.
	return new IndexDescriptorIterator(descriptors.elements());
    }

    /**
     * Return an Object array of IndexDescriptors.
     */
    public Object[] toArray()
    {
        Object[] anArray = new Object[size()];
        Iterator iter = iterator();
	int i = 0;
        while (iter.hasNext()) {
            anArray[i++] = iter.next();
        }
        return anArray;
    }

    /**
     * Return a Typed Array of IndexDescriptors.  
     */
    public Object[] toArray(Object a[])
    {
	int size = size();
	// Like Collection.toArray: a fresh array of the same component type is made only when the
	// given one is too short.
	if (a.length < size)
	      a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);

	Iterator it = iterator();

	for (int i=0; i<size; i++)
	    a[i] = it.next();

	// One slot past the last element is set to null so a caller can find the end; with 3 elements
	// in an array of length 5, a[3] becomes null and a[4] is left as it was.
	if (a.length > size)
	    a[size] = null;

	return a;
    }

    /**
     * Add element into descriptors vector.
     */
    public boolean add(Object o) 
    {
	// The cast makes add throw ClassCastException for anything that is not an IndexDescriptor,
	// before the set is touched.
	IndexDescriptor idesc = (IndexDescriptor)o;
	// See if we already have one in this set for the
	// same class/field combination
	if (descriptors.contains(o))
	    return false;

	descriptors.addElement(o);
	return true;
    }

    /**
     * Remove element from descriptors vector
     */
    public boolean remove(Object o) 
    {
	return descriptors.removeElement(o);
    }

    /**
     * Return true if descriptors vector contains ALL of the elements in
     * Collection c.
     */
    public boolean containsAll(Collection c) 
    {
	Iterator iter = c.iterator();
        while (iter.hasNext())
	    if (!contains(iter.next())) 
		return false;

	return true;
    }

    /*
     * Add all elements from Collection c into the descriptors vector.
     */
    public boolean addAll(Collection c) 
    {
	if (!c.isEmpty()) {
	    boolean modified = false;
	    Iterator iter = c.iterator();
	    while (iter.hasNext()) {
		// add comes first so that it runs for every element even after modified is already true.
		modified = add(iter.next()) || modified;
	    }
	    return modified;
	}
	return false;
    }

    /**
     * Remove all elements in descriptors vector that are also in Collection c
     */
    public boolean removeAll(Collection c) 
    {
	if (!c.isEmpty()) {
	    boolean modified = false;
	    Iterator iter = c.iterator();
	    while (iter.hasNext())
		modified = remove(iter.next()) || modified;
	    return modified;
	}
	return false;
    }

    /**
     * Retain all elements in descriptors vector that are also in Collection c
     */
    public boolean retainAll(Collection coll) 
    {
	boolean modified = false;
	for (int i = descriptors.size() - 1; i >= 0; i--) {
	    Object obj = descriptors.elementAt(i);
	    if (coll.contains(obj) == false) {
		modified = true;
		// Walking the Vector from the end means a removal never shifts an element not yet visited.
		descriptors.removeElementAt(i);
	    }
	}
	return modified;
    }

    /**
     * Remove all elements in descriptors vector
     */
    public void clear()
    {
	descriptors.removeAllElements();
    }

    /**
     * Compares the specified object with this descriptors for equality.
     * @return true if the given object is also a set, the two sets have the
     * same size, and every member of the given set is contained in this set.
     */
    public boolean equals(Object obj) 
    {
        if (this == obj)
            return true;

        if (!(obj instanceof Set))
            return false;

        Set s = (Set) obj;
	// Checking the size and one-way containment is enough only because this set holds no
	// duplicates.
	return s.size() == size() && containsAll(s);
    }

    /**
     * Computes the hashCode for this descriptors as the sum of hashCodes for
     * each object in descriptors vector 
     */
    public int hashCode() {
        // The sum of the element hash codes, so equal sets get equal hash codes whatever their
        // order; int overflow just wraps.
        int hash = 0;
	Iterator iter = iterator();
        while (iter.hasNext()) {
	    hash += iter.next().hashCode();
        }
        return hash;
    }

    // -------- Methods specific to IndexDescriptorSet --------

    /**
     * Returns true if this IndexDescriptorSet is a superset of the
     * given IndexDescriptorSet.  A IndexDescriptorSet is a superset
     * of a given IndexDescriptorSet if it is a superset of all its elements.
     */
    public boolean isSupersetOf(IndexDescriptorSet indexDescSet)
    {
	// Every descriptor in the argument must be covered by some descriptor here; an empty argument
	// always gives true.
	Iterator iter = indexDescSet.iterator();
	while (iter.hasNext()) {
	    IndexDescriptor thing = (IndexDescriptor)iter.next();
	    if (!isSupersetOf(thing))
		return false;
	}
	return true;
    }

    /**
     * Returns true if this IndexDescriptorSet is a superset of the
     * given IndexDescriptor.
     */
    public boolean isSupersetOf(IndexDescriptor indexDesc)
    {
	// Returns false on an empty set, and true as soon as any one descriptor here is a superset of
	// indexDesc.
	Iterator iter = iterator();
	while (iter.hasNext()) {
	    IndexDescriptor thisDesc = (IndexDescriptor)iter.next();
	    if (thisDesc.isSupersetOf(indexDesc))
		return true;
	}

	return false;
    }

    // ---------------------------------------
    // Internal Iterator for IndexDescriptors
    // ---------------------------------------
    class IndexDescriptorIterator implements Iterator
    {
	Enumeration enumeration;
	IndexDescriptor current;

	IndexDescriptorIterator(Enumeration e) {
	    this.enumeration = e;
	    this.current = null;
	}
	public boolean hasNext() {
	    return enumeration.hasMoreElements();
	}

	public Object next() {
	    // The cast throws ClassCastException for an element that is not an IndexDescriptor, and
	    // nextElement throws NoSuchElementException past the end.
	    current = (IndexDescriptor)enumeration.nextElement();
	    return current;
	}

	public void remove() {
	    // Clearing current allows only one remove for each next, as Iterator requires.
	    if (current != null) {
		// The element is removed by equality, so the first equal element in the Vector is the one
		// removed.
		IndexDescriptorSet.this.remove(current);
		current = null;
	    } else 
		throw new IllegalStateException(
	     "no current element to remove in IndexDescriptorIterator.remove");
	}

    }
}
