package com.bradetec.lm.impl;

import com.bradetec.lm.DeadlockException;
import com.bradetec.lm.ILockManager;
import com.bradetec.lm.LockTimeoutException;
import com.bradetec.lm.LockWaitInterruptedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Arbitrates locks for requestors: every map access and mutation happens under this object's
 * monitor, while the actual wait for a grant happens outside it on the LockRequest's own monitor.
 */
public class LockManager implements ILockManager
{   	
	private static final String PARM_DEADLOCK_STRATEGY = "DEADLOCK_STRATEGY";
	private static final String STR_DEADLOCK_STRATEGY_PERIODIC = "PERIODIC";
	private static final String STR_DEADLOCK_STRATEGY_CONTINUOUS = "CONTINUOUS";
	private static final String STR_DEADLOCK_STRATEGY_TIMEOUT = "TIMEOUT";
	private static final String PARM_DEADLOCK_WAIT = "DEADLOCK_WAIT";
	
	private static final String PARM_DEBUG_LOCKS = "DEBUG_LOCKS";
      
    // Locking rules currently in effect in this LockManager
    private ILockingRules m_lockingRules;
      
 
	// Deadlock strategies             
	private static final int DEADLOCK_STRATEGY_CONTINUOUS = 0x01;
	private static final int DEADLOCK_STRATEGY_PERIODIC =   0x02;
	private static final int DEADLOCK_STRATEGY_TIMEOUT =   0x03;
	private static final int DEADLOCK_STRATEGY_DEFAULT = DEADLOCK_STRATEGY_CONTINUOUS;
	// External deadlock strategy setting (from db params)         
	private int m_deadlockStrategy;
    
    // While using DEADLOCK_STRATEGY_PERIODIC, do not scan for a deadlock till this amount of time.  
    private static final long DEADLOCK_WAIT_DEFAULT = 10000;	// 10 seconds
	private long m_deadlockWait;
      
    // After performing an initial time wait of m_deadlockWait, wait an additional time of m_deadlockDelay before
    // timing out the caller.  This delay prevents two concurrent waiting locks in a potential deadlock situation
    // from each performing deadlock detection logic simultaneously and determining that a deadlock exists
    // and that the other thread should be rolled back.
    private long m_deadlockDelay = 3000;	// 3 seconds  
      
	
	private String m_name;
      
	// Hash table containing all Locks currently in existence
	// The HashMap is keyed by the lock id of the resource being arbitrated
	// for, and the object is a Lock representing resources currently locked
    private java.util.HashMap m_locks = new java.util.HashMap();
	
	// Hash table containing all Clients currently in existence
	// The HashMap is keyed by the client (requestor), and the object is the
	// RequestorLocks holding the lock requests of this requestor
    private java.util.HashMap m_clients = new java.util.HashMap();

	private DeadlockDetection m_deadlockDetection;
	
	private boolean DEBUG = false;
   
   	/**
   	* Constructor
    */
	public LockManager(String name)
   	{
   		this(name, null);
   	}
    
