/*
 * Keeps reusable PoolElement objects in free lists grouped by power-of-two size, and creates new
 * ones through the factory only when the matching list is empty. get takes an element from the
 * list at roundUpLogSize(size). ret pushes an element back onto the list at roundDownLogSize of
 * its current size. Both update the in-use object and byte counters that soft requests are checked
 * against. Every method that changes state synchronizes on the pool, so resize can call get and
 * ret while already holding the lock.
 */
package com.zenvenix.imp;

/**
 *  An object to control objectd allocations.
 *  The pool attempts to limit the amount of allocated
 *  objects to an arbitrary limit so that performance
 *  decreases do to memory usage are avoided.
 *  If possible then we will try to reuse (not GC) old
 *  objects so that they can remain in the cache.
 */
public class Pool
{
    private static final int      defaultPoolSizeLimit    = 4096;
    private static final int      defaultPoolObjectsLimit = 1024;
    private              PoolElement[] table                 = new PoolElement[31];
    private              int      allocObjects = 0;
    private              int      inuseObjects = 0;
           int      inuseBytes = 0;

    static int limit          = Integer.getInteger("com.zenvenix.Pool.limit",
    						       defaultPoolSizeLimit).intValue();
    static int objectsLimit   = Integer.getInteger("com.zenvenix.Pool.objectsLimit",
    	    					       defaultPoolObjectsLimit).intValue();
    static boolean disableSoftAllocation = Boolean.getBoolean("com.zenvenix.Pool.disableSoftAllocation");

    private int poolLimit = limit;
    private boolean poolDisableSoftAllocation = disableSoftAllocation;

    private int objects = 0;
    private int resize  = 0;

    private PoolElementFactory peFactory = null;

    /**
     * Counts right shifts to get the floor of the base-2 logarithm, so 100 gives 6. Both 0 and 1
     * give 0, and a negative argument gives 31 because the shift is unsigned.
     */
    private static int log2(int i)
    {
	int l;
	for (l = 0 ; (i >>>= 1) != 0; l++)
	{}
	return l;
    }

    private static int roundUpLogSize(int size)
    {
	int l = log2(size);
	return ((1 << l) == size) ? l : l + 1;
    }

    private static int roundDownLogSize(int size)
    {
	int l = log2(size);
	return ((1 << l) == size) ? l : l-1;
    }

    public Pool(PoolElementFactory peFactory)
    {
	this.peFactory = peFactory;
    }

    public Pool(PoolElementFactory peFactory, int limit, boolean disable)
    {
	this.peFactory = peFactory;
	this.poolLimit = limit;
	this.poolDisableSoftAllocation = disable;
    }

    public synchronized PoolElement get(Object data, int size, boolean soft)
    {
	if(soft && poolDisableSoftAllocation)
		return null;

	// Size 100 has log2 6 and is not a power of two, so it uses list 7, and a new element is
	// initialized with 128. Size 64 uses list 6.
	int index = roundUpLogSize(size);
	PoolElement pelt = table[index];

	if(soft && inuseObjects >= objectsLimit)
		return null;

	if (pelt == null)
	{
	    if (soft && inuseBytes + size > poolLimit)
		return null;
	    
	    pelt = peFactory.createObject(data);

	    objects++;
	    pelt.initialize(1 << index);
	}
	else
	{
	    table[index] = pelt.getNext();
	    pelt.setAuxData(data);
	}

	pelt.setNext(null);
	pelt.setSize(size);

	inuseBytes += pelt.getSize();
	inuseObjects++;
	allocObjects++;
 	
	return pelt;
    }

    public synchronized void ret(PoolElement pelt)
    {
	inuseObjects--;
	inuseBytes -= pelt.getSize();
	int i = roundDownLogSize(pelt.getSize());
	pelt.setNext(table[i]);
	table[i] = pelt;
    }

    /**
     * Swaps backing arrays so pelt keeps its identity. The new element's array moves to pelt, and
     * pelt's old array and size go back to the pool inside npelt. In-use bytes therefore change by
     * the new size minus the old size.
     */
    synchronized void resize(PoolElement pelt, int size)
    {
	resize++;
	PoolElement npelt = get(pelt.getAuxData(), size, false);

	byte[] nrep = npelt.getData();
	npelt.setData(pelt.getData());
	npelt.setSize(pelt.getSize());
	pelt.setSize(size);
	ret(npelt);

	pelt.setData(nrep);
    }

    public synchronized void clear()
    {
	inuseObjects = 0;
	inuseBytes = 0;

	for (int i = 0; i < table.length; i++)
	    table[i] = null;
    }
}
