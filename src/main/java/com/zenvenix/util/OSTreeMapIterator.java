package com.zenvenix.util;

import com.zenvenix.FatalInternalException;

/**
 * Walks an OSTreeMap's BTree and hands out keys, values or entries, decoding keys through the map.
 */
class OSTreeMapIterator implements IndexIterator {

    private OSTreeMap map;
    private BTreeIterator iter;
    // 0 = keys, 1 = values, 2 = entries
    private int enumerateWhat;
    /**
     * One buffer of key size is reused for every decode, so each key is turned into an object at
     * once.
     */
    private byte[] keyBuffer;
    /**
     * Created lazily and then reused across calls.
     */
    private StringCharIterator stringKeyCharIterator;

    OSTreeMapIterator(OSTreeMap m, int what)
    {
	map = m;
	iter = map.btreeIterator();
	enumerateWhat = what;
	// The buffer length comes from the map's key size, such as 4 for int keys or 28 for string
	// keys.
	keyBuffer = new byte[m.getKeySize()];
    }



    /**
     * Is the iteration over the keys yet?
     */
    public boolean hasNext()
    {
	return iter.hasNext();
    }

    /**
     * Return the next key, value or entry.
     */
    public Object next()
    {
	// The tree iterator must be advanced before reading the current key or value.
	iter.advance();
	switch (enumerateWhat) {
	case 0:
	    return map.byteArrayToKey(iter.currentKey(keyBuffer));
	case 1:
	    return iter.currentValue();
	case 2:
	    return new OSTreeMapEntry(map.byteArrayToKey(iter.currentKey(keyBuffer)),
				      iter.currentValue());
	default:
	    // An unknown mode yields null rather than throwing.
	    return null;
	}
    }

    /* Remove the current key */
    public void remove()
    {
	iter.remove();
    }

    /* Methods from Index Iterator Interface */
    /**
     * Return the key the iterator is currently at in the index.
     * @return Object, the current key.
     */
    public Object currentKey()
    {
	return map.byteArrayToKey(iter.currentKey(keyBuffer));
    }

    /**
     * Compare the key with the key currently pointed to by the iterator.
     * @param Object key, key to be compared
     * @return int, < 0 I am less than key, 0 == then I am equal to key, > 0 then I am greater than key.
     */
    public int compareKey(Object key)
    {
	// Encodes into the shared key buffer, overwriting the last decoded key bytes.
	return(iter.compareKey(map.keyToByteArray(key, keyBuffer)));
    }

    /**
     * Return a character iterator over the current string key.
     * @return Please note,
     *         this method is not synchronized, and the object it returns 
     *         is being reused.
     */
    public CharIterator currentStringKeyCharIterator()
    {
	// Reuses one char iterator, so a value returned earlier changes on the next call; the current
	// key must be a String.
	if (stringKeyCharIterator == null)
	    stringKeyCharIterator = new StringCharIterator((String)currentKey());
	else
	    stringKeyCharIterator.reset((String)currentKey());
	return stringKeyCharIterator;
    }

    /**
     * Return the current object the iterator is currently at in the index.
     * @return Object, the current value.
     */
    public Object currentValue()
    {
	return iter.currentValue();
    }


    /**
     * Advance the iterator to the next key.
     */
    public void advance()
    {
	iter.advance();
    }


    //*********************** Enumeration

    public boolean hasMoreElements() 
    {
	return iter.hasNext();
    }

    public Object nextElement() 
    {
	// Same behaviour as next, kept for the Enumeration interface.
	iter.advance();
	
	switch (enumerateWhat) {
	case 0:
	    return map.byteArrayToKey(iter.currentKey(keyBuffer));
	case 1:
	    return iter.currentValue();
	case 2:
	    return new OSTreeMapEntry(map.byteArrayToKey(iter.currentKey(keyBuffer)),
				      iter.currentValue());
	default:
	    return null;
	}
    }
    
    /**
     * Not supported by this iterator; always throws
     * <code>FatalInternalException</code>.
     */
    public boolean advanceToSubstringMatch(String substring, boolean caseInsensitive)
    {
	// Substring search is not supported over a plain map iterator.
	throw new FatalInternalException("OSTreeMapIterator");
    }

}
