package com.bradetec.lm.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * Deadlock search functionality
 * When deadlock is detected, cancel the waiting requests of the lock requestor
 * involved in the most deadlock cycles.
 * 
 */
public class DeadlockDetection implements Runnable
{
	/**
	 * Set once per class load from the _PSETraceLocking system property, ignoring case.
	 */
	private static boolean TRACE_LOCKING = false;
	boolean DEBUG = false;
		
	LockManager m_lm;
	Thread m_ddThread;
	boolean m_doDeadlockSearch;
	int m_ct;
	Random m_rand;
		
	static
	{
		String temp = System.getProperty("_PSETraceLocking");
		if (temp != null && temp.equalsIgnoreCase("true"))
		{
			TRACE_LOCKING = true;
		}
	}
	
	/**
	 * Create the Deadlock detection object.
	 * @param lm the Lock Manager to search for deadlocks.
	 */
	public DeadlockDetection(LockManager lm)
	{
		m_lm = lm;
		m_rand = new Random(System.currentTimeMillis()); 
	}

	/**
	 *notification from LockManager sent on request pend.
	 *if not already searching, create the deadlock detector thread
	 */
	synchronized void startDeadLockSearch()
	{
		// Only one search thread runs at a time; a request made during a search sets a flag so
		// that run() repeats the search instead of starting a second thread.
		if (m_ddThread == null)
		{
			m_ct++;
			
			m_ddThread = new Thread(this, "DeadLock Search " +  m_ct);
			m_ddThread.setDaemon(true);
			m_ddThread.start();
		}
		else
		{
			m_doDeadlockSearch = true;
		}
	}
	
	/**
	 * Termiate deadlock thread on request from lockmanager
	 */
	synchronized void stopDeadLockSearch()
	{
		// This only drops the reference; a running thread keeps looping until it finds no victims.
		m_ddThread = null;
	}
		
	/**
	 * Starting at the specified rLocks, search for deadlock cycles.
	 * @param rLocks lock object to a start search
	 * @param findAll true, if should find all cycles. false will stop once one cycle is found.
	 * @return the array of cycles
	 * @see RequestorLocks
	 * @see Lock
	 */
	ArrayList findCycles(RequestorLocks rLocks, boolean findAll) 
	{
		HashMap visited = new HashMap();
		ArrayList cycles = new ArrayList();
		try
		{
			if (rLocks != null)
			{
				if (DEBUG) { debug("Starting cycle search: Lockrequestor= " + rLocks.getRequestor()); }
				// findAll is always passed as false here, whatever the caller asked, so at most
				// one cycle is collected.
				findCycles(rLocks, false, cycles, visited, new ArrayList());
			}
		}
		finally
		{
			// m_cycle links are cleared on the way back out of findCycles, and this resets the
			// visited flags on every requestor touched, even if the search throws.
			Iterator it = visited.values().iterator();
			while (it.hasNext())
			{
				RequestorLocks locks = (RequestorLocks) it.next();
				locks.setVisited(false);			
			}
		}
		// rLocks may be null here, which would throw NullPointerException.
		if (DEBUG) { debug("Completed cycle search: Lockrequestor= " + rLocks.getRequestor() + " cycles= " + cycles.size()); }
		return cycles;
	}

	/**
	 * Travel thru  the Locks held by this requestor and find any deadlocks
	 * @param rlInfo LockRequestor to start at
	 * @param findAll true, will find all cycles
	 * @param cycles array of cycles detected
	 * @param visited hashset nodes that were visited. Clared at end
	 * @param lockCycle array specifying locks in cycle
	 */
	void findCycles(RequestorLocks rlInfo, boolean findAll, ArrayList cycles,  HashMap visited, ArrayList lockCycle)
	{
		Object lockrequestor = rlInfo.getRequestor();
		
		if (cycles.size() > 0 && !findAll)
		{
			return;
		}
		
		Dependencies dependencies = rlInfo.getDynamicDependencies();        
		visited.put(lockrequestor, rlInfo);

		for (int i=0;i< dependencies.size();i++)
		{
			Object lholder = dependencies.getOwner(i);
			RequestorLocks dependency = m_lm.getRequestorLocks(lholder);
			if (dependency != null)
			{
				//link to next lock request.
				rlInfo.m_cycle = dependency;
				lockCycle.add(dependencies.getLock(i));
				if (dependency.m_cycle != null)
				{
					ArrayList cycle = saveCycle(dependency.m_cycle, lockCycle);
					// A new list starts after a cycle is recorded, so lock traces are not shared
					// between cycles.
					lockCycle = new ArrayList();
					cycles.add(cycle);
					if (DEBUG)  {  printCycle(cycle); } 
				}
				else if (visited.get(lholder) == null)
				{
					findCycles(dependency, findAll, cycles, visited, lockCycle);	
				}
				// Unlinking on return keeps m_cycle describing only the current search path.
				rlInfo.m_cycle = null;
			}
		}		
	}
	
