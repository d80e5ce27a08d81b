package com.bradetec.lm.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/*
    This file contains the entire implementation of the class Lock
    This class is used by Lock Manager to create a "Lock" object
    on any object passed to it. Each Lock can potentially have a
    queue of waiting requests
	
	Request status values used here: 0 = waiting, 1 = granted,
	2 = waiting for conversion, 3 = cancelled
*/

public class Lock
{
	// The possible lock modes give out by this lock manager
	static final int LOCK_MODE_NONE   	= 0x00; // no locks
	static final int LOCK_MODE_S    	= 0x01; // 0x01 = shared lock
	static final int LOCK_MODE_X    	= 0x02; // 0x02 = exclusive lock
	static final int LOCK_MODE_PERMIT  	= 0x03; // 0x03 = permit lock mode
	
	private Object    				m_lockId;  		// Object to which a lock is attached
	private int       				m_grantedMode;   	// Granted mode of this lock
	private LockManager				m_lm;				// LockManager that handls this lock
	/**
	 * Compared against -1 and 0 in toString(): -1 prints m_className as an index path, 0 adds no
	 * type suffix, any other value prints the class type number.
	 */
	private int						m_objectType;		// objectType of this lock
	private String					m_className;		// class name for this lock (for dynamic typing)
	
	// LinkedList to hold the requests currently held on this lock
	private LinkedList m_lockReq = new LinkedList(); 
		
	// Vector to hold the wait objects for the waiting requests
	private Vector m_waitingReq = new Vector();
	
	// this is the unique LockId related to this object
	Lock(Object lockid, LockManager lm, int objectType, String className)
	{
		m_lockId = lockid;
		m_grantedMode = LOCK_MODE_NONE;
		m_lm = lm;
		m_objectType = objectType;
		m_className = className;
	}

	Object getLockId()
	{
		return m_lockId;
	}
	

		
	
