/*
 * Walks a storage B-tree entry by entry by driving a cursor kept on the storage server. hasNext
 * asks the server to advance the cursor and buffers the key and value it lands on. next moves that
 * buffered pair into the current slot and resolves the stored 8-byte location into an object in
 * the tree's cluster. currentKey, compareKey, currentValue and remove act only on the current
 * pair, so next must have been called since construction or since the last remove.
 */
package com.zenvenix.util;

import com.bradetec.mtstorage.replication.util.BitUtil;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.Ref8ByteLocal;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.mtsonic.Server;
import com.bradetec.mtstorage.AbstractBTreeIterator;

import java.util.NoSuchElementException;

/**
 * This class provides the "storage" implementation for the BTreeIterator class.
 * It delegates the true work down to a matching iterator on the objecengine server.
 */

public class StorageBTreeIteratorImpl extends BTreeIterator
{
	/**
	 * Key bytes from this offset on are decoded as the string in advanceToSubstringMatch; the
	 * first byte is skipped.
	 */
	private final static int STRING_KEY_START = 1;
	private final static int KEY_MAX_LENGTH = 256;
	/**
	 * Results returned by compareKey and compareKeys.
	 */
	private final static int KEY_SMALLER = -1, KEY_GREATER = 1, KEY_EQUAL = 0;
    private StorageBTreeImpl m_btree;
    private AbstractBTreeIterator m_storageIterator;
    private Server m_storageServer;
    private byte[] m_currentValue, m_currentKey;
    private byte[] m_nextValue, m_nextKey;
    /**
     * True while a pair fetched by hasNext has not yet been handed out by next; this keeps
     * repeated hasNext calls from skipping entries.
     */
    private boolean m_gotNext;
    private boolean m_gotCurrent;
    private char[] m_matchBuffer;
	private String m_pathInfo;


    StorageBTreeIteratorImpl (StorageBTreeImpl btree, boolean backwards)
    {
        init(btree);
        m_storageIterator = AbstractBTreeIterator.createIterator (btree.treeID, backwards);
    }

    StorageBTreeIteratorImpl (StorageBTreeImpl btree, byte[] firstKey, boolean backwards)
    {
        init(btree);
        m_storageIterator = AbstractBTreeIterator.createIterator (btree.treeID, firstKey, backwards);
    }

	/**
	 * Used by StorageBTreeImpl.size through nolockIterator; the cursor is created without a
	 * direction argument.
	 */
	StorageBTreeIteratorImpl (StorageBTreeImpl btree)
	{
        init(btree);
        m_storageIterator = AbstractBTreeIterator.createIterator(btree.treeID);
	}

    void init(StorageBTreeImpl btree) {
        m_gotCurrent = false;
        m_gotNext = false;
        m_btree = btree;
        // Fetches the tree first so its fields are current before om.sv and pathInfo are read.
        m_btree.fetch ();
        m_storageServer = (Server) m_btree.om.sv;
        m_matchBuffer = new char[KEY_MAX_LENGTH];
	m_pathInfo = m_btree.pathInfo;
    }


    public boolean hasNext()
    {
        if (!m_gotNext) {
            // Once the cursor is past the end, no further server calls are made and hasNext keeps
            // returning false.
            if (m_storageIterator.getAfterLast()) {
                return false;
            }
			m_storageServer.bTreeAdvance(m_storageIterator, m_pathInfo);
            if (!m_storageIterator.getAfterLast()) 
                {
                    m_nextKey = m_storageIterator.getCurrentKey();
                    m_nextValue = m_storageIterator.getCurrentValue();
                    m_gotNext = true;
                    return true;
                }
            else 
                {
                    return false;
                }
        }
        else {
            return true;
        }
    }

    
    public Object next()
    {
        if (m_gotNext) 
        {
            m_currentValue = m_nextValue;
            m_currentKey = m_nextKey;
            m_gotNext = false;
            m_gotCurrent = true;
            return getValueInternal();
        }
        else 
        {
            // Calling next without hasNext still works: if hasNext finds a pair it sets m_gotNext,
            // so the recursive call returns at once and recurses at most one level.
            if (hasNext()) 
            {
                return next();
            }
            else 
            {
                throw new NoSuchElementException();
            }
        }
    }


    private Object getValueInternal() 
    {
	if( m_currentValue == null )
	    return null;
	// The first 8 bytes of a stored value are the location written by
	// StorageBTreeImpl.referenceToStored; a null value stays null.
	long location = BitUtil.getLong( m_currentValue, 0 );
	Ref8ByteLocal refNode = (Ref8ByteLocal) ReferenceType.REF_8BYTE_LOCAL;
	Reference ref = refNode.makeReference( location );
	return ref.resolve( m_btree.cluster, 0 );
    }