	private ArrayList saveCycle(RequestorLocks rLocks, ArrayList locksCycle)
	{
		ArrayList cycle = new ArrayList();
		RequestorLocks firstOne = rLocks;
		cycle.add(firstOne.getRequestor());
		// The walk stops on returning to the first requestor, which is therefore added at both
		// ends: A, B, A.
		for (RequestorLocks nextRequestorLocks = firstOne.m_cycle;nextRequestorLocks != null;nextRequestorLocks = nextRequestorLocks.m_cycle)
		{
			cycle.add(nextRequestorLocks.getRequestor());
			if (nextRequestorLocks == firstOne)
			{
				break;	
			}
		}
		if (TRACE_LOCKING)
		{
			System.err.println("\n\t**** Deadlock cycle found. Cycle lock trace:");
			for (int i=0;i<locksCycle.size();i++)
			{
				// Lock i is held by cycle entry i and waited for by entry i+1, wrapping around by
				// the cycle size.
				int indexOfBlocker = i % cycle.size();
				int indexOfBlocked = (i+1) % cycle.size();
				System.err.println("\t\tTransaction " + cycle.get(indexOfBlocked) + " is waiting for transaction " + cycle.get(indexOfBlocker) + " on " + locksCycle.get(i));	
			}
		}
		return cycle;
	}
	
	/**
	 * Chooses a random transaction to rollback in each of the deadlock cycles,
	 * unless the cycle already contains a chosen victim. Cancels any request the
	 * transaction has in the lockmanager request queue.
	 * @param cycles array of deadlock cycles (upto length if finding all cycles)
	 */
	private int selectDeadLockVictimRandom(ArrayList cycles)
	{
	    if (DEBUG) { debug("selectDeadLockVictimRandom; numcycles= " +  cycles.size()); }
		Iterator it = cycles.iterator();
		ArrayList victims = new ArrayList();
		while (it.hasNext())
		{
			ArrayList a_cycle = (ArrayList) it.next();	
			Iterator cycleIt = a_cycle.iterator();
			Object victim=null;
			while (cycleIt.hasNext())
			{
				Object lockowner = cycleIt.next();
				// A cycle that already contains a chosen victim is treated as broken by that
				// victim, so no second victim is added for it.
				if (victims.contains(lockowner))
				{
					victim= lockowner;
					break;
				}
			}
			if (victim == null)
			{
				int ct = a_cycle.size();
				// nextInt(ct - 1) never picks the last entry, which duplicates the first; a
				// two-element list gives nextInt(1), so always index 0.
				int indx = m_rand.nextInt(ct - 1);				
				//Select a random object in the cycle as the rollback victim   
				victim = a_cycle.get(indx);
				victims.add(victim);
				if (DEBUG) { debug("selectDeadLockVictimRandom; selected Random Victim " + victim); }
		    }
		}
		if (DEBUG) { debug("selectDeadLockVictimRandom; numVictims= " + victims.size()); }
		Iterator victimIt = victims.iterator();
		while (victimIt.hasNext())
		{
			Object theVictim = victimIt.next();
			if (DEBUG) { debug("Canceling waiting req for " + theVictim); }
			m_lm.cancelAllWaitingReq(theVictim);
		}
	  
		return victims.size();
	}
	