   	/**
   	* Constructor
    */
	public LockManager(String name, java.util.HashMap parms)
   	{
   		m_name = name;
   		  
		// A null parameter map behaves like an empty one, so every setting takes its default.
		if(parms == null)
			parms = new java.util.HashMap();
			  
		// Process database parameters
		// Get the deadlock strategy
		String deadlockStrategy = (String)parms.get(PARM_DEADLOCK_STRATEGY);
		if(deadlockStrategy != null)
		{
			if(deadlockStrategy.equals(STR_DEADLOCK_STRATEGY_PERIODIC))
				m_deadlockStrategy = DEADLOCK_STRATEGY_PERIODIC;
			else if(deadlockStrategy.equals(STR_DEADLOCK_STRATEGY_CONTINUOUS))
				m_deadlockStrategy = DEADLOCK_STRATEGY_CONTINUOUS;
			else if(deadlockStrategy.equals(STR_DEADLOCK_STRATEGY_TIMEOUT))
				m_deadlockStrategy = DEADLOCK_STRATEGY_TIMEOUT;
			else
				throw new Error("Unrecognized deadlock strategy "+deadlockStrategy);
		}
		else
			m_deadlockStrategy = DEADLOCK_STRATEGY_DEFAULT;
			
		// The value must be a Long; any other type stored under this key makes the cast throw
		// ClassCastException.
		Long deadlockWait = (Long)parms.get(PARM_DEADLOCK_WAIT);
		if(deadlockWait != null)
			m_deadlockWait = deadlockWait.longValue();
		else
			m_deadlockWait = DEADLOCK_WAIT_DEFAULT;

		Boolean debugLock = (Boolean)parms.get(PARM_DEBUG_LOCKS);
		if(debugLock != null)
		{
			DEBUG = debugLock.booleanValue();
			if(DEBUG)
				debug("Constructor; DEBUG_LOCKS set in db parameters; DEBUG= "+DEBUG);
		}
    	// The system property is consulted only when the parameters did not already turn debugging
    	// on, so it can enable debugging but never disable it.
    	if(!DEBUG)
    	{
    		DEBUG = Boolean.getBoolean(PARM_DEBUG_LOCKS);	// true only if the system property is "true"
    		if(DEBUG)
    			debug("Constructor; PARM_DEBUG_LOCKS property set; DEBUG= "+DEBUG);
    	}

		if(DEBUG)
		{
			String deadlockStrategyStr = null;
			if(m_deadlockStrategy == DEADLOCK_STRATEGY_CONTINUOUS)
				deadlockStrategyStr = "DEADLOCK_STRATEGY_CONTINUOUS";
			else if(m_deadlockStrategy == DEADLOCK_STRATEGY_PERIODIC)
				deadlockStrategyStr = "DEADLOCK_STRATEGY_PERIODIC";
			else if(m_deadlockStrategy == DEADLOCK_STRATEGY_TIMEOUT)
				deadlockStrategyStr = "DEADLOCK_STRATEGY_TIMEOUT";

			debug("Constructor; m_deadlockStrategy= "+deadlockStrategyStr+" m_deadlockWait= "+m_deadlockWait+" Db= "+name);
			debug("Constructor; DEBUG= "+DEBUG);
		}
  
		// Initialize Deadlock Detection object
        m_deadlockDetection = new DeadlockDetection(this);
        
        
        // Setup Locking Rules
        m_lockingRules = new CRWLockingRules();
   	}

    /* (non-Javadoc)
	 * @see com.bradetec.lm.ILockManager#validateAndLock(java.lang.Object, int, java.lang.Object)
	 */
	public boolean validateAndLock(Object lockId, int lockmode, Object requestor)
	{   		
		// Verify that lock to validate is a Read lock (ie. Shared lock)
		if (lockmode != 1) {
			// Only public mode 1 is accepted here; any other mode is rejected before the rules
			// mapping is consulted.
			throw new Error("validateAndLock: lock mode must be read");
		}
		
		// Get the corresponding internal lock mode
		int mode = m_lockingRules.getInternalLockMode(lockmode);
		
        // Now get exclusive access to the database hashtables and lists
        synchronized(this)
        {
			if(DEBUG)
				debug("validateAndLock: trying lockId= "+lockId+" requestor= "+requestor);

			// Validation never creates anything: an unknown lock or requestor yields false and
			// leaves both maps untouched.
			Lock lock = getLock(lockId);
			if (lock == null) {
				return false;
			}

			RequestorLocks rLocks = getRequestorLocks(requestor);
			if (rLocks == null) {
				return false;
			}

			// assert: At this point the Lock and RequestorLocks objects should not be null
			return lock.validateAndAcquireLock(mode, rLocks);			
		}
	}
   
