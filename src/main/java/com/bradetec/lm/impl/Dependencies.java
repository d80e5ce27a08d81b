/*
 * Records which lock owners block a requestor and on which lock, as an ordered list of owner/lock
 * pairs that deadlock detection walks by index.
 */
package com.bradetec.lm.impl;

import java.util.ArrayList;

/**
 * Lock requestors/lock in dependency pair which blocks the requestor
 * 
 */
public final class Dependencies
{
    private class Pair
    {
        Object m_owner;
        Lock m_lock;
        
        Pair(Object owner, Lock lock)
        {
            m_owner = owner;
            m_lock = lock;
        }
    }
    /**
     * Pairs keep insertion order and duplicates are kept, so getOwner(i) and getLock(i) always
     * describe the same pair.
     */
    ArrayList m_list= new ArrayList();
    Dependencies()
    {
    }
    int size()
    {
        return m_list.size();
    }
    
    void add(Object owner, Lock lock)
    {
        m_list.add(new Pair(owner, lock));
    }
    
    Object getOwner(int index)
    {
        return ((Pair)m_list.get(index)).m_owner;
    }
    
    Lock getLock(int index)
    {
        return ((Pair)m_list.get(index)).m_lock;
    }
}
