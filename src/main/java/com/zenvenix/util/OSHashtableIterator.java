package com.zenvenix.util;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStore;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the table slot by slot and each chain in turn, keeping one entry of lookahead in
 * nextEntry.
 */
class OSHashtableIterator implements Enumeration, IndexIterator {

	private OSHashtable hashtable;

	private int          enumerateWhat;
	private int          slot;
	private OSHashtableEntry currEntry, nextEntry;
	private StringCharIterator stringKeyCharIterator;
	private int modificationTick;

	/**
	 * Find the next entry to be returned by a call to next().
	 */
	private void findNextEntry() {
		// Follow the current chain first. When it ends, scan forward from the slot after the last
		// one visited.
		if (nextEntry != null) {
			ObjectStore.fetch(nextEntry);
			nextEntry = nextEntry.next;
		}
		if (nextEntry == null) {
			ObjectStore.fetch(hashtable);
			ObjectStore.fetch(hashtable.table);
			// Once every slot is scanned, slot rests at the last index and nextEntry stays null,
			// which ends iteration.
			while (slot<hashtable.table.length-1) {
				++slot;
				if (hashtable.table[slot] != null) {
					nextEntry = hashtable.table[slot];
					break;
				}
			}
		}
		if (nextEntry != null)
			ObjectStore.fetch(nextEntry);
	}

	OSHashtableIterator(OSHashtable ht, int enumerateWhat) {
		hashtable = ht;
		ObjectStore.fetch(hashtable);
		ObjectStore.fetch(hashtable.table);
		this.enumerateWhat = enumerateWhat;
		// Starting at -1 makes the first scan begin at slot 0.
		slot = -1;
		currEntry = null;
		nextEntry = null;
		modificationTick = hashtable.getTick();
		findNextEntry();
	}
    
// Methods required by the Enumeration interface

	/**
	 * Returns true if more elements exist in the enumeration.
	 * 
	 * @return boolean
	 */
	public boolean hasMoreElements() {
		return hasNext();
	}

  	/**
  	 * Returns the next element(*) in the enumeration.
  	 * 
  	 * <p><b>(*)</b>If the hashtable was created as a hashtable of keys,
  	 * the next element is a key; if it was created as a hashtable of
  	 * values, the next element is a value; if it was created as a hashtable of 
  	 * entries,
  	 *  then the next element is an object of type com.zenvenix.util.OSHashMapEntry.
  	 * 
  	 * @return Object
  	 */
  	public Object nextElement() {
		return next();
  	}


// Methods provided by the IndexIterator interface

	/**
	 * Returns true if more elements exist in the enumeration.
	 * 
	 * @return boolean
	 */
	public boolean hasNext() {
		// Reads only the lookahead, so it never checks for concurrent modification.
		return nextEntry != null;
	}

	/** @undocumented */
	public void advance() {
		// Any change to the table since this iterator was created or last removed an entry makes
		// every later step fail.
		checkTick();
		if (nextEntry == null)
			throw new NoSuchElementException("OSHashtableIterator");
		currEntry = nextEntry;
		ObjectStore.fetch(currEntry);
		findNextEntry();
	}

  	/**
  	 * Returns the next element(*) in the enumeration.
  	 * 
  	 * <p><b>(*)</b>If the hashtable was created as a hashtable of keys,
  	 * the next element is a key; if it was created as a hashtable of values,
  	 * the next element is a value; if it was created as a hashtable of entries,
  	 *  then the next element is an object of type com.zenvenix.util.OSHashMapEntry.
  	 * 
  	 * @return Object
  	 */
  	public Object next() {
		Object obj;
		obj = null;
		advance();
		// 0 gives keys, 1 elements, 2 new key/element pairs. Any other value advances and returns
		// null.
		switch (enumerateWhat) {
			case 0: // keys
				obj = currEntry.key;
				break;
			case 1: // elements
				obj = currEntry.element;
				break;
			case 2: // entries
				obj = new OSHashMapEntry(currEntry.key, currEntry.element);
				break;
		}
		return obj;
  	}

	/** @undocumented */
	public Object currentKey() {
		checkTick();
		if (currEntry == null)
			throw new IllegalStateException("OSHashtableIterator");
		ObjectStore.fetch(currEntry);
		return currEntry.key;
	}

	/** @undocumented */
	public int compareKey(Object key) {
		checkTick();
		if (currEntry == null)
			throw new IllegalStateException("OSHashtableIterator");
		ObjectStore.fetch(currEntry);
		// Only equality is reported: 0 if equal, otherwise 1, never a negative value.
		return (currEntry.key.equals(key))? 0 : 1;
	}

	/** @undocumented */
	public CharIterator currentStringKeyCharIterator() {
		// One iterator object is reused and reset, so an earlier returned iterator changes too.
		// Keys must be Strings.
		if (stringKeyCharIterator == null)
			stringKeyCharIterator = new StringCharIterator((String) currentKey());
		else
			stringKeyCharIterator.reset((String) currentKey());
		return stringKeyCharIterator;
	}

	/** @undocumented */
	public boolean advanceToSubstringMatch(String key, boolean ignoreFirstChar) {
		throw new FatalInternalException("OSHashtableIterator");
	}

	/** @undocumented */
	public Object currentValue() {
		checkTick();
		if (currEntry == null)
			throw new IllegalStateException("OSHashtableIterator");
		ObjectStore.fetch(currEntry);
		return currEntry.element;
	}

	/** @undocumented */
	public void remove() {
		checkTick();
		if (currEntry == null)
			throw new IllegalStateException("OSHashtableIterator");
		ObjectStore.fetch(currEntry);
		Object key = currEntry.key;
		hashtable.remove(key);
		// Clearing the entry makes a second remove without advancing throw IllegalStateException.
		currEntry = null;
		// The tick is read again after this iterator's own removal so it can keep going.
		modificationTick = hashtable.getTick();
	}

	private void checkTick() {
		if (modificationTick != hashtable.getTick())
			throw new ConcurrentModificationException("Collection modified while iterating");
	}
	
}