	/* (non-Javadoc)
	 * @see com.bradetec.lm.ILockManager#lock(java.lang.Object, int, long, java.lang.Object, int, java.lang.String)
	 */
	public void lock(Object lockId, int lockmode, long timeoutMillis, Object requestor, int objectType, String className) throws LockTimeoutException, LockWaitInterruptedException, DeadlockException
	{   
		// Mode mapping runs before the monitor is taken, so an invalid mode throws without
		// touching any state.
		int mode = m_lockingRules.getInternalLockMode(lockmode);		
		// -1 means wait indefinitely, 0 means do not wait, and any other negative value is
		// rejected.
		if(timeoutMillis < 0 && timeoutMillis != -1)
			throw new IllegalArgumentException("LockManager.Lock: incorrect timeout: "+timeoutMillis);

		// waitReq keeps track of the request if the requestor must wait for the Lock.
		LockRequest waitReq = null;

		// Now get exclusive access to the database hashtables and lists
		synchronized(this)
		{
			if(DEBUG)
				debug("lock: trying to acquire lockId= "+lockId+" requestor= "+requestor + " " + Thread.currentThread().getName());

			// Lookup and creation happen in one synchronized step, so two requestors for a new
			// lockId share one Lock.
			Lock lock = getLock(lockId, true, objectType, className);
			
			// If a concurrent lock related request by a different thread in the same session
			// has been detected, we throw an exception
			// since we cannot safely guarantee lock integrity with such concurrent access.
			validateNoConcurrentLockRequests(lock, requestor);
			
			RequestorLocks rLocks = getRequestorLocks(requestor, true);
	   
			// Attempt to acquire lock
			waitReq = lock.acquire(mode, rLocks);
	   
			if(waitReq != null)
			{
				// Lock not granted immediately and caller does not want to wait
				if(timeoutMillis == 0)
				{
					// The request must be withdrawn before throwing; otherwise it would remain
					// queued on the Lock and could be granted to a caller that already gave up.
					cancelWaitingReq(waitReq, LockRequest.REQ_STATUS_DENIED_TIMEOUT);
					throw new LockTimeoutException();
				}
		   
				if(DEBUG)
					lock.printAllLockInfo();
		   
				// With the continuous strategy the cycle search runs while still holding the
				// monitor, so the wait graph cannot change during the search.
				if(m_deadlockStrategy == DEADLOCK_STRATEGY_CONTINUOUS)
				{
					// constantly check for deadlocks
					ArrayList cycles = m_deadlockDetection.findCycles(rLocks, false);
				   
					if(!cycles.isEmpty())
					{
						if(DEBUG)
						{
							debug("lock: DEADLOCK_STRATEGY_CONTINUOUS  found a deadlock");
							m_deadlockDetection.printCycle((ArrayList)cycles.get(0));
						}
				   
						// Detected a deadlock, clean up
						cancelWaitingReq(waitReq, LockRequest.REQ_STATUS_DENIED_DEADLOCK);
						throw new DeadlockException();
					}
				}
		   
				// Lock not granted, must wait
		   
				// Prepare for waiting
				waitReq.setWaiter(Thread.currentThread());
			}
		}
		// Exit Synchronized block
   
		// If waiting for lock grant
		if(waitReq != null)
		{
			try
			{
				// Periodic detection is used only when the wait could outlast m_deadlockWait;
				// shorter waits simply time out. Example: with a 10000 ms deadlock wait, a 5000 ms
				// timeout waits plainly.
				if(m_deadlockStrategy == DEADLOCK_STRATEGY_PERIODIC && (timeoutMillis == -1 || timeoutMillis > m_deadlockWait))
					performLockWaitWithDeadlockDetection(waitReq, timeoutMillis);
				else
					performLockWait(waitReq, timeoutMillis, true);
			}
			finally
			{
				// Cleared in finally so a later call from another thread is not mistaken for a
				// concurrent request after this one ends.
				waitReq.setWaiter(null);
			}
		}

		if(DEBUG)
		{
			debug("lock: Locked lockId= "+lockId+" requestor= "+requestor + " mode= " + Lock.getStringMode(mode) +" numRequestors= "+getNumRequestors()+" numLocks= "+getNumLocks());
		}
	}

	/**
	 * @param waitReq
	 * @throws LockTimeoutException
	 * @throws LockWaitInterruptedException
	 * @throws DeadlockException
	 */
	private boolean performLockWait(LockRequest waitReq, long timeoutMillis, boolean excOnTimeout) throws LockTimeoutException, LockWaitInterruptedException, DeadlockException
	{
		// Waits without holding the LockManager monitor. On a timeout with excOnTimeout false, it
		// returns false and leaves the request queued for the caller to continue waiting.
		boolean granted = false;
		boolean completed = false;
		try
		{
			if(DEBUG)
				debug("performLockWait: Waiting for Lock: lockId= "+waitReq.getLock().getLockId()+" requestor= "+waitReq.getOwner() + " mode= " + Lock.getStringMode(waitReq.getRequestedMode()));
	   
			// Wait for resource to be free or time out
			granted = waitReq.waitForLock(timeoutMillis);

			if (!granted && excOnTimeout)
				throw new LockTimeoutException();

			completed = true;
		}
		finally
		{
			// Any exit by exception, whether timeout, interrupt or deadlock, withdraws the request
			// so it is never granted to a thread that is no longer waiting.
			if (!completed)
			{
				cancelWaitingReq(waitReq, LockRequest.REQ_STATUS_CANCELLED);
			}
		}
		return granted;
	}

