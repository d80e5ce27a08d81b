package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A growable vector that implements <b>java.util.Collection</b> and the
 * <b>java.util.List</b> operations for persistent use with ODI.
 * <p>
 * Elements are kept in fixed-size buckets (<b>OSVectorEntry</b>) that are
 * located through an entry table.  Growing the vector allocates new buckets
 * and a larger entry table, while the existing buckets are kept as they are.
 * The bucket size is chosen from the initial capacity (8, 32, 64 or 128
 * elements).
 * <p>
 * A vector can be created with lazy allocation, in which case its buckets
 * are allocated on the first insertion.
 *
 * @see	java.util.Vector
 */
public class OSVector implements java.util.Collection, IPersistent, IPersistentHooks, Cloneable, Serializable 
{
	static final long serialVersionUID = 2271938799889113703L;
	private int ODITheHashCode;
	private transient ObjectReference ref;
	public transient byte objectState;
	/*
	 * The entry table holding the buckets of this vector.
	 */
	// When changing the structure of this class, be sure to
	// reflect those changes in both the initializeContents
	// and flushContents methods!
	private OSVectorEntry elementEntryData[];
	/* 
	 * The count of valid entries in the vector.  While the buckets are not
	 * allocated (lazy allocation) this holds the negated number of buckets
	 * to allocate.
	 */
	protected int elementCount;  // number used so far
	/* 
	 * The number of buckets to grow the buckets[] array at the next enlargement.
	 */
	int bucketIncrement; 

	/* 
	 * The number of element slots in each bucket.
	 */
	int entryTableSize;

	private static boolean lazyAllocationDefault = false;

	// Default size of entry buckets
	static final int	TINY_ENTRY_TABLE_SIZE	= 8;
	static final int  SMALL_ENTRY_TABLE_SIZE = 32;
	static final int MEDIUM_ENTRY_TABLE_SIZE = 64; 
	static final int  LARGE_ENTRY_TABLE_SIZE = 128;

	private static final ClassInfo OSVI =
	ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVector")); 

	/**
	 * DO NOT USE!  Used internally by ODI.
	 */
	public void initializeContents(GenericObject genObj) {
		// Field numbers 1 to 5 must name the same fields, in the same order, as in flushContents.
		ODITheHashCode = genObj.getIntField(1, OSVI);
		elementEntryData = (OSVectorEntry[])genObj.getArrayField(2, OSVI);
		elementCount = genObj.getIntField(3, OSVI);
		bucketIncrement = genObj.getIntField(4, OSVI);
		entryTableSize = genObj.getIntField(5, OSVI);
	}

	/**
	 * DO NOT USE!  Used internally by ODI.
	 */
	public void flushContents(GenericObject genObj) {
		// Field numbers 1 to 5 must match those read in initializeContents.
		genObj.setIntField(1, ODITheHashCode, OSVI);
		genObj.setArrayField(2, elementEntryData, OSVI);
		genObj.setIntField(3, elementCount, OSVI);
		genObj.setIntField(4, bucketIncrement, OSVI);
		genObj.setIntField(5, entryTableSize, OSVI);
	}

	/**
	 * DO NOT USE!  Used internally by ODI.
	 */
	public void clearContents() {
		ODITheHashCode    = 0;
		elementEntryData  = null;
		elementCount      = 0;
		bucketIncrement   = 0;
		entryTableSize    = 0;
	}

	/**
	 * Override this method if you want any hook into the event that
	 * occurs immediately after your vector is fetched into the cache.
	 */
	public void postInitializeContents() {}

	/**
	 * Override this method if you want any hook into the event that
	 * occurs immediately before your vector is flushed from the cache.
	 */
	public void preFlushContents() {}

	/**
	 * Override this method if you want any hook into the event that
	 * occurs immediately before your vector is cleared from the cache.
	 */
	public void preClearContents() {}

	/**
	 * Returns the persistent reference of this object.
	 */
	public final ObjectReference ODIgetRef() {
		return ref;
	}

	/**
	 * Sets the persistent reference of this object.
	 */
	public final void ODIsetRef(ObjectReference ref_) {
		ref = ref_;
	}
	
	/**
	 * Returns the persistence state of this object.
	 */
	public final byte ODIgetState() {
		return objectState;
	}

	/**
	 * Sets the persistence state of this object.
	 */
	public final void ODIsetState(byte objectState_) {
		objectState = objectState_;
	}

	/**
	 * Fetch this object.
	 * 
	 */
	private void fetch() {
		// Only a negative state triggers a fetch through ObjectManager. Every public accessor
		// calls this before reading fields.
		if(objectState < 0)
			ObjectManager.fetch(this);
	}

	/**
	 * Dirty this object.
	 * 
	 */
	private void dirty() 
    {
		// Only when bit value 2 of the state is set is the change reported through ObjectManager.
		// It must run before any field of this object is modified.
		if((objectState & 2) != 0)
			ObjectManager.dirty(this);
	}

	/**
	 * Constructs a vector with room for "initialBufferSize" elements that
	 * grows by at least "bufferIncrement" elements at a time, using the
	 * default lazy allocation policy.
	 *
	 * @param   initialBufferSize initial number of element slots.
	 * @param   bufferIncrement  number of element slots to add when growing.
	 */
	public OSVector(int initialBufferSize, int bufferIncrement) { 
		this(initialBufferSize, bufferIncrement, lazyAllocationDefault); 
	}

