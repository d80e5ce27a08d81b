/*
 * Least-recently-used store for page objects: entries sit in the inherited HashMap wrapped in
 * Items, and the Items also form a doubly linked chain from m_leastUsed to m_mostUsed. put appends
 * at the most-used end and, when the count has reached the limit, first evicts the least-used
 * entry and returns its key; get moves a hit to the most-used end.
 */
package com.bradetec.mtstorage.impl;

import java.util.HashMap;

/**
 * Least recently used cache of pages, keyed by page number
 */

final class Cache extends HashMap {

	private class Item {

		private Long key;
		private Object data;

		private Item nextItem;
		private Item prevItem;

		Item(Long key, Object data) {
			this.key = key;
			this.data = data;
                        prevItem = null;
                        nextItem = null;
		}

	}

	private Cache.Item m_leastUsed = null;
	private Cache.Item m_mostUsed = null;
	private int m_maxSize;
	private int m_usedSize;

	Cache(int maxSize) {
		m_maxSize = maxSize;
		m_usedSize = 0;
	}

	public void clear() {
		super.clear();
                m_leastUsed = null;
                m_mostUsed = null;
                m_usedSize = 0;		
	}

	/**
	 * Example with limit 2: put A, put B, then get A leaves the chain B, A, so put C evicts B and
	 * returns B; a key already present throws Error.
	 */
	Long put(Long key, Object data) {
		Long keyRemovedFromCache = null;
		if (containsKey(key))
			throw new Error("page " + key + " already in cache");
		if (m_maxSize == m_usedSize) {
			keyRemovedFromCache = m_leastUsed.key;
			remove(m_leastUsed.key);   // remove key just evicted from cache
		}
		Cache.Item newItem = new Cache.Item(key, data);
		super.put(key, newItem);
		m_usedSize++;
		putAtEnd(newItem);
		return keyRemovedFromCache;
	}

	Object get(Long key) {
		Cache.Item item;

		item = (Cache.Item) super.get(key);
		if (item == null)
			return null;		
		if(item != m_mostUsed){			
			removeFromChain(item);
			putAtEnd(item);
		}
		return item.data;
	}

	void remove(Long key) {
		Cache.Item item;
		item = (Cache.Item) super.remove(key);
		if (item == null)
			return;
		removeFromChain(item);
		m_usedSize--;
	}

	private void removeFromChain(Cache.Item item) {
		Item prev = item.prevItem;
		Item next = item.nextItem;
		
		if(prev != null){
			prev.nextItem = next;
		}
		if(next != null){
			next.prevItem = prev;
		}

		if(m_leastUsed == item)
			m_leastUsed = next;
		
		if(m_mostUsed == item)
			m_mostUsed = prev;

		item.prevItem = null;
		item.nextItem = null;
	}

	/**
	 * The limit never drops below the current count, so nothing is evicted here; the next put
	 * evicts only once the count has reached the limit.
	 */
	void adjustSize(int newSize) {
		if (newSize < m_usedSize)
			m_maxSize = m_usedSize;
		else
			m_maxSize = newSize;
	}

	private void putAtEnd(Cache.Item item) {
		// if nothing currently in cache
		if(m_leastUsed == null ){
			m_mostUsed = item;
			m_leastUsed = item;
		}
		else{
			m_mostUsed.nextItem = item;
			item.prevItem = m_mostUsed;
			m_mostUsed = item;
		}
	}
}