	/**
	 * Chooses the transaction to rollback based on the first transaction to request
	 * lock, in each of the deadlock cycles. Cancels any request the transaction has
	 * in the lockmanager request queue.
	 * @param cycles array of deadlock cycles (upto length if finding all cycles)
	 */
	private int selectDeadLockVictimFirst(ArrayList cycles)
	{
	  if (DEBUG) { debug("selectDeadLockVictimFirst; numcycles= " +  cycles.size()); }
	  Iterator it = cycles.iterator();
	  ArrayList victims = new ArrayList();
	  while (it.hasNext())
	  {
	  	ArrayList a_cycle = (ArrayList) it.next();	
	  	Iterator cycleIt = a_cycle.iterator();
		Object victim=null;
		while (cycleIt.hasNext())
		{
	  		Object lockowner = cycleIt.next();
	  		if (victims.contains(lockowner))
			{
				victim= lockowner;
				break;
		    }
	  	}
		if (victim == null)
		{
			//Select the first object in the cycle as the rollback victim   
			victim = a_cycle.get(0);
			victims.add(victim);
			if (DEBUG) { debug("selectDeadLockVictimFirst; selected Random Victim " + victim); }
		}
	  }
	  if (DEBUG) { debug("selectDeadLockVictimFirst; numVictims= " + victims.size()); }
		  Iterator victimIt = victims.iterator();
	  while (victimIt.hasNext())
	  {
	     Object aVictim = victimIt.next();
	     if (DEBUG) { debug("Canceling waiting req for " + aVictim); }
	     m_lm.cancelAllWaitingReq(aVictim);   
	  }
	  
	  return victims.size();
	}

	/**
	 * Choses one transaction to rollback that has the greatest number of deadlock
	 * cycles.
	 * @param cycles array of deadlock cycles
	 * @return the number of victims selected
	 */
	private int selectDeadLockVictimMostCycles(ArrayList cycles)
	{
		if (DEBUG) { debug("selectDeadLockVictimMostCycles; numcycles= " +  cycles.size()); }
		
		if (cycles.isEmpty()) 
		{
			return 0;
		}		
		// Build a list of the Lock requestors which are involved in at least one deadlock cycle
		// HashMap maps the lock requestor to the Integer number of Lock cycles, starting at one.
		
  		Iterator it = cycles.iterator();
		HashMap lockRequestorsToCycleCt = new HashMap();
	    while (it.hasNext())
		{
	  		ArrayList a_cycle = (ArrayList) it.next();	
	  		Iterator cycleIt = a_cycle.iterator();
			boolean firstOne = true;
	  		while (cycleIt.hasNext())
	  		{
	  			Object aLockRequestor = cycleIt.next();
				// Skipping the leading copy counts each requestor once per cycle; for A, B, A,
				// both A and B get 1.
				if (firstOne)
				{
					// skip the first entry which is just duplicated at the end
					firstOne = false;
					continue;	
				}
	  			Integer numCycles = (Integer)lockRequestorsToCycleCt.get(aLockRequestor);
	  			if (numCycles == null)
				{
	  				lockRequestorsToCycleCt.put(aLockRequestor, new Integer(1));					 
				}
	  			else
				{
	  				lockRequestorsToCycleCt.put(aLockRequestor, new Integer(numCycles.intValue() + 1));	  				
				}
	  		}
		} 
		// Keep track of the highest Lock cycle count.
		it = lockRequestorsToCycleCt.keySet().iterator();
		Object candidate=null;
		int maxCycleCount = 0;
		while (it.hasNext())
		{
			Object lockRequestor = it.next();
			Integer cyclesL = (Integer)lockRequestorsToCycleCt.get(lockRequestor);
			if (DEBUG) { debug("selectDeadLockVictimMostCycles; CycleCount: requestor= " + lockRequestor + " cycles= " + cyclesL); }

			// The strict greater-than keeps the first maximum found, and with ties that depends on
			// HashMap iteration order.
			if (cyclesL.intValue() > maxCycleCount)
			{
				maxCycleCount = cyclesL.intValue();
				candidate = lockRequestor;        
			}
		}
		if (DEBUG) { debug("selectDeadLockVictimMostCycles; selected victim: holder= " + candidate + " numcycles= " + maxCycleCount); }
		// Only one victim is cancelled per pass; run() repeats the search until a pass finds no
		// cycles.
		m_lm.cancelAllWaitingReq(candidate);  
		return 1;
	}
	