	/**
	 * ODI specific method.  Not part of the java.util.Vector API.
	 *
	 * Compute the size of the entry table for this vector, based on 
	 * the expected total capacity.
	 */
	private int computeEntryTableSize(int capacity) {
		// Examples: a capacity of 10 gives 32-slot buckets, and 100 or 1000 both give 128-slot
		// buckets.
		if (capacity <= TINY_ENTRY_TABLE_SIZE) {
			return TINY_ENTRY_TABLE_SIZE;
		} else if (capacity <= SMALL_ENTRY_TABLE_SIZE) {
			return SMALL_ENTRY_TABLE_SIZE;
		} else if (capacity <= MEDIUM_ENTRY_TABLE_SIZE) {
			return MEDIUM_ENTRY_TABLE_SIZE;
		} else {
			return LARGE_ENTRY_TABLE_SIZE;
		}
	}


	/**
	 * OSVector Specific.  Not part of the java.util.Vector API.
	 *
	 * Allow the user to specify a lazyAllocation policy on the new
	 * structure.  With lazy allocation the buckets are not created
	 * until the first element is added.  Users manipulating
	 * lazy vectors can ignore the ensureCapacity() method, as the
	 * method implicitly allocates necessary buckets on an add (thus
	 * make them eager).
	 *
	 * @param  initialBufferSize	initial number of element slots.
	 * @param  bufferIncrement	number of element slots to add when growing.
	 * @param  defer	Should buckets be defined on 1st add()?
	 */
	public OSVector(int initialBufferSize, int bufferIncrement, boolean defer) {
		// Assign the hashcode before we pull in any child elements
		ODITheHashCode = super.hashCode();

		// Heuristic to compute the size of the entry table from the
		// initial capacity.
		entryTableSize = computeEntryTableSize(initialBufferSize);

		// The bucket size above is chosen from the unclamped value, and the clamp only ensures at
		// least one bucket. For example, 10 slots gives bucket size 32 and (10 - 1) / 32 + 1 = 1
		// bucket.
		if(initialBufferSize < 1) initialBufferSize = 1;
		// Number of buckets needed for the initial capacity
		int initIndex = (initialBufferSize - 1) / entryTableSize + 1;

		// This rounds the increment up to whole buckets. An increment of 10 with bucket size 32
		// gives 1, and an increment of 0 also gives 1 because -1 / 32 truncates to 0.
		bucketIncrement = (bufferIncrement - 1) / entryTableSize + 1;
		
		if(defer) {
			// While lazy, elementCount holds the negated bucket count, so a vector built with
			// defer and 10 slots (bucket size 32, one bucket) stores -1 here. size(), capacity()
			// and the allocation calls all read this sign.
			elementCount = -(initIndex);
		} else {
			allocateBuckets(initIndex);
		}
	}

	/**
	 * Create the first segment of the entry array and populate it with
	 * references to the first k buckets. Sets the initial elementCount to 0. 
     */
	private void allocateBuckets(int initIndex) {
		// Create the entry table
		elementEntryData = new OSVectorEntry[initIndex];
		
		// Create all of the entries
		for(int i = 0; i < initIndex; i++) {
			elementEntryData[i] = new OSVectorEntry(entryTableSize);
		}

		// Update the element index
		elementCount = 0;
	}
											 

	/**
	 * Constructs a vector with room for "initialBufferSize" elements that
	 * grows by at least the same number of elements at a time.
	 *
	 * @param   initialBufferSize	initial number of element slots.
	 */
	public OSVector(int initialBufferSize) { 
		// The growth step equals the initial size.
		this(initialBufferSize, initialBufferSize); 
	}

	/**
	 * Constructs a vector with room for 10 elements.
	 */
	public OSVector() { 
		this(10); 
	}

	/**
	 * DO NOT USE!  Called by the internal ODI persistence mechanism.
	 */
	public OSVector(ClassInfo c)
	{
	}

	/**
	 * Constructor for subclasses; leaves the vector uninitialized.
	 */
	protected OSVector(char allowClone) { }

	/**
	 *
	 * Return the ElementEntry index to the point in the vector structure
	 * represented by elementIndex.
	 */
	final int GetElementEntryIndex(int elementIndex)
	{
		// The element position splits into a bucket number and a slot within it. With bucket size
		// 32, element 70 lies in bucket 2.
		return elementIndex / entryTableSize;
	}

	/**
	 *
	 * Return the index into the data Array indexed by 
	 * GetElementEntryIndex(elementIndex)
	 * 
	 */
	final int GetElementDataIndex(int elementIndex)
	{
		// Continuing the example, element 70 lies at slot 70 % 32 = 6.
		return elementIndex % entryTableSize;
	}
															
	/**
	 *
	 * Fetch the entry table, the ElementEntry at the given entry index
	 * and its data array.  Return the bucket for the specified entry index
	 */
	private Object[] fetchTableAndBucket(int entryIndex)
	{
		// Only a vector with a persistent reference goes through ObjectStore. The table, the entry
		// and its data array are each faulted in before they are dereferenced.
		if(ref != null) {
			ObjectStore.fetch(elementEntryData);
			ObjectStore.fetch(elementEntryData[entryIndex]);

			// Fault in the data Object array
			ObjectStore.fetch(elementEntryData[entryIndex].elementData);
		}

		return elementEntryData[entryIndex].elementData;
	}

	/**
	 *
	 * Fetch the ElementEntry at the given entry index and its data array.
	 * The entry table must already be fetched.
	 */
	private Object[] fetchBucket(int entryIndex)
	{
		if(ref != null) {
			ObjectStore.fetch(elementEntryData[entryIndex]);
			ObjectStore.fetch(elementEntryData[entryIndex].elementData);
		}
		return elementEntryData[entryIndex].elementData;
	}

