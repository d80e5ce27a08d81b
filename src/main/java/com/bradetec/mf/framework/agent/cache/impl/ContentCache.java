package com.bradetec.mf.framework.agent.cache.impl;

import java.util.HashMap;

/**
 * Content map with a byte limit that evicts least recently used entries. It holds Items in a
 * doubly linked chain from m_leastUsed to m_mostUsed.
 */
@SuppressWarnings("unchecked")
final class ContentCache extends HashMap
{
    private Item m_leastUsed;
    private Item m_mostUsed;
    private int m_maxSize;
    private int m_usedSize;
    private boolean m_maxSuspended;

    /**
     * Create a ContentCache
     *
     * @param maxSize The maximum size, in bytes, of the loaded blob files
     *
     */
    ContentCache(int maxSize)
    {
        m_leastUsed = null;
        m_mostUsed  = null;

        m_maxSize  = maxSize;
        m_usedSize = 0;

        m_maxSuspended = false;
    }

    /**
     * Clear the content.
     */
    public void clear()
    {
        super.clear();

        m_leastUsed = null;
        m_mostUsed  = null;

        m_usedSize = 0;

        m_maxSuspended = false;
    }

    /**
     * Stores data counted as size bytes. If eviction cannot free enough room it throws
     * RuntimeException, and by then the old entry and the evicted ones are already gone.
     */
    void put(String key, Object data, int size)
    {
        Item newItem;

        // drop any previous entry for this key
        remove(key);

        // maximum cache size limitation is to be enforced
        // calculate the room available
        int availableRoom = m_maxSize - m_usedSize;

        // While the limit is suspended, entries are added beyond m_maxSize without evicting
        // anything.
        if (!m_maxSuspended && size > availableRoom)
        {
            // not enough room to store the data
            // make room by removing the least used items

            // if large enough room is not obtained
            int neededRoom = size - availableRoom;
            if (!makeRoom(neededRoom))
            {
                throw new RuntimeException(key + " is too large - " + size +" bytes. Increase the MF container cache size from " +m_maxSize+ ".");
            }
        }

        newItem = new Item(key, data, size);

        super.put(key, newItem);
        m_usedSize += size;

        putAtEnd(newItem);
    }


    /**
     * A hit moves the item to the most used end.
     */
    Object get(String key)
    {
        Item item = (Item)super.get(key);

        if (item == null)
            return null;

        if (item != m_mostUsed)
        {
            removeFromChain(item);
            putAtEnd(item);
        }

        return item.data;
    }


    void remove(String key)
    {
        Item item = (Item)super.remove(key);

        if (item == null)
            return;

        removeFromChain(item);
        m_usedSize -= item.size;
    }


    private void removeFromChain(Item item)
    {
        Item prev, next;

        prev = item.prevItem;
        next = item.nextItem;

        if (prev != null)
            prev.nextItem = next;
        if (next != null)
            next.prevItem = prev;
        if (m_leastUsed == item)
            m_leastUsed = next;
        if (m_mostUsed == item)
            m_mostUsed = prev;

        item.prevItem = null;
        item.nextItem = null;
    }

    /**
     * Never sets the limit below the bytes held, so nothing has to be evicted: holding 500 and
     * asking for 300 gives 500.
     */
    void adjustSize(int newSize)
    {
        if (newSize < m_usedSize)
            m_maxSize = m_usedSize;
        else
            m_maxSize = newSize;
    }

    void adjustSize()
    {
        // Raises the limit to the bytes held after growth while the limit was suspended.
        m_maxSize = m_maxSize >= m_usedSize ? m_maxSize : m_usedSize;
    }

    void suspendSizeLimit()
    {
        m_maxSuspended = true;
    }

    void restoreSizeLimit()
    {
        m_maxSuspended = false;
    }


    private void putAtEnd(Item item)
    {
        // if current cache is empty
        if ( m_leastUsed == null )
        {
            m_mostUsed = item;
            m_leastUsed = item;
        }
        else
        {
            // put the newly requested at end
            m_mostUsed.nextItem = item;
            item.prevItem = m_mostUsed;
            m_mostUsed = item;
        }
    }

    /**
     * Evicts from the least used end until at least size bytes are freed. It returns false when
     * the chain runs out, after evicting everything.
     */
    private boolean makeRoom(int size)
    {
        int gain = 0;

        // remove the items from the beginning of the queue
        // until enough space is obtained
        while (gain < size)
        {
            if (m_leastUsed == null)
                return false;

    	    gain = gain + m_leastUsed.size;
            remove(m_leastUsed.key);
        }

        return true;
    }

    private class Item
    {
        private String key;
        private Object data;
        private int size;
        private Item nextItem;
        private Item prevItem;

        Item(String key, Object data, int size)
        {
            this.key = key;
            this.data = data;
            this.size = size;

            prevItem = null;
            nextItem = null;
        }
    }

}