    public byte [] currentKey (byte [] buffer)
    {
        if (! m_gotCurrent) 
        {
            throw new IllegalStateException ("The next method hasn't been called, " +
                    "or this element was removed");
        }
        // The buffer argument is ignored and the iterator's own key array is returned.
        return m_currentKey;
    }


    public int compareKey (byte [] comparisonKey)
    {
        if (! m_gotCurrent) 
        {
            throw new IllegalStateException ("The next method hasn't been called, " +
                    "or this element was removed");
        }
        // A null key sorts above any non-null key: a null comparison key against a real current
        // key gives KEY_SMALLER, and two nulls are equal.
        if (comparisonKey == null) {
            if (m_currentKey != null) {
                return KEY_SMALLER;
            }
            else {
                return KEY_EQUAL;
            }
        }
        if (m_currentKey == null) {
            return KEY_GREATER;
        }
        else {
            return compareKeys (comparisonKey, 0, comparisonKey.length, m_currentKey, 0, m_currentKey.length);
        }
    }

    public ByteIterator currentKeyByteIterator() 
    {
	    return new StorageKeyByteIterator(m_currentKey);
    }

    public Object currentValue ()
    {
        if (! m_gotCurrent) 
        {
            throw new IllegalStateException ("The next method hasn't been called, " +
                    "or this element was removed");
        }
        return getValueInternal();
    }

    public void advance ()
    {
        next();
    }

  
    public void remove ()
    {
        if (! m_gotCurrent)
            throw new IllegalStateException ("The next method hasn't been called, " +
                    "or this element was removed");
        m_storageServer.bTreeRemove(m_btree.treeID, m_currentKey, m_currentValue, m_pathInfo);
        // The buffered next pair is kept, but currentKey, currentValue and remove throw until next
        // is called again.
        m_gotCurrent = false;
    }

    public boolean advanceToSubstringMatch (String substring0, boolean ignoreCase)
    {
        int maxChars;
        String substring, nextString;

        substring = ( ignoreCase ) ? substring0.toUpperCase() : substring0;
	while (hasNext())
        {
            next();
            // Decoding starts after the first byte, so a 10-byte key yields at most 9 chars.
            maxChars = m_currentKey.length - STRING_KEY_START;
            nextString = ObjectAccess.decodeString (m_currentKey, STRING_KEY_START, maxChars, m_matchBuffer);
            if (ignoreCase && nextString != null)
                nextString = nextString.toUpperCase();
	    // Entries that decode to null are skipped; on success the iterator stays on the matching
	    // entry, and on failure it is exhausted.
	    if ((nextString != null) &&
                (nextString.indexOf(substring) != -1))
                {
                    return true;
                }
        }
        return false;
    }

    private static int compareKeys(byte[] thisKey, int thisOffset, int thisLength, byte[] thatKey, int thatOffset, int thatLength) {
        // The shorter key is padded with zero bytes, so {1} and {1,0} compare equal.
        int maxLength = (thisLength > thatLength)? thisLength : thatLength;
        byte thisByte, thatByte;
        for (int i=0; i<maxLength; i++) {
            thisByte = (i < thisLength)?thisKey[thisOffset+i]:0;
            thatByte = (i < thatLength)?thatKey[thatOffset+i]:0;
            if (thisByte != thatByte) {
                // Bytes are compared unsigned: 0x80 against 0x01 gives 128 - 1 > 0, which is
                // KEY_GREATER, whereas a signed comparison would give the opposite result.
                return (((thisByte & 0xFF) - (thatByte & 0xFF)) < 0) ? KEY_SMALLER : KEY_GREATER;
            }
        }
        return KEY_EQUAL;
    }


	/**
	 * Yields the bytes of one key array in order; it keeps the array it is given, so later calls
	 * to next do not change what it returns.
	 */
	public class StorageKeyByteIterator extends ByteIterator 
	{
		private final byte[] m_key;
		private int m_pos;

        public StorageKeyByteIterator(byte[] key) 
        {
			m_key = key;
			reset();
		}

		public boolean hasNext() 
		{
			return m_pos < m_key.length;
		}

		public byte next() 
		{
			if (m_pos < m_key.length) 
				return m_key[m_pos++];
			else
				throw new NoSuchElementException();
		}
		
		public void reset()
		{
			m_pos = 0;
		}
	}
}