	/**
	 *
	 * Fetch the bucket for the given entry index and mark its data
	 * array as dirty.
	 */
	private Object[] dirtyBucket(int entryIndex)
	{
		// Only the bucket's data array is marked dirty. The entry table and the OSVectorEntry are
		// not.
		Object f[]  = fetchTableAndBucket(entryIndex);

		if(ref != null) {
			// Dirty the data Object array entry
			ObjectStore.dirty(f);
		}
		return f;
	}

	/**
	 * Destroys this vector and all its constituents.
	 */
	public synchronized void destroy() {
		ObjectStore.destroy(this);
	}

	/**
	 * Called before this object is destroyed.  Destroys the buckets and
	 * the entry table of this vector.
	 */
	public void preDestroyPersistent() {
		// The table is fetched before its buckets are walked, and each bucket is destroyed before
		// the table itself.
		if(ref == null) return;  // deleting a transient is a non-op
		fetch();
		if(elementEntryData == null) return;
		ObjectStore.fetch(elementEntryData);
		for(int bkt = 0; bkt < elementEntryData.length; bkt++) {
			elementEntryData[bkt].destroy();
		}
		ObjectStore.destroy(elementEntryData);
	}


	/**
	 * Adds an element to the end of the OSVector. If the vector would run
	 * out of capacity, it grows by at least its bucket increment.
	 */
	public synchronized void addElement(Object obj)
	{
		Object f[];
		int entryIndex, elementDataIndex;

		// Mark as updated any highest level objects as necessary
		dirty();

		// Lazy allocation policy only -- changes to eager after first add
		if(elementEntryData == null) { 
			// A lazy vector stores its pending bucket count negated in elementCount, so negating
			// it yields the count to allocate. allocateBuckets then resets elementCount to 0, and
			// it must run before the indices below are computed.
			allocateBuckets(-elementCount);
		} else {
			ensureCapacity(elementCount + 1);
		}
		// Calculate the indices into the element array and the
		// entry array based on the number of objects already in the array
		entryIndex = GetElementEntryIndex(elementCount);
		elementDataIndex = GetElementDataIndex(elementCount);

		// The bucket is dirtied before the write so the store records the new slot value.
		// elementCount is raised only after the write.
		f = dirtyBucket(entryIndex);
		f[elementDataIndex] = obj;

		elementCount++;
	}

	/**
	 * Returns the current capacity of this collection.
	 * <p>
	 * The capacity is the number of elements that the vector can hold before
	 * it needs to grow to build up the capacity.
	 */
	public final synchronized int capacity() {
		fetch();
		// For a lazy vector, capacity is the pending bucket count times the bucket size, e.g.
		// -(-1) * 32 = 32.
		return (elementEntryData == null ? -elementCount * entryTableSize : elementEntryData.length * entryTableSize);
	}

	/**
	 * Tests for the existence of an object in the vector.
	 *<p>
	 * @param     elem     an object.
	 * @return    <b>true</b> if elem is an element of this vector,
	 *            otherwise <b>false</b>.
	 * @see       java.util.Vector#size()
	 */
	public final boolean contains(Object elem) {
		return (indexOf(elem, 0) >= 0);
	}

	/**
	 * Copies the components of this vector into the specified array.
	 * The item at index <tt>k</tt> in this vector is copied into
	 * component <tt>k</tt> of <tt>anArray</tt>.
	 *
	 * @param   anArray   the array into which the components get copied.
	 * @see     java.util.Vector#toArray(Object[])
	 * @exception  NullPointerException  If the given array is null.
	 */
	public final synchronized void copyInto(Object anArray[])
	{
		fetch();

		// A lazy vector copies nothing and leaves anArray untouched. A null array is rejected only
		// when there are elements to copy.
		if(elementEntryData == null) {
			return;
		}
		if(anArray == null && elementCount > 0) {
			throw new NullPointerException("The anArray argument to OSVector.copyInto is null.");
		}
		Object f[];
		if(ref != null) {
			ObjectStore.fetch(elementEntryData);
		}
		ObjectStore.dirty(anArray);
		// k counts elements and i counts buckets, so the last bucket is copied only up to
		// elementCount.
		for(int i = 0, k = 0; k < elementCount; i++) {
			f = fetchBucket(i);
			for(int j = 0; j < entryTableSize && k < elementCount; j++, k++) {
				anArray[k] = f[j];
			}
		}
	}

	/**
	 * Returns the component at the specified <tt>index</tt> in the vector.
	 *
	 * @param     index     an index.
	 * @return    the component of the vector at the specified index.
	 * @see       java.util.Vector#size()
	 * @exception ArrayIndexOutOfBoundsException if vector is lazy or if 
	 *		<tt>index</tt> is out of range
	 *          (<tt>index &lt; 0 || index &gt;= size()</tt>).
	 */
	public final synchronized Object elementAt(int index)
	{
		fetch();

		if(elementEntryData == null || index >= elementCount || index < 0)
			throw new ArrayIndexOutOfBoundsException("elementAt(" +	index +	")");

		return fetchTableAndBucket(GetElementEntryIndex(index))[GetElementDataIndex(index)];
	}

