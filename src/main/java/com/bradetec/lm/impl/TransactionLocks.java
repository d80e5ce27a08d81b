/*
 * Does the same bookkeeping keyed by a numeric transaction id rather than a requestor object: all
 * lock requests of one transaction, plus those it is waiting on, for a deadlock detector. Requests
 * join the waiting list through beginWaitRequest only while waiting or converting. They leave it
 * through endWaitRequest, requestGranted or removeRequest. getDynamicDependencies works from a
 * snapshot of that list and lets each blocking Lock add to one shared result. The monitor guards
 * both lists, but not the cycle link or the visited flag.
 */
package com.bradetec.lm.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

class TransactionLocks
{
    TransactionLocks(long tid)
    {
        m_tid = tid;
    }
    
    long getTransactionId()
    {
        return m_tid;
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
        // Only waiting or converting requests are recorded, and the contains check prevents
        // duplicates.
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
    
    synchronized void requestGranted(LockRequest req)
    {
        // A granted request stops blocking, so it leaves the waiting list but stays in
        // m_lockRequests until removeRequest.
        m_waitReq.remove(req);
    }
    
    synchronized void removeRequest(LockRequest req)
    {
        m_lockRequests.remove(req);
        m_waitReq.remove(req);
    }
    
    void setCycle(TransactionLocks tlocks)
    {
        m_cycle = tlocks;
    }
    
    TransactionLocks getCycle()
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
        debug("Txn= " + m_tid + " LockCount " + m_lockRequests.size());
        
        Iterator it = m_lockRequests.iterator();
        LockRequest req = null;
        while(it.hasNext())
        {
            req = (LockRequest)it.next();
            req.toStringAll();
        }
        
    }
    
    ArrayList getDynamicDependencies()
    {
        // One flat list is handed to every waited-on Lock, so entries from several locks
        // accumulate together without a note of which lock added them.
        ArrayList dependencies = new ArrayList();
        Iterator it = getWaitingRequests().iterator();
        LockRequest req;
        while(it.hasNext())
        {
            req = (LockRequest)it.next();
            // Status is checked again because a request may have been granted after the snapshot
            // was taken.
            if( ! ( (req.getStatus() == LockRequest.REQ_STATUS_WAITING) || 
                    (req.getStatus() == LockRequest.REQ_STATUS_CONVERTING)) )
            {
                continue;
            }
            
            req.getLock().getDependencies(req, dependencies);
        }
        return dependencies;
    }

    synchronized ArrayList getWaitingRequests()
    {
        // Make a copy
        ArrayList waitingReq = new ArrayList();
        // The copy is taken under the monitor so that getDynamicDependencies can iterate it
        // without holding this object's lock.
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

    long m_tid;
    LinkedList m_lockRequests = new LinkedList();
    LinkedList m_waitReq = new LinkedList();
    TransactionLocks m_cycle = null;
    boolean m_visited;
    
}
