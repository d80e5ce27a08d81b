/*
 * Keeps, for one requestor object, its lock requests and the subset it is currently blocked on,
 * for use in deadlock detection. Requests enter through addRequest and join the waiting list
 * through beginWaitRequest only while their status is waiting or converting. They leave through
 * endWaitRequest or removeRequest. getDynamicDependencies asks each blocking Lock what the request
 * depends on, and the cycle link and visited flag serve a detector walking between requestors.
 * This object's monitor guards both lists, but not the cycle and visited fields.
 */
package com.bradetec.lm.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

class RequestorLocks
{
    RequestorLocks(Object requestor)
    {
        m_requestor = requestor;
    }
    
    Object getRequestor()
    {
        return m_requestor;
    }
    
    synchronized void addRequest(LockRequest req)
    {
        m_lockRequests.add(req);
    }
    
    /**
     * Note that even if the request is already granted we add it to
     * the waiting requests for this transaction.  This will allow
     * the deadlock detector to find the next waiter for this 
     * transaction.
     */
    synchronized void beginWaitRequest(LockRequest req)
    {
        // The status test keeps granted requests off the list, and the contains check stops
        // duplicates, so a single endWaitRequest fully removes a request.
        if ( ((req.getStatus() == LockRequest.REQ_STATUS_WAITING) || 
                    (req.getStatus() == LockRequest.REQ_STATUS_CONVERTING))  &&
                    !m_waitReq.contains(req) )
        {
            m_waitReq.add(req);
        }
    }
    
    synchronized void endWaitRequest(LockRequest req)
    {
        m_waitReq.remove(req);
    }
    
    synchronized void removeRequest(LockRequest req)
    {
        // Removing from both lists means a discarded request can no longer be reported as a
        // waiter.
        m_lockRequests.remove(req);
        m_waitReq.remove(req);
    }
    
    void setCycle(RequestorLocks locks)
    {
        // Link followed while tracing a wait-for chain; it stays null until set.
        m_cycle = locks;
    }
    
    RequestorLocks getCycle()
    {
        return m_cycle;
    }
    
    void setVisited(boolean visited)
    {
        m_visited = visited;
    }
    
    boolean getVisited()
    {
        return m_visited;
    }
    
    int getCount()
    {
        return m_lockRequests.size();
    }
    
    LinkedList getLocks()
    {
        return m_lockRequests;
    }
    
    synchronized void printAllLocks()
    {
        debug("Requestor= " + m_requestor.toString() + " LockCount " + m_lockRequests.size());
        
        Iterator it = m_lockRequests.iterator();
        LockRequest req = null;
        while(it.hasNext())
        {
            req = (LockRequest)it.next();
            System.out.println("\t" + req.toStringAll() );
        }
        
    }
    
    Dependencies getDynamicDependencies()
    {
        Dependencies dependencies = new Dependencies();
        // Iterates a snapshot, so other threads may change the waiting list meanwhile without
        // disturbing this loop.
        Iterator it = getWaitingRequests().iterator();
        LockRequest req;
        while(it.hasNext())
        {
            req = (LockRequest)it.next();
            // A request may have been granted after the snapshot was taken; such requests no
            // longer block and are skipped.
            if( ! ( (req.getStatus() == LockRequest.REQ_STATUS_WAITING) || 
                    (req.getStatus() == LockRequest.REQ_STATUS_CONVERTING)) )
            {
                continue;
            }
            
            Lock lock = req.getLock();
            ArrayList lockDependencies = new ArrayList();
            lock.getDependencies(req, lockDependencies);
            for( int i = 0; i < lockDependencies.size(); i++ )
            {
                // Each dependency is stored with the Lock being waited on, so the result records
                // which lock links the two.
                dependencies.add(lockDependencies.get(i), lock);
            }
        }
        return dependencies;
    }

    /**
     * Callers receive a separate ArrayList, filled under the monitor, so later begin, end or
     * remove calls do not affect their iteration.
     */
    synchronized ArrayList getWaitingRequests()
    {
        // Make a copy
        ArrayList waitingReq = new ArrayList();
        Iterator it = m_waitReq.iterator();
        LockRequest req;
        while(it.hasNext())
        {
            req = (LockRequest)it.next();
            waitingReq.add(req);
        }
        
        return waitingReq;
    }
    
    private void debug(String s) 
    {
        System.out.println(s);
    }

    @Override
    public String toString() {
        return "RequestorLocks for " + m_requestor.toString();
    }

    Object m_requestor;
    LinkedList m_lockRequests = new LinkedList();
    LinkedList m_waitReq = new LinkedList();
    RequestorLocks m_cycle = null;
    boolean m_visited;
    
}