	/**
	 * Returns the first component (the item at index <tt>0</tt>) of
	 * this vector.
	 *
	 * @return     the first component of this vector.
	 * @exception  NoSuchElementException  if this vector has no components.
	 * @see        java.util.Vector#size()
	 */
	public final synchronized Object firstElement()
	{
		fetch();

		// The <= 0 test also covers a lazy vector, whose count is negative.
		if(elementCount <= 0) {
			throw new NoSuchElementException();
		}

		return fetchTableAndBucket(0)[0];
	}

	/**
	 * Increases the capacity of this vector, if necessary, to ensure
	 * that it can hold at least the number of components specified by
	 * the minimum capacity argument.
	 *
	 * @param   minCapacity   the desired minimum capacity.
	 * @see     java.util.Vector#capacity()
	 */
	public final synchronized void ensureCapacity(int minCapacity) {
		if(minCapacity > capacity()) {
			dirty();
			// On a lazy vector nothing is allocated here. Only the bucket size and the negated
			// pending bucket count are recomputed for minCapacity.
			if(elementEntryData == null) {
				entryTableSize = computeEntryTableSize(minCapacity);
				elementCount = -((minCapacity - 1) / entryTableSize + 1);
				return;
			}

			// Number of buckets needed to pack minCapacity objects
			int minBucketCapacity = (minCapacity - 1) / entryTableSize + 1;

			if(ref != null) {
				ObjectStore.fetch(elementEntryData);
			}
			OSVectorEntry old[] = elementEntryData;
			// Grow by the bucket increment, or more if needed
			int newBucketCapacity = elementEntryData.length + bucketIncrement;
			if(newBucketCapacity < minBucketCapacity) {
				newBucketCapacity = minBucketCapacity;
			}
			elementEntryData = new OSVectorEntry[newBucketCapacity];
			System.arraycopy(old, 0, elementEntryData, 0, old.length);
			for(int i = old.length; i < newBucketCapacity; i++) {
				elementEntryData[i] = new OSVectorEntry(entryTableSize);
			}
			// Only the old entry table is destroyed, because its buckets are now referenced from
			// the new table.
			ObjectStore.destroy(old);
		}
	}

	/**
	 * Searches for the first occurence of the given argument, testing
	 * for equality using the <tt>equals</tt> method.
	 *
	 * @param   elem    an object.
	 * @return  the index of the first occurrence of the argument in this
	 *          vector; returns <tt>-1</tt> if the object is not found.
	 *
	 * @see     java.lang.Object#equals(java.lang.Object)
	 */
	public final int indexOf(Object elem)
	{
		return indexOf(elem, 0);
	}

	/**
	 * Searches for the first occurence of the given argument, beginning
	 * the search at <tt>index</tt>, and testing for equality using 
	 * the <tt>equals</tt> method.
	 *
	 * @param   elem    an object.
	 * @param   index   the non-negative index to start searching from.
	 * @return  the index of the first occurrence of the argument in this
	 *          vector at position <tt>index</tt> or later in the vector;
	 *          returns <tt>-1</tt> if the object is not found.
	 * @see     java.lang.Object#equals(java.lang.Object)
	 * @exception IndexOutOfBoundsException if vector is lazy and
	 *			the <tt>index</tt> argument is not 0 , or if <tt>index</tt>
	 * 			is out of range (<tt>index &lt; 0 || index &gt; size()</tt>)
	 */
	public final synchronized int indexOf(Object elem, int index)
	{
		fetch();

		if(elementEntryData == null) {
			if(index != 0) {
				throw new IndexOutOfBoundsException("indexOf(" + index + ")");
			}
			return -1;
		}

		if(index < 0 || index > elementCount) {
			throw new IndexOutOfBoundsException("indexOf(" + index + ")");
		} else if(index == elementCount) {
			return -1;
		}

		if(elem != null) {
			ObjectStore.fetch(elem);
		}
		int entryIndex = GetElementEntryIndex(index);
		int elementIndex = GetElementDataIndex(index);
		int lastEntry = GetElementEntryIndex(elementCount - 1);
		if(ref != null) {
			ObjectStore.fetch(elementEntryData);
		}
		// Only the buckets up to the one holding the last element are scanned. The first bucket
		// starts at the requested slot, and later buckets restart at slot 0.
		for(int iter = entryIndex, bucketLimit = entryTableSize; iter <= lastEntry; iter++) {
			Object f[] = fetchBucket(iter);
			if(iter == lastEntry) {
				// The last bucket is only partly used. For 70 elements with bucket size 32,
				// lastEntry is 2 and the scan stops after slot 5.
				bucketLimit = GetElementDataIndex(elementCount - 1) + 1;
			}
			for(int i = elementIndex; i < bucketLimit; i++) {
				if(f[i] != null) {
					// Stored elements are faulted in before equals compares them.
					ObjectStore.fetch(f[i]);
				}   // pull in for comparison if necessary...
				if((elem == null && f[i] == null) || (elem != null && elem.equals(f[i]))) {
					return i + iter * entryTableSize;
				}
			}
			elementIndex = 0;
		}
		return -1;
	}


	/**
	 * Returns the index of the last occurrence of the specified object in
	 * this vector.
	 *
	 * @param   elem   	the desired component.
	 * @return  the index of the last occurrence of the specified object in
	 *          this vector. If the object is not found, the method
	 *          returns <b>-1</b>.
	 *
	 * @see     java.lang.Object#equals(java.lang.Object)
	 */
	public final int lastIndexOf(Object elem)
	{
		fetch();

		// A lazy vector passes 0, because any other start index would throw in the two-argument
		// form.
		return lastIndexOf(elem, elementEntryData == null ? 0 : elementCount);
	}