	/**
	 * This is one of the most important method. It is in charge of
	 * granting or not a lock to the caller. The caller may be put
	 * into a wait condition in this method if the lock cannot be given back at
	 * this time. In that case the returned LockRequest it not null and it is
	 * needed to return it to the caller in order to block it.
	 * */
	LockRequest acquire(int lockMode, RequestorLocks requestorLocks) 
	{
        // Stays null when the request is granted at once. A non-null value makes the caller block
        // on it, so it must be set only on the waiting paths.
        LockRequest waitReq = null;
        Object requestor = requestorLocks.getRequestor();
        synchronized (this)
        {
		/*
		 * PHASE 1:
		 *  The lock is not used by anyone
		 *     -> give the lock to the first request
		 * */
		if (isFree())   // free
		{
			LockRequest req = new LockRequest(this, lockMode, requestor);
			req.setStatus(LockRequest.REQ_STATUS_GRANTED); // granted
			m_lockReq.add(req);
			// A free lock takes the requested mode directly. No compatibility check is needed
			// because m_grantedMode is LOCK_MODE_NONE.
			m_grantedMode = lockMode;
			requestorLocks.addRequest(req); 
			return null;
		}
		else // the lock is in use
		{
			// If the same requestor already owns the lock, try a conversion;
			// otherwise a new request is added to the queue (waiting or granted)
			LockRequest req = findRequestFromRequestor(requestor);
			if (req != null)
			{
				// synchronize all the phase of this operation
				// to make it atomic
				synchronized (req)
				{
	                // The locking rules combine the new request with the mode already held, so a
	                // requestor never holds two requests on the same lock.
	                int convertedLockMode = getConvertedLockMode(lockMode, req.getMode());

					if (req.getStatus() == LockRequest.REQ_STATUS_GRANTED) // granted
					{
						// the requestor already owns this lock
						if (isLockCompatible(convertedLockMode, m_grantedMode))
						{
							// conversion lock is possible (isLockCompatible())
							req.setMode(getMaxLockMode(convertedLockMode, req.getMode()));
							m_grantedMode = getMaxLockMode(convertedLockMode, m_grantedMode);
						}
						else
						{
				            // Counts only conversions at the head of the queue. With none pending,
				            // this conversion may bypass the queue if only its own hold blocks it,
				            // or if the others hold just permits.
				            if (getCountConversions() == 0)
				            {
								if (isConvertedLockCompatible(convertedLockMode, req))
								{
									// since there are no other conversion requests pending, and the compatibility test passed
									req.setMode(getMaxLockMode(convertedLockMode, req.getMode()));
									m_grantedMode = getMaxLockMode(convertedLockMode, m_grantedMode);
								}
								else if (isPermit(calculateGrantedModeWithoutThisReq(req)))
								{
									// force the release of all the permits
									releasePermits(req);
									req.setMode(getMaxLockMode(convertedLockMode, req.getMode()));
									m_grantedMode = getMaxLockMode(convertedLockMode, m_grantedMode);
								}
								else
								{
									// cannot grant the lock
									req.setStatus(LockRequest.REQ_STATUS_CONVERTING); // waiting for conversion
									req.setConvertMode(convertedLockMode);
									addWaitingReq(req);
									waitReq = req;
									requestorLocks.beginWaitRequest(req); 
								}
				            }
				            else
				            {
				            	// a conversion request is in progress
				            	if (isPermit(req.getCurrentGrantedMode()))
				            	{
				            		// the held permit is given up and the request waits for the new mode
				            		req.setStatus(LockRequest.REQ_STATUS_WAITING); // waiting
				            		req.setMode(lockMode);
				            		recalculateGrantedMode();
				            		addWaitingReq(req);
				            		waitReq = req;
									requestorLocks.beginWaitRequest(req); 
				            	}
				            	else
				            	{
				            		// if the first pending conversion holds a permit,
				            		// it is converted directly before adding the new request
				            		LockRequest firstWaiter = (LockRequest)m_waitingReq.firstElement();
				            		// If the first pending conversion holds only a permit, it is
				            		// turned into a plain waiter for its target mode. This keeps
				            		// it from blocking the new conversion.
				            		if (isPermit(firstWaiter.getCurrentGrantedMode()))
				            		{
				            			// direct conversion
				            			firstWaiter.setStatus(LockRequest.REQ_STATUS_WAITING); // waiting
				            			firstWaiter.setMode(firstWaiter.getConvertMode());
				            			firstWaiter.setConvertMode(LOCK_MODE_NONE);
				            			recalculateGrantedMode();
				            		}
					            	// add the new conversion request
				               		req.setStatus(LockRequest.REQ_STATUS_CONVERTING); // waiting for conversion
									req.setConvertMode(convertedLockMode);
									addWaitingReq(req);
									waitReq = req;
									requestorLocks.beginWaitRequest(req); 
				            	}
				            }
						} 
					}
					else
					{
						// a previous request from this requestor is still pending:
						// in theory this should never happen, so we throw an error to be evaluated
						throw new Error ("Lock.acquireLock() called for Request in mode " + LockRequest.getStringStatus(req.getStatus()) + " previous request from " + req.getOwner() + " for this lock is in progress");
					}
				} // synchronized(req)
   			} // if (req != null)
   			else
   			{
				// create a new request since there isn't one yet
				req = new LockRequest(this, lockMode, requestor);

				// requests already waiting are served first
				if (!m_waitingReq.isEmpty())
				{
					req.setStatus(LockRequest.REQ_STATUS_WAITING); // waiting
					m_lockReq.add(req);
					addWaitingReq(req);
					requestorLocks.addRequest(req); 
					requestorLocks.beginWaitRequest(req);
					waitReq = req;
				}
				else if (isLockCompatible(lockMode, m_grantedMode))
				{
					// can obtain the lock since it is compatible
					req.setStatus(LockRequest.REQ_STATUS_GRANTED); // granted
					m_lockReq.add(req);
					m_grantedMode = getMaxLockMode(lockMode, m_grantedMode);
					requestorLocks.addRequest(req); 
				}
				else if (isPermit(m_grantedMode))
				{
					// release all the permits
					releasePermits(null);

					// acquire the lock
					req.setStatus(LockRequest.REQ_STATUS_GRANTED); // granted
					m_lockReq.add(req);
					m_grantedMode = getMaxLockMode(lockMode, m_grantedMode);
					requestorLocks.addRequest(req); 
				}
				else
				{
					req.setStatus(LockRequest.REQ_STATUS_WAITING); // waiting
					m_lockReq.add(req);
					addWaitingReq(req);
					requestorLocks.addRequest(req); 
					requestorLocks.beginWaitRequest(req); 
					waitReq = req;
				}
			}
		} // outer else (lock free or in use)

		// Here we return the waiting request to hold the caller to wait
		// if the request has been granted the waiting request object has to be null,
		// otherwise you will block forever the caller
		return waitReq;
        }
	}