	/**
	 * Prints a cycle as requestor -> requestor-> .. -> requestor for debug
	 * @param cycle
	 */
	public void printCycle(ArrayList cycle)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Cycle: ");
		Iterator it = cycle.iterator();
		if (it.hasNext())
		{
			Object lockowner = it.next();
			buf.append(lockowner.toString());
		}
		while (it.hasNext())
		{
			Object lockowner = it.next();
			buf.append(" -> " + lockowner.toString());
		}				
		debug(buf.toString());
	}

	void printDependencies(Object lockRequestor, ArrayList dependencies)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Dependencies: requestor= " + lockRequestor + " ct= " + dependencies.size() + " dep: ");
		Iterator it = dependencies.iterator();
		if (it.hasNext())
		{
			Object aLockRequestor = it.next();
			buf.append(aLockRequestor.toString());
		}
		while (it.hasNext())
		{
			Object aLockRequestor = it.next();
			buf.append(", " + aLockRequestor.toString());
		}				
		debug(buf.toString());
	}

	private void debug(String s)
	{
		System.out.println(s);
	}

	/**
	 * Searches for and resolves deadlocks until none are left, then starts
	 * a new search if one was requested in the meantime.
	 */
	public void run()
	{
		// The startup count is recorded only for the debug trace.
		int startups = m_ct;
		if (DEBUG) { debug("****Thread Starting; ct= " + startups); }
		boolean startNewSearch = true;
		while (startNewSearch && !Thread.interrupted())
		{
			if (DEBUG) { debug("****Deadlock Search starting " + new Date()); }
	
			int iterations = 0;
			boolean allDeadlocksResolved = false;
			while (!allDeadlocksResolved)
			{		
				int numVictims = findAndResolveDeadlocks();
				iterations++;
				if (numVictims == 0)
				{
					allDeadlocksResolved = true;
				}				
				try
				{
					// This pause gives cancelled requests time to take effect before the next
					// search, so cycles that are already broken are not found again.
					Thread.sleep(2000);
				}
				catch (InterruptedException ex)
				{
					// The interrupt flag is restored so the outer loop's Thread.interrupted()
					// check ends the thread.
					Thread.currentThread().interrupt();
					break;
				}		
			}
			if (DEBUG) { debug("*****Deadlock search terminated; iterations= " + iterations); }
			// The check of the flag and the clearing of m_ddThread happen under the same monitor
			// as startDeadLockSearch, so no search request is lost in between.
			synchronized(this)
			{
				if (this.m_doDeadlockSearch)
				{
					this.m_doDeadlockSearch = false;
					startNewSearch = true;
				}
				else
				{
					m_ddThread = null;
					startNewSearch = false;
				}
			}
		}
		if (DEBUG) { debug("*****Run: Deadlock Thread exiting; ct= " + startups); }
	}
	
	private int findAndResolveDeadlocks()
	{
		HashMap visited = new HashMap();
		ArrayList cycles = new ArrayList();
		
		Object [] requestors  = m_lm.getLockRequestors();
		for (int i = 0; i < requestors.length; i++)
        {
			Object owner = requestors[i];
			RequestorLocks rLocks = m_lm.getRequestorLocks(owner);
			// The visited map is shared across all starting requestors, so each requestor's
			// dependencies are expanded only once per pass.
			if (rLocks != null && visited.get(owner)==null)
			{
				findCycles(rLocks, true, cycles, visited, new ArrayList());
			}
		}
		int numVictims = 0;
		if (!cycles.isEmpty())
		{
			if (DEBUG) { debug ("DeadlockDetection: found " + cycles.size() + " cycles "); }
			numVictims = selectDeadLockVictimMostCycles(cycles);
		}
		else
		{
			if (DEBUG) { debug ("DeadlockDetection: No cycles found"); }
		}
		
		return numVictims;
	}
}