	/**
	 * Searches backwards for the specified object, starting from the
	 * specified index, and returns an index to it. 
	 *
	 * @param   elem  	the desired component.
	 * @param   index   the index to start searching from.
	 * @return  the index of the last occurrence of the specified object in
	 *          this vector at position less than <b>index</b> in
	 *          the vector; 
	 *          <b>-1</b> if the object is not found.
	 * @exception IndexOutOfBoundsException if the vector is lazy and
	 *		the <b>index</b> argument is not 0, or <b>index</b>
	 *		is out of range (<tt>index &lt; 0 || index &gt; size()</tt>)
	 *
	 * @see     java.lang.Object#equals(java.lang.Object)
	 */
	public final synchronized int lastIndexOf(Object elem, int index)
	{
		fetch();

		if(elementEntryData == null) {
			if(index != 0) {
				throw new IndexOutOfBoundsException("lastIndexOf(" + index + ")");
			}
			return -1;
		}
		if(index < 0 || index > elementCount) {
			throw new IndexOutOfBoundsException("lastIndexOf(" + index + ")");
		}

		if(elem != null) {
			ObjectStore.fetch(elem);
		}
		// index is exclusive, so it is turned into the last slot to test. For index 0 it becomes
		// -1 and the loop below never runs.
		index--;
		int entryIndex = GetElementEntryIndex(index);
		int elementIndex = GetElementDataIndex(index);
		if(ref != null) {
			ObjectStore.fetch(elementEntryData);
		}
		while(index >= 0) {
			Object f[] = fetchBucket(entryIndex);
			for(int i = elementIndex; i >= 0; i--) {
				if(f[i] != null) {
					ObjectStore.fetch(f[i]);
				}   // pull in for comparison if necessary...
				if((elem == null && f[i] == null) || (elem != null && elem.equals(f[i]))) {
					return i + (entryIndex * entryTableSize);
				}
			}
			// index drops by the number of slots just scanned, and earlier buckets are then
			// scanned from their last slot down.
			index -= (elementIndex + 1);
			elementIndex = entryTableSize - 1;
			entryIndex--;
		}
		return -1;
	}

	/**
	 * Returns the last component of the vector. 
	 *
	 * @return  the last component of the vector, i.e., the component at index
	 * <tt>size() - 1</tt>.
	 * @exception  NoSuchElementException  if this vector is empty.
	 */
	public final synchronized Object lastElement()
	{
		fetch();

		if(elementEntryData == null || elementCount == 0) {
			throw new NoSuchElementException();
		}

		return fetchTableAndBucket(GetElementEntryIndex(elementCount - 1))[GetElementDataIndex(elementCount - 1)];
	}

	/**
	 * Sets the size of this vector. If the new size is greater than the 
	 * current size, new <tt>null</tt> items are added to the end of
	 * the vector. If the new size is less than the current size, all
	 * components at index <tt>newSize</tt> and greater are discarded.
	 * This method can not be used to trim the vector.
	 *
	 * @param   newSize   the new size of this vector.
	 * @see     java.util.Vector#capacity()
	 */
	public synchronized void setSize(int newSize)
	{
		dirty();

		if(elementEntryData == null) { 
			allocateBuckets(-elementCount); // Lazy allocation policy only -- changes to eager after first add
		}
		// Growing only raises capacity. The new positions read as null because removal and
		// shrinking null out every slot they vacate.
		if(newSize > elementCount) {
			ensureCapacity(newSize);
		} else {
			// Null out the discarded elements
			int entryIndex = GetElementEntryIndex(newSize);
			int elementIndex = GetElementDataIndex(newSize);
			int lastUpdateIndex = GetElementEntryIndex(elementCount - 1);
			if(ref != null) {
				ObjectStore.fetch(elementEntryData);
			}
			for(int i = entryIndex; i <= lastUpdateIndex; i++) {
				Object f[] = dirtyBucket(i);
				for(int j = elementIndex; j < entryTableSize; j++) {
					f[j] = null;
				}
				elementIndex = 0;
			}
		}
		elementCount = newSize;
	}

	/**
	 * Returns the number of components in this vector.
	 *
	 * @return  the number of components in this vector.
	 */
	public final int size()   
	{
		fetch();
		// A lazy vector reports 0 instead of its negated bucket count.
		return(elementEntryData == null ? 0 : elementCount);
	} 

	/**
	 * Tests if this vector has no components.
	 *
	 * @return  <b>true</b> if this vector has no components; <b>false</b>
	 *          otherwise.
	 */
	public final boolean isEmpty()
	{
		fetch();
		// A lazy vector holds a negative count here, so it reads as empty.
		return(elementCount <= 0);
	}

	/**
	 * Releases the buckets beyond those needed for the current size.
	 */
	public final synchronized void trimToSize()
	{
		// An empty vector still keeps one bucket, since (0 - 1) / n + 1 is 1. For 70 elements with
		// bucket size 32, three buckets are kept.
		int minBuckets = (size() - 1) / entryTableSize + 1;
		if(elementEntryData == null) {
			// A lazy vector is reset to a single pending bucket of the smallest size.
			elementCount = -1;
			entryTableSize = computeEntryTableSize(0);
			return;
		} else if(minBuckets < elementEntryData.length) {
			dirty();
			OSVectorEntry[] old = new OSVectorEntry[minBuckets];
			if(ref != null) {
				ObjectStore.fetch(elementEntryData);
			}
			System.arraycopy(elementEntryData, 0, old, 0, minBuckets);
			for(int i = minBuckets; i < elementEntryData.length; i++) {
				// The buckets beyond minBuckets are destroyed before the larger table that still
				// references them.
				elementEntryData[i].destroy();  
			}
			ObjectStore.destroy(elementEntryData);
			elementEntryData = old;
		}
	}