	/**
	 * Try to obtain a lock WITHOUT WAITING
	 * @param lockMode in which lock has been requested
	 * @return true if the lock has been acquired, false otherwise 
	 * */
	synchronized boolean validateAndAcquireLock(int lockMode, RequestorLocks requestorLocks)
	{
        // Unused here: this method never blocks, so there is no request to return to a caller.
        LockRequest waitReq = null;
        Object requestor = requestorLocks.getRequestor();
		// a free lock is not held by this requestor
		if (isFree())   // free
			return false;

		// we have now to find the request in order to see if there's the need of conversion
		LockRequest req = findRequestFromRequestor(requestor);
		if (req == null)
			return false;

		// synchronize all the phase of this operation
		// to make it atomic
		synchronized (req)
		{
			int convertedLockMode = getConvertedLockMode(lockMode, req.getMode());

			// Only a granted request can be upgraded without waiting. Any other case returns false
			// and leaves the lock unchanged.
			if ( (req.getStatus() == LockRequest.REQ_STATUS_GRANTED) // granted
				 &&
				 (isLockCompatible(convertedLockMode, m_grantedMode)) )
			{
				req.setMode(getMaxLockMode(convertedLockMode, req.getMode()));
				m_grantedMode = getMaxLockMode(convertedLockMode, m_grantedMode);
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * this method marks a lock for a possible forced release.
	 * A granted permit is released immediately.
	 * */
	synchronized void markForRelease(RequestorLocks rlocks)
	{

		Object requestor = rlocks.getRequestor();
		LockRequest req = findRequestFromRequestor(requestor);
		if (req == null)
			return;
			
		// A granted permit can be revoked at any time, so it is released at once. Other requests
		// are only flagged, and their release is left to whoever checks the flag.
		if (req.getStatus() == LockRequest.REQ_STATUS_GRANTED && isPermit(req.getMode())) // granted permit
		{
			release(rlocks, false);
		}
		else
		{
			req.setMarkedForRelease(true);
		}
		return;
	}
	
	/**
	 * this method does the standard release lock mechanism
	 * invoked if the client decides to release the lock
	 * no special cases are checked here (downgrade)
	 * */
	void release(RequestorLocks rlocks)
	{
		release(rlocks, false);
	}
	
	
	/**
	 * Releases (or, if requested, downgrades) the lock held by the requestor
	 * and then tries to grant the waiting requests (or conversions).
	 * @param rlocks locks of the requestor currently holding the lock
	 * @param downgrade true to downgrade the held mode instead of releasing it
	 * */
	synchronized void release(RequestorLocks rlocks, boolean downgrade)
	{
		Object requestor = rlocks.getRequestor();
		LockRequest req = findRequestFromRequestor(requestor);
		if (req == null)
			return;

		boolean removeReq = true;
		boolean grantWaitingReq = true;
		// A waiting request (plain or conversion) is dropped from the queue and given wait result
		// 3. Its granted part, if any, is then removed below like any other.
		if (m_waitingReq.remove(req))
		{
			// it has been removed since it was waiting
			req.setWaitResult(LockRequest.REQ_STATUS_CANCELLED); // released while waiting
		}
		else // it is granted, remove it
		{
			if (downgrade)
			{
				// in this case the resulting mode has special rules
				int newmode = m_lm.getLockingRules().getDowngradedMode(req.getCurrentGrantedMode());
				
				if (newmode != LOCK_MODE_NONE)
				{
					// don't really release the lock 
					removeReq = false;

					if (newmode == req.getCurrentGrantedMode())
					{
						// no need to grant any waiting request given the old mode is the same
						grantWaitingReq = false;
					}
					else
					{
						// set the new mode
						req.setMode(newmode);
					}
				}
			}
		}
		
		if (removeReq)
		{
			// remove the request from the queues
			m_lockReq.remove(req);
			
			// remove the request from the per requestor map
			rlocks.removeRequest(req);
		}

		if (!grantWaitingReq)
		{
			return;
		}

		// now redesign the global grant mode
		recalculateGrantedMode();

		// first case
		if (m_waitingReq.isEmpty())
			return;

		// now we need to grant some of the waiting requests existing
		int granted = grantWaitingRequests();
		
		if (granted > 0)
		{
			// some requests have been granted, give back control
			return;
		}
		
		// we were not able to grant any waiting req:
		// if the others only hold permits, force their release
		LockRequest firstWaitingReq = (LockRequest)m_waitingReq.firstElement();
		
		// now calculate the granted mode by taking off the first waiting req
		int testMode = calculateGrantedModeWithoutThisReq(firstWaitingReq);

		if (isPermit(testMode))
		{
			releasePermits(firstWaitingReq);
			grantWaitingRequests();
		}
		return;
	}
	
	

	/**
	 * Used by Lock Manager in order to cancel a waiting request.
	 * This removes the request from the waitingList.
	 * */
	synchronized void cancelWaitingReq(LockRequest cancelledReq, RequestorLocks rlocks, int reason)
	{
		// remove the waiting request from the list;
		// nothing is done if it is not waiting anymore
		boolean removed = m_waitingReq.remove(cancelledReq);

		if (removed == true)
		{
			// A plain waiter owns no granted mode, so its request is dropped entirely. A
			// conversion keeps its granted mode and only stops waiting.
			if (cancelledReq.getStatus() == LockRequest.REQ_STATUS_WAITING) // waiting
			{
				// the first time the object was created it is added into the list of requests
				removeRequestFromRequestor(rlocks.getRequestor());
				rlocks.removeRequest(cancelledReq);
			}
			else if (cancelledReq.getStatus() == LockRequest.REQ_STATUS_CONVERTING) // waiting for conversion
			{
				// we are loosing control of the request and we notify this event via rlocks
				rlocks.endWaitRequest(cancelledReq);
			}

			synchronized (cancelledReq)
			{
				if (cancelledReq.getStatus() == LockRequest.REQ_STATUS_WAITING) // waiting
				{
					cancelledReq.setStatus(LockRequest.REQ_STATUS_CANCELLED); // cancelled
				}
				else if (cancelledReq.getStatus() == LockRequest.REQ_STATUS_CONVERTING) // waiting for conversion
				{
					// this was the conversion, back to the previous mode
					cancelledReq.setStatus(LockRequest.REQ_STATUS_GRANTED); // granted
					cancelledReq.setConvertMode(LOCK_MODE_NONE);
				}
				cancelledReq.setWaitResult(reason);
			}
						
			// and we finally try to serve some other pending requests
			grantWaitingRequests();
		}
	}
	
	/**
	 * This method is in charge of granting in the order the pending requests 
	 * It is assumed that the calling method has already calculated the granted mode
	 * in case of previous aborted requests
	 * */
	private int grantWaitingRequests()
	{
		int granted = 0;
		// Grants strictly from the head of the queue and stops at the first waiter that cannot be
		// granted. This keeps order fair, so later compatible waiters are not granted early.
		while (!m_waitingReq.isEmpty())
		{
			int requestedMode = LOCK_MODE_NONE;
			LockRequest req = (LockRequest)m_waitingReq.elementAt(0);

			if (req.getStatus() == LockRequest.REQ_STATUS_WAITING) // waiting
				requestedMode = req.getMode();
			else if (req.getStatus() == LockRequest.REQ_STATUS_CONVERTING) // waiting for conversion
				requestedMode = req.getConvertMode();
			
			if (isLockCompatible(requestedMode, m_grantedMode)
				|| isConvertedLockCompatible(requestedMode, req))
			{
				m_grantedMode = getMaxLockMode(requestedMode, m_grantedMode);
				m_waitingReq.removeElementAt(0);
				// The lock manager is told before the waiter is woken. notifyAll() is called while
				// holding req's monitor, which the blocked caller waits on.
				m_lm.waitingRequestGranted(req);
	            synchronized(req)
	            {
					req.setStatus(LockRequest.REQ_STATUS_GRANTED); // granted
					req.setMode(requestedMode);
					req.setConvertMode(LOCK_MODE_NONE);
					req.setWaitResult(LockRequest.REQ_STATUS_GRANTED); // granted
					req.notifyAll();
					granted++;
	            }
			}
			else
				break;
		}
		return granted;
	}

	/**
	 * return the lock mode by this requestor, if this requestor has
	 * a lock (in granted or conversion mode)
	 * @return LockMode or LOCK_MODE_NONE if the lock is not held by
	 *  this requestor
	 * */
	int getLockMode(Object requestor)
	{
        synchronized (this)
        {
            // check for the requestor
            LockRequest req = findRequestFromRequestor(requestor);
            // no request found
            if (req == null)
                return LOCK_MODE_NONE;
            // return the requested mode of this request
            if (req.getStatus() == LockRequest.REQ_STATUS_GRANTED || req.getStatus() == LockRequest.REQ_STATUS_CONVERTING) // granted or waiting for conversion
                return req.getMode();
            else
                return LOCK_MODE_NONE;
        }
	}
	
	/**
	 * return true if the lock is possible to obtain with the mode passed
	 * this calculates the resulting mode given the lockmode passed
	 * (conversion may occur)
	 * @param lockmode
	 * @param requestor
	 * @return true if the requestor already holds the lock in a sufficient mode
	 */
	boolean hasLock(int lockmode, Object requestor)
	{
        synchronized (this)
        {
    		LockRequest req = findRequestFromRequestor(requestor);
    		if (req == null)
    			return false;

            // only a granted request (or one waiting for conversion) holds the lock
			if (req.getStatus() == LockRequest.REQ_STATUS_GRANTED || req.getStatus() == LockRequest.REQ_STATUS_CONVERTING)
			{
				// hasLock succeeds when the combined mode equals the held mode, or when it adds
				// nothing beyond the lock's current granted mode.
				int convertedLockMode = getConvertedLockMode(lockmode, req.getMode());
	            // check if the resolution of the locks leads to a request maybe previously granted
				if (req.getMode() == convertedLockMode)
					return true;
				
				// now figure out which one is the highest lockmode selectable
				if (isLockCompatible(convertedLockMode, m_grantedMode))
				{
					int maxMode = getMaxLockMode(convertedLockMode, m_grantedMode);
					if (maxMode == m_grantedMode)
						return true;

				}
			}
			return false;
		}
	}
	
	private boolean isPermit(int mode)
	{
		return m_lm.getLockingRules().isPermit(mode);
	}
	
	private boolean isLockCompatible(int requestedMode, int grantedMode)
	{
		return m_lm.getLockingRules().isLockCompatible(requestedMode, grantedMode);
	}

	private int getMaxLockMode(int modeA, int modeB)
	{
		return m_lm.getLockingRules().getMaxLockMode(modeA, modeB);
	}

	private int getConvertedLockMode(int requestedMode, int grantedMode)
	{
		return m_lm.getLockingRules().getConvertedLockMode(requestedMode, grantedMode);
	}
	
	/**
	 * In case it is asked to convert a lock in a mode checks for each
	 * requestor if it is compatible with the granted lock
	 * */
	private boolean isConvertedLockCompatible(int newMode, LockRequest thisReq)
	{
		Iterator it = m_lockReq.iterator();
		while (it.hasNext())
		{
			LockRequest req = (LockRequest)it.next();
			if (req == thisReq)
				continue;
			
			// Other requests that hold no mode yet (plain waiters) cannot conflict and are
			// skipped.
			int reqGrantedMode = req.getCurrentGrantedMode();
			
			if (reqGrantedMode == LOCK_MODE_NONE)
				continue;
				
			if (isLockCompatible(newMode, reqGrantedMode) == false)
				return false;
		}
		return true;
	}
	

	/**
	 * This method is called when removing requests from this lock
	 * */
	private void recalculateGrantedMode()
	{
		Iterator it = m_lockReq.iterator();
		int grMode = LOCK_MODE_NONE;
		while (it.hasNext())
		{
			LockRequest req = (LockRequest) it.next();
			grMode = getMaxLockMode(req.getCurrentGrantedMode(), grMode);
		}
		m_grantedMode = grMode;
	}

	/**
	 * This method calculates the granted mode removing the requestor
	 * passed
	 * @param thisReq for the request to be exluded
	 * */
	private int calculateGrantedModeWithoutThisReq(LockRequest thisReq)
	{
		Iterator it = m_lockReq.iterator();
		int grMode = LOCK_MODE_NONE;
		while (it.hasNext())
		{
			// we need to add all the granted locks
			LockRequest req = (LockRequest) it.next();
			if (req == thisReq)
				continue;
			grMode = getMaxLockMode(req.getCurrentGrantedMode(), grMode);
		}
		return grMode;
	}
	
	/**
	 * This method called with an exception request object allows to release
	 * the permits held by this object.
	 * */
	void releasePermits(LockRequest exc)
	{
		Iterator it = m_lockReq.iterator();
		while (it.hasNext())
		{
			LockRequest req = (LockRequest)it.next();

			// exc may be null, in which case every granted permit is released. The null check on
			// req adds nothing, since exc decides the skip.
			if (req != null && req == exc)
				continue;

				
			if (req.getStatus() == LockRequest.REQ_STATUS_GRANTED && isPermit(req.getCurrentGrantedMode())) // granted permit
			{
				// Removal goes through the iterator, because removing from m_lockReq directly
				// while iterating would throw ConcurrentModificationException.
				it.remove();
				m_lm.grantedRequestReleased(req);
			}
		}
		// The granted mode must be rebuilt, because the permits removed above may have set the old
		// maximum.
		recalculateGrantedMode();
	}
	
	/**
	 * prints all the relevant information about this lock
	 * */
	void printAllLockInfo()
	{
		// print the staus
		printCounts();
		synchronized (this)
		{
			Iterator it = m_lockReq.iterator();
			while (it.hasNext())
			{
				LockRequest req = (LockRequest)it.next();
				System.out.println("\t" + req.toStringAll());
			}
		}
	}

	/**
	 * prints just the counts for the status of this lock
	 * */
	void printCounts()
	{
		int ctGranted = getCountGranted();
		int ctWaiting = getCountWaiters();
		int ctWaitingConvert = getCountConversions();

		System.out.println("Lock id= " + m_lockId.toString() + ": GrantedMode= " 
		 + getStringMode(m_grantedMode) 
		 + " ctGranted " + ctGranted + " ctWaiting= " + ctWaiting + " ctWaitingConvert= " + ctWaitingConvert);
		
	}
	
	/**
	 * check if the lock on the object is free
	 * */
	synchronized boolean isFree()
	{
		return (m_grantedMode == LOCK_MODE_NONE);
	}

	/** return the count of the waiters
	 */
	synchronized int getCountWaiters()
	{
		return m_waitingReq.size();
	}

	/** return the count of the granted*/
	synchronized int getCountGranted()
	{
		// Conversions are in both lists, so they are counted as granted here and as waiting in
		// getCountWaiters().
		return (m_lockReq.size() - m_waitingReq.size());
	}
	
	/** returns a string name for the mode passed
	 * @param mode the lock mode for which the name is needed
	 */
	static String getStringMode(int mode)
	{
		switch (mode)
		{
			case LOCK_MODE_NONE: return "LOCK_MODE_NONE";
			case LOCK_MODE_S: return "LOCK_MODE_SHARE";
			case LOCK_MODE_X: return "LOCK_MODE_EX";
			case LOCK_MODE_PERMIT: return "LOCK_MODE_PERMIT";
		}
		return "UNKNOWN***";
	}

	/**
	 * returns the string representation of the lock
	 */
	@Override
	public String toString()
	{
		String stringPresentation = "";
		if (m_objectType != -1)
			stringPresentation = "Lock " + m_lockId + " " + Lock.getStringMode(m_grantedMode);
		
		if (m_objectType == -1)
			stringPresentation += " index path: " + m_className + " lock mode: " + Lock.getStringMode(m_grantedMode);
		else if (m_objectType != 0)
			stringPresentation += " class type #: " + m_objectType + ((m_className != null) ? " class name: " + m_className : " primitive type");
		
		return stringPresentation;
	}
	
	/**
	 * Finds a request from this requestor
	 * a stupid search is performed
	 * */
	synchronized LockRequest findRequestFromRequestor(Object requestor)
	{
		Iterator it = m_lockReq.iterator();
		while (it.hasNext())
		{
			LockRequest req = (LockRequest)it.next();
			// return immediatly if the requestor has been found
			if (req.getOwner().equals(requestor))
				return req; 
		}
		// nothing has been found, no requests from this requestor
		return null;
	}
	
	/**
	 * Finds a request from this requestor and removes it
	 * using itrators
	 * a stupid search is performed
	 * */
	private boolean removeRequestFromRequestor(Object requestor)
	{
		Iterator it = m_lockReq.iterator();
		while (it.hasNext())
		{
			LockRequest req = (LockRequest)it.next();
			// return immediatly if the requestor has been found
			if (req.getOwner().equals(requestor))
			{
				// remove using iterator
				it.remove();
				return true; 
			}
		}
		// nothing has been found, no requests from this requestor
		return false;
	}

	/**
	 * adds to dep the owners of the requests the waiting request depends on
	 * @return dep
	 */
	public synchronized ArrayList /*of Object*/ getDependencies(LockRequest waitingReq, ArrayList dep) 
	{
		// Builds the owners this waiter depends on (usable for deadlock detection): conflicting
		// granted holders other than permits, then conflicting waiters queued ahead of it. Only
		// requests that are waiting produce dependencies.
		int waitingMode = LOCK_MODE_NONE;

		if (waitingReq.getStatus() == LockRequest.REQ_STATUS_WAITING) // waiting
			waitingMode = waitingReq.getMode();
		else if (waitingReq.getStatus() == LockRequest.REQ_STATUS_CONVERTING) // waiting for conversion
			waitingMode = waitingReq.getConvertMode();
		else
			return dep;
		
		// check granted requests to be compatible with the waiting one
		Iterator it = m_lockReq.iterator();
			while (it.hasNext())
			{
				LockRequest req = (LockRequest)it.next();
				if (req.getOwner().equals(waitingReq.getOwner()))
					continue;

				int reqGrantedMode = req.getCurrentGrantedMode();
			
				// locks with no mode, compatible locks and permits don't count
				if (reqGrantedMode == LOCK_MODE_NONE
					|| isLockCompatible(waitingMode, reqGrantedMode)
					|| isPermit(reqGrantedMode))
					continue;
				else
					dep.add(req.getOwner());
			}
			it = m_waitingReq.iterator();
			while (it.hasNext())
			{
				LockRequest req = (LockRequest)it.next();
				
				// if the the request it has reached the waiting one
				// break the dependency expansion
				if (req.getOwner().equals(waitingReq.getOwner()))
					break;

				if (req.getStatus() == LockRequest.REQ_STATUS_CONVERTING) // waiting for conversion
				{
					if (!isLockCompatible(waitingMode, req.getConvertMode()))
						dep.add(req.getOwner());
				} 
				else if (req.getStatus() == LockRequest.REQ_STATUS_WAITING) // waiting
				{
					if (!isLockCompatible(waitingMode, req.getMode()))
						dep.add(req.getOwner());
				}
			}
			
			
			return dep;
	}
	

	// add the waiting request to the correct position in the queue
	private void addWaitingReq(LockRequest req)
	{
		if (req.getStatus() == LockRequest.REQ_STATUS_WAITING) // waiting
		{
			m_waitingReq.addElement(req);			
		}
		else
		{
			// conversions go before the plain waiting requests
			int indx = 0;
			Iterator it = m_waitingReq.iterator();
			while(it.hasNext())
			{	
				LockRequest waitReq = (LockRequest) it.next();
				if (waitReq.getStatus() == LockRequest.REQ_STATUS_WAITING) // waiting
				{
					break;
				}
				indx++;
			}
			m_waitingReq.add(indx, req);
		}
	}
	
	
	/**
	 * number of lock conversions pending
	 * */
	int getCountConversions()
	{
				Iterator it = m_waitingReq.iterator();
				int ct = 0;
				while(it.hasNext())
				{
					LockRequest waitReq = (LockRequest) it.next();
					if (waitReq.getStatus() == LockRequest.REQ_STATUS_CONVERTING) // waiting for conversion
						ct ++;
					else
						break;
				}
				return ct;
	}
}