	/**
	 * @param waitReq
	 * @throws LockTimeoutException
	 * @throws LockWaitInterruptedException
	 * @throws DeadlockException
	 */
	private void performLockWaitWithDeadlockDetection(LockRequest waitReq, long timeoutMillis) throws LockTimeoutException, LockWaitInterruptedException, DeadlockException
	{
		if(DEBUG)
			debug("performLockWaitWithDeadlockDetection: Waiting for Lock: lockId= "+waitReq.getLock().getLockId()+" requestor= "+waitReq.getOwner() + " mode= " + Lock.getStringMode(waitReq.getRequestedMode()));
   
	   
		// Determine how much actual elapsed time the caller wants to allow for this wait.  Will be -1 if caller is willing to wait indefinitely
		long callerTimeToWait = timeoutMillis;
		// Example: timeout 5000 with the defaults of 10000 ms wait and 3000 ms delay raises the
		// total to 13000, leaving 3000 for the second wait after the first 10000.
		if(callerTimeToWait != -1)
		{
			// caller asked for a limited wait.  The wait is never shorter than m_deadlockWait + m_deadlockDelay,
			//  so that deadlock detection gets a chance to run before the caller is timed out.
			if(callerTimeToWait < m_deadlockWait + m_deadlockDelay)
				callerTimeToWait = m_deadlockWait + m_deadlockDelay;	// we still must wait at least m_deadlockWait + m_deadlockDelay milliseconds before considering timing out the caller
		}

		// The first wait returns false instead of throwing, so deadlock detection can still run
		// before any timeout is reported.
		boolean granted = performLockWait(waitReq, m_deadlockWait, false);

		if(granted)
			return; 
				   
		// If we made it here, we are committed to performing a deadlock detection before waiting again.
		
		// We never wait less than a total of m_deadlockWait+m_deadlockDelay milliseconds before throwing LockTimeoutException to the caller.
		// We will actually consider timing out the caller only after the next wait period completes.  So we adjust the actual timeout to
		//  observe the original caller-requested time frame.
		if(callerTimeToWait != -1)
			callerTimeToWait -= m_deadlockWait;	// convert from elapsed time to time that we'll actually wait		

		// Start deadlock detection
		m_deadlockDetection.startDeadLockSearch();
   
		// (deadlock could have been broken by some other thread in the time it took for startDeadLockSearch to
		// return.  No problem.)

		// Wait on the original lock request for the caller-specified time, as modified above

		performLockWait(waitReq, callerTimeToWait, true);
		
	}
   
	/**
	 * Unlocking an unknown lockId or requestor is a no-op.
	 */
	public synchronized void unlock(Object lockId, Object requestor)
	{
		Lock lock;
   
		lock = getLock(lockId);
		
		// If a concurrent lock related request by a different thread in the same session
		// has been detected, we throw an exception
		// since we cannot safely guarantee lock integrity with such concurrent access.
		validateNoConcurrentLockRequests(lock, requestor);

		if(DEBUG)
			debug("Unlock:  starting; requestor= "+requestor+" lockId= "+lockId + " " + Thread.currentThread().getName());
   
		// The concurrency check runs before this null test, but validateNoConcurrentLockRequests
		// itself treats a null lock as nothing to check.
		if(lock == null)
		{
			return;
		}
   
		RequestorLocks rlocks = getRequestorLocks(requestor);

		if(rlocks != null)
		{
			lock.release(rlocks);
			// Free Locks and empty requestors are dropped so neither map keeps entries that hold
			// no requests.
			if(lock.isFree())
				m_locks.remove(lockId);
			
			if(rlocks.getCount() == 0)
			{
				m_clients.remove(requestor);
			}
		}
   	}

    /* (non-Javadoc)
	 * @see com.bradetec.lm.ILockManager#markForRelease(java.lang.Object, java.lang.Object)
	 */
	public synchronized void markForRelease(Object lockId, Object requestor)
	{
		Lock lock;
		
		lock = getLock(lockId);
		
		// If a concurrent lock related request by a different thread in the same session
		// has been detected, we throw an exception
		// since we cannot safely guarantee lock integrity with such concurrent access.
		validateNoConcurrentLockRequests(lock, requestor);

		if(DEBUG)
			debug("markForRelease:  starting; requestor= "+requestor+" lockId= "+lockId + " " + Thread.currentThread().getName());
   
		if(lock == null)
		{
			return;
		}
   
		RequestorLocks rlocks = getRequestorLocks(requestor);

		if(rlocks != null)
		{
			lock.markForRelease(rlocks);
			if(lock.isFree())
				m_locks.remove(lockId);
			
			if(rlocks.getCount() == 0)
			{
				m_clients.remove(requestor);
			}
		}
		
	}
   