	/**
	 * Returns an enumeration of the components of this vector. The returned
	 * <tt>Enumeration</tt> object will generate all items in this vector.
	 * The first item generated is the item at index <tt>0</tt>, then the
	 * item at index <tt>1</tt>, and so on.
	 *
	 * @return  an enumeration of the components of this vector.
	 * @see     java.util.Enumeration
 	 */
	public final synchronized Enumeration elements()
	{
		return new OSVectorIterator(this);
	}

	/**
	 * Sets the component at the specified <tt>index</tt> of this
	 * vector to be the specified object. The previous component at that
	 * position is discarded.
	 *<p>
	 * The index must be a value greater than or equal to <tt>0</tt>
	 * and less than the current size of the vector.
	 *
	 * @param     obj     what the component is to be set to.
	 * @param     index   the specified index.
	 * @see       java.util.Vector#size()
	 * @exception IndexOutOfBoundsException if vector is lazy or if
	 *			<b>index</b> is out of range
	 *            (<tt>index &lt; 0 || index &gt;= size()</tt>).
	 */                                                                 
	public synchronized void setElementAt(Object obj, int index)
	{
		fetch();
		if(elementEntryData == null || index >= elementCount || index < 0) {
			throw new IndexOutOfBoundsException("setElementAt(" + index + ")");
		}
		if(ref != null) {
			ObjectStore.fetch(elementEntryData);
		}

		dirtyBucket(GetElementEntryIndex(index))[GetElementDataIndex(index)] = obj;
	}

	/**
	 * Deletes the component at the specified index. Each component in
	 * this vector with an index greater or equal to the specified
	 * <tt>index</tt> is shifted downward to have an index one
	 * smaller than the value it had previously.
	 *
	 * @param      index     the index of the object.
	 * @exception IndexOutOfBoundsException if vector is lazy or if
	 *			<b>index</b> is out of range
	 *            (<tt>index &lt; 0 || index &gt;= size()</tt>).
	 */
	public synchronized void removeElementAt(int index)
	{
		fetch();
		if(elementEntryData == null || index >= elementCount || index < 0) {
			throw new IndexOutOfBoundsException("removeElementAt(" + index + ")");
		}

		dirty();

		int elementIndex = GetElementDataIndex(index);
		// This is the number of buckets holding elements. For example, 70 elements with bucket
		// size 32 gives 3, and only those buckets are shifted.
		int entryBuckets = GetElementEntryIndex(elementCount - 1) + 1;
		if(ref != null) {
			ObjectStore.fetch(elementEntryData);
		}
		int iter = GetElementEntryIndex(index);
		for(int i = iter; i < entryBuckets; i++) {
			Object f[] = dirtyBucket(i);
			if(i != iter) {
				// move this bucket's first entry into the previous bucket's last slot
				elementEntryData[i - 1].elementData[entryTableSize - 1] = f[0];
			}
			int nElements = (entryTableSize - elementIndex - 1);
			if(nElements > 0) {
				System.arraycopy(f, elementIndex + 1, f, elementIndex, nElements);
			}    
			elementIndex = 0;
		}
		// clear the vacated last slot
		elementEntryData[entryBuckets - 1].elementData[entryTableSize - 1] = null;

		elementCount--;
	}

	/**
	 * Inserts the specified object as a component in this vector at the
	 * specified <tt>index</tt>. Each component in this vector with
	 * an index greater or equal to the specified <tt>index</tt> is
	 * shifted upward to have an index one greater than the value it had
	 * previously.
	 *<p>
	 * The index must be a value greater than or equal to <tt>0</tt>
	 * and less than or equal to the current size of the vector. 
	 * <p> 
	 * Allocates the buckets of a lazy vector.
	 *
	 * @param      obj     the component to insert.
	 * @param      index   where to insert the new component.
	 * @exception  IndexOutOfBoundsException  if the index was invalid.
	 * @see        java.util.Vector#size()
	 */
	public synchronized void insertElementAt(Object obj, int index)
	{
		fetch();

		// A lazy vector gets its buckets before the index check, so index 0 is valid on it.
		if(elementEntryData == null) {
			dirty();
			allocateBuckets(-elementCount);
		}

		if(index > elementCount || index < 0) {
			throw new IndexOutOfBoundsException("insertElementAt(" + index + ")");
		}

		dirty();

		int insertEntryIndex = GetElementEntryIndex(index);
		int insertElementIndex = GetElementDataIndex(index);
		// This is the number of occupied slots in the bucket that will hold the new last element.
		// It is read before ensureCapacity. When elementCount is a multiple of the bucket size it
		// is 0, and the top bucket is a freshly added empty one.
		int elementsToCopy = GetElementDataIndex(elementCount);

		ensureCapacity(elementCount + 1);
		if(ref != null) {
			ObjectStore.fetch(elementEntryData);
		}
		int copyStart = 0;
		// Buckets are shifted from the top down, so each bucket's last slot is handed on before
		// that bucket is shifted. Example with bucket size 32, 40 elements and an insert at 5:
		// bucket 1 shifts slots 0..7 up by one, bucket 0 passes slot 31 to bucket 1 slot 0, then
		// slots 5..30 move to 6..31.
		for(int i = GetElementEntryIndex(elementCount); i >= insertEntryIndex; i--) {
			Object f[] = dirtyBucket(i);
			// Every bucket below the top one loses its last slot to the shift, so that element is
			// first copied into the next bucket's slot 0.
			if(i != GetElementEntryIndex(elementCount)) {
				// move this bucket's last entry into the next bucket's first slot
				elementEntryData[i + 1].elementData[0] = f[entryTableSize - 1];
			}
			int tmpElementsToCopy = elementsToCopy;
			// In the bucket that receives the new element, only the slots from the insertion point
			// on move, and copyStart stays 0 for the others.
			if(i == insertEntryIndex) {
				tmpElementsToCopy -= insertElementIndex;
				copyStart = insertElementIndex;
			}
			if(tmpElementsToCopy > 0) {
				System.arraycopy(f, copyStart, f, (copyStart + 1), tmpElementsToCopy); 
			}
			// lower buckets shift all but their last slot
			elementsToCopy = entryTableSize - 1;
		}
		elementEntryData[insertEntryIndex].elementData[insertElementIndex] = obj;
		elementCount++;
	}

	/**
	 * Removes the first (lowest-indexed) occurrence of the argument
	 * from this vector. If the object is found in this vector, each
	 * component in the vector with an index greater or equal to the 
	 * object's index is shifted downward to have an index one smaller
	 * than the value it had previously.
	 *
	 * @param   obj   the component to be removed.
	 * @return  the <b>true</b> if the argument was a component of this
	 *          vector; <b>false</b> otherwise.
	 * @see     java.util.Vector#elementAt
	 */
	public final synchronized boolean removeElement(Object obj)
	{
		int i = indexOf(obj);
		if(i >= 0) {
			removeElementAt(i);
			return true;
		}
		return false;
	}

	/**
	 * Removes all components from this vector and sets its size to zero.
	 */
	public synchronized void removeAllElements() 
	{
		dirty();
		// A lazy vector keeps its pending bucket count.
		if(elementEntryData == null) {
			return; 
		}
		if(ref != null) {
			ObjectStore.fetch(elementEntryData);
		}
		// With no elements this still names bucket 0, since -1 / n truncates to 0. The buckets
		// themselves are kept.
		int lastEntryIndex = GetElementEntryIndex(elementCount - 1);
		for(int i = 0; i <= lastEntryIndex; i++) {
			Object f[] = dirtyBucket(i);
			for(int j = 0; j < entryTableSize; j++) {
				f[j] = null;
			}
		}
		elementCount = 0;
	}  
 
	/**
	 * Returns the hash code assigned to this vector when it was created.
	 */
	public int hashCode()
	{
		try
		{
			fetch();  // make sure our user data is loaded into the cache
		}
		catch(NoSessionException nse)
        {
			/* Outside a session the stored hash code is only returned
			 * when the com.zenvenix.debugHashCodes system property is set.
			 */
			if(!Boolean.getBoolean("com.zenvenix.debugHashCodes")) throw nse;
		}

		// This hash code is fixed at construction and saved with the object, so it stays the same
		// after the object is fetched again.
		return ODITheHashCode;
	}

	/**
	 * Compares to another object by identity.
	 */
	public boolean equals(Object o)
	{
		return super.equals(o);
	}

	public synchronized Object clone()
	{
		fetch();
		OSVector v;
		try
        {
			// The clone is given its own hash code and starts with no reference and state 0, so it
			// is a new transient vector.
			v = (OSVector)super.clone();
			// The copy gets its own hash code
			v.recomputeHashCode();
			// The clone is a new transient object
			v.ODIsetRef(null);
			v.ODIsetState((byte)0);
			if(elementEntryData == null) {  // lazy allocation policy?
				return v;
			}
			// Fault in 1 level of bucket so that we will clone it!
			if(ref != null)  { 
				ObjectStore.fetch(elementEntryData);
			}
			// Clone the elements at the next level as well
			v.elementEntryData = new OSVectorEntry[elementEntryData.length];
			for(int i = 0; i < elementEntryData.length; i++) { 
				v.elementEntryData[i] = (OSVectorEntry)elementEntryData[i].clone();
			}
		}
		catch(CloneNotSupportedException cnse) // all are clonable...
		{ throw new FatalInternalException("Attempt to clone OSVector failed"); }

		return v;
	}

	/**
	 * Returns a string representation of this vector. The string
	 * representation consists of a list of the vector's elements in
	 * index order, enclosed in square brackets
	 * (<tt>"[]"</tt>). Adjacent elements are separated by the characters
	 * <tt>", "</tt> (comma and space). <tt>null</tt> elements are shown
	 * as <tt>"(null)"</tt>.
	 *
	 * @return  a string representation of this collection.
	 */
	public final synchronized String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		fetch();
		
		buf.append("[");
		// A lazy vector has a negative count, so it prints as "[]".
		for(int i = 0; i < elementCount; i++) { 
			if(i > 0) buf.append(", ");
			
			Object o = elementAt(i);
			if(o == null)
				buf.append("(null)");
			else {
				ObjectStore.fetch(o);
				buf.append(o.toString());
			}
		}
		buf.append("]");
		