	private synchronized void cancelWaitingReq(LockRequest req, int reason)
   	{   
      	Lock lock = req.getLock();
      	Object lockId = lock.getLockId();
   
   		// Looked up again by id because the Lock may already have been removed from the map after
   		// being freed; in that case there is nothing left to cancel.
   		lock = getLock(lockId);
   		if(lock == null)
      	{
      		return;
      	}
   
   		Object requestor = req.getOwner();
   
     	if(DEBUG)
        	debug("cancelWaitingReq:  starting; requestor= "+requestor+" lockId= "+lockId);
      
      	RequestorLocks rlocks = getRequestorLocks(requestor);
      	if(rlocks != null)
      	{	  
			lock.cancelWaitingReq(req, rlocks, reason);
			if(lock.isFree())
				m_locks.remove(lockId);
			
			if(rlocks.getCount() == 0)
			{
				m_clients.remove(requestor);
			}
      	}
	}

	public void unlockAll(Object requestor)
	{
		unlockAll(requestor, false);
	}
	
	public synchronized void unlockAll(Object requestor, boolean downgrade)
	{
		RequestorLocks rLocks = getRequestorLocks(requestor);
		if(rLocks == null)
			return;
		
		// The requestor's list shrinks as each lock is released, so iterating the live list would
		// fail; the clone is iterated instead.
		LinkedList list = (LinkedList)rLocks.getLocks().clone();	// need to clone so we can remove from it later
		int lockct = list.size();
   
		if(DEBUG)
			debug("UnlockAll:  starting; requestor= "+requestor+" downgrade= "+downgrade+" countLocks= " + lockct + " " + Thread.currentThread().getName()+" numRequestors= "+getNumRequestors()+" numLocks= "+getNumLocks());

		Iterator it = list.iterator();
		while(it.hasNext())
		{
			LockRequest req = (LockRequest)it.next();
			Lock lock = req.getLock();

			boolean dodowngrade = downgrade;
			// A request marked for release is always fully released, even when a downgrade was
			// asked for.
			if(req.getMarkedForRelease() == true)
				dodowngrade = false;
			
			lock.release(rLocks, dodowngrade);
   
			if(DEBUG)
				debug("UnlockAll: requestor= "+requestor+" released "+lock.toString());
			if(lock.isFree())
				m_locks.remove(lock.getLockId());
		}

		if(rLocks.getCount() == 0)
		{
			m_clients.remove(requestor);
		}
   
		if(DEBUG)
			debug("UnlockAll completed for requestor= "+requestor+"; numRequestors= "+getNumRequestors()+" numLocks= "+getNumLocks());
	}

    synchronized void cancelAllWaitingReq(Object requestor)
    {
    	if(DEBUG)
    		debug("cancelAllWaitingReq; requestor= "+requestor);
   
    	RequestorLocks rLocks =  getRequestorLocks(requestor);

    	if(rLocks == null)
    		return;
		
		// Each cancelWaitingReq below may change the requestor's waiting list.
		ArrayList list = rLocks.getWaitingRequests();
		int waitingReq = list.size();
   
    	if(DEBUG)
    		debug("cancelAllWaitingReq; requestor= "+requestor+" waitingReqCt= "+waitingReq+" numRequestors= "+getNumRequestors()+" numLocks= "+getNumLocks());
  
    	Iterator it = list.iterator();
    	while(it.hasNext())
    	{
            LockRequest req = (LockRequest)it.next();
            Lock lock = req.getLock();
   
            cancelWaitingReq(req, LockRequest.REQ_STATUS_DENIED_DEADLOCK);
   
	     	if(DEBUG)
	        	debug("cancelAllWaitingReq requestor= "+requestor+" releasedReqFor "+lock.toString());
    	}
    }

	/**
	 * Called without taking this monitor; it runs only inside paths that already hold it.
	 */
	void waitingRequestGranted(LockRequest req)
	{
		RequestorLocks rLocks = getRequestorLocks(req.getOwner());
		if(rLocks != null)
			rLocks.endWaitRequest(req);
	}

	void grantedRequestReleased(LockRequest req)
	{
		RequestorLocks rLocks = getRequestorLocks(req.getOwner());
		if(rLocks != null)
			rLocks.removeRequest(req);

		// If we removed the last lock from a requestor, we have to remove the requestor
		// since it is created by getRequestorLocks implicitly when locks are acquired.
		if(rLocks != null && rLocks.getCount() == 0)
		{
			m_clients.remove(req.getOwner());
		}
	}

	
	public synchronized int getNumLocks()
	{
		return m_locks.size();
	}
	