		return buf.toString();
	}                                                           

	private void recomputeHashCode()    
	{
		ODITheHashCode = super.hashCode();
	}

	public static void setLazyAllocationDefault(boolean defer)
	{
		// This only affects vectors built afterwards through the constructors without a defer
		// argument.
		lazyAllocationDefault = defer;
	}

	public static boolean getLazyAllocationDefault()
	{
		return lazyAllocationDefault;
	}

	/** 
	 * Returns true if the buckets of this vector are not allocated.
	 */
	public boolean isLazy()
	{
		return (elementEntryData == null);
	}

	/////////////////////////////////////////////////////////////////////
	// Implementation of java.util.Collection and java.util.List API's //
	/////////////////////////////////////////////////////////////////////

	/**
	 * @see java.util.Collection#iterator
	 * @see java.util.AbstractCollection#iterator
	 */
	public synchronized Iterator iterator()
	{
		return new OSVectorIterator(this);
	}

	// Query Operations
	public synchronized Object[] toArray()
	{
		Object[] array = new Object[size()];
		copyInto(array);
		return array;
	}

	public Object[] toArray(Object[] a) {
		int size = size();
		if (a.length < size)  a = (Object[])
				Array.newInstance(a.getClass().getComponentType(), size);

		Iterator it = iterator();
		for (int i=0; i<size; i++)
			a[i] = it.next();

		// As the Collection contract requires, a null is written just after the last element when
		// the array is larger than the vector.
		if (a.length > size)
			a[size] = null;

		return a;
	}

	// Modification Operations
	public boolean add(Object o)
	{
		addElement(o);
		return true;
	}

	public boolean remove(Object o)
	{
		return removeElement(o);
	}

	public synchronized boolean containsAll(Collection c)
	{
		Iterator iter = c.iterator();
		while(iter.hasNext())
		{
			if(!contains(iter.next()))
				return false;
		}
		return true;
	}

	public synchronized boolean addAll(Collection c)
	{
		if(c.isEmpty()) return false;
        
		Iterator iter = c.iterator();
		while(iter.hasNext())
		{
			add(iter.next());
		}
		return true;
	}

	public synchronized boolean removeAll(Collection c)
	{
		boolean modified = false;
		Iterator iter = c.iterator();
		while(iter.hasNext())
		{
			// removes every occurrence of each element of c
			Object o = iter.next();
			int index;
			while((index = lastIndexOf(o)) != -1) {
				modified = true;
				removeElementAt(index);
			}
		}
		return modified;
	}

	public synchronized boolean retainAll(Collection c)
	{
		boolean modified = false;
		Iterator iter = iterator();
		while(iter.hasNext())
		{
			Object o = iter.next();
			if(!c.contains(o))
			{
				modified = true;
				iter.remove();
			}
		}
		return modified;
	}

	public void clear()
	{
		removeAllElements();
	}

	/////////////////////////////////////////////////////
    // Implementation of the java.util.List interface
	//////////////////////////////////////////////////////
	public Object get(int index)
	{
		return elementAt(index);
	}

	public synchronized Object set(int index, Object element)
	{
		// elementAt checks the bounds and returns the old value before it is replaced.
		Object old = elementAt(index);
		setElementAt(element, index);
		return old;
	}

	public void add(int index, Object element)
	{
		insertElementAt(element, index);
	}
        
	public synchronized Object remove(int index)
	{
		// The removed element is read before the shift overwrites it.
		Object old = elementAt(index);
		removeElementAt(index);
		return old;
	}

	public synchronized void removeRange(int fromIndex, int toIndex)
	{ 
		if(fromIndex < 0 || fromIndex >= size() ||
		   toIndex > size() || toIndex < fromIndex)
			throw new IndexOutOfBoundsException("removeRange(" + fromIndex +
			                                    "," + toIndex + ")");

		// Each removal shifts the rest down, so fromIndex is removed toIndex - fromIndex times.
		for(int i = fromIndex; i < toIndex; i++) removeElementAt(fromIndex);
	}
	public synchronized boolean addAll(int index, Collection c)
	{
		if(index < 0 || index > size()) 
			throw new IndexOutOfBoundsException("addAll(" + index + ",...)");
		if(c.isEmpty()) return false;

		Iterator iter = c.iterator();
		while(iter.hasNext()) insertElementAt(iter.next(), index++);
		return true;
	}

	/**
	 * Returns a view of the portion of this list between <tt>fromIndex</tt>,
	 * inclusive, and <tt>toIndex</tt>, exclusive.
	 *
	 * @param fromIndex low endpoint (inclusive) of the subList.
	 * @param toIndex high endpoint (exclusive) of the subList.
	 * @return a view of the specified range within this list.
	 */
	public List subList(int fromIndex, int toIndex) { 
		return new SubList(this, fromIndex, toIndex); 
	}

	/**
	 * Returns a list iterator of the elements in this list (in proper
	 * sequence).
	 * @see java.util.AbstractList#listIterator 
	 */
	public synchronized ListIterator listIterator()
	{
		return new OSVectorIterator(this);
	}
        
	/**
	 * Returns a list iterator of the elements in this list (in proper
	 * sequence), starting at the specified position in this list.
	 * The specified index indicates the first element that would be
	 * returned by an initial call to the <tt>next</tt> method.
	 *
	 * @param index index of first element to be returned from the
	 *		list iterator (by a call to the <tt>next</tt> method).
	 * @return a list iterator of the elements in this list (in proper
	 *		sequence), starting at the specified position in this list.
	 * @throws IndexOutOfBoundsException if index is out of range 
	 *	(<tt>index &lt; 0 || index &gt; size()</tt>).
	 * @see java.util.AbstractList#listIterator(int) 
	 */
	public synchronized ListIterator listIterator(int index)
	{
		if(index >= 0 && index <= size()) return new OSVectorIterator(this, index);
		throw new IndexOutOfBoundsException("listIterator(" + index + ")");
	}
}