	public synchronized int getNumRequestors()
	{
		return m_clients.size();
	}

	public synchronized int getNumLocksForRequestor(Object requestor)
	{
		RequestorLocks rlocks = getRequestorLocks(requestor);
		
		if(rlocks == null)
			return 0;
		else
			return rlocks.getCount();
	}
	
	public synchronized int getNumWaiters(Object lockId)
	{
		Lock lock = getLock(lockId);
		if(lock == null)
			return 0;

		return lock.getCountWaiters();
	}

	public synchronized int getNumGranted(Object lockId)
	{
		Lock lock = getLock(lockId);
		if(lock == null)
			return 0;

		return lock.getCountGranted();
	}

	public synchronized int getLockMode(Object lockId, Object requestor)
	{
		Lock lock = getLock(lockId);
		if(lock == null)
			return 0;
		
		return m_lockingRules.getPublicLockMode(lock.getLockMode(requestor));
	}

	public synchronized boolean hasLock(Object lockId, Object requestor, int lockmode)
	{
		Lock lock = getLock(lockId);
		if(lock == null)
			return false;
		
		return lock.hasLock(m_lockingRules.getInternalLockMode(lockmode), requestor);
	}

 	private Lock getLock(Object lockId)
   	{
   		return getLock(lockId, false);
   	}
	   		
 	private synchronized Lock getLock(Object lockId, boolean create)
   	{
   		return getLock(lockId, create, 0, null);
   	}
 
 	private synchronized Lock getLock(Object lockId, boolean create, int objectType, String className)
   	{
   		Lock lock = (Lock)m_locks.get(lockId);      
	   	if ((lock == null) && (create==true))
		{
	        lock = new Lock(lockId, this, objectType, className);
			m_locks.put(lockId, lock);
		}
		return lock;
   	}
 
    /**
     * Returns a snapshot array, so the caller can iterate it while the map changes.
     */
    synchronized Object[] getLockRequestors()
    {
    	return m_clients.keySet().toArray();
    }
    
	private synchronized RequestorLocks getRequestorLocks(Object requestor, boolean create)
	{
    	RequestorLocks rlocks = (RequestorLocks)m_clients.get(requestor);
      
    	if ((rlocks == null) && create)
	    {
        	rlocks = new RequestorLocks(requestor);
        	m_clients.put(requestor, rlocks);
    	}
    	return rlocks;
    }

   	RequestorLocks getRequestorLocks(Object requestor)
   	{
   		return getRequestorLocks(requestor, false);
   	}


    public synchronized void printLocks()
    {
    	debug("Printing all Locks: Number of Locks= "+m_locks.size());
    	
    	Iterator it = m_locks.keySet().iterator();
    	while(it.hasNext())
    	{
    		Object obj = it.next();
    		Lock lock = (Lock)m_locks.get(obj);
    		lock.printAllLockInfo();
    	}
    }
    
    public synchronized void printRequestors()
    {
    	debug("Printing all Clients: Number of clients= "+m_clients.size());

    	Iterator it = m_clients.keySet().iterator();
    	while(it.hasNext())
    	{
    		Object obj = it.next();
    		RequestorLocks rlocks = (RequestorLocks)m_clients.get(obj);
    		rlocks.printAllLocks();
    	}
	}

    private void debug(String s)
    {
    	System.out.println("LockManager: "+s);
    }
    
    private void validateNoConcurrentLockRequests(Lock lock, Object requestor)
    {
		// If a concurrent lock related request by a different thread in the same session
		// has been detected, we throw an exception
		// since we cannot safely guarantee lock integrity with such concurrent access.
		
		// Nothing to validate if a Lock object does not exist yet
		if (lock == null)
		{
			// nothing to do
		}
		else
		{
			LockRequest req = lock.findRequestFromRequestor(requestor);
			// Throws only when another thread is currently waiting on this requestor's request for
			// the same lock; the same thread re-entering is allowed.
			if ((req != null) && (req.getWaiter() != null) && (req.getWaiter() != Thread.currentThread()))
			{
				throw new Error("Concurrent requests for the same Lock by threads in the same session are not supported");
			}			
		}
    }

    ILockingRules getLockingRules()
    {
    	return m_lockingRules;
    }
}
