/*
 * Wraps one B-tree page region (byte array, start, length, page number and DataPage) and passes
 * key search, insert, replace and delete to a BTreeKeyBuffer over the same array. Structural
 * changes fill a reusable note, write it through the Logger and stamp the returned note ID on each
 * affected page. Split, copy, emptying, root setup and insert log before the bytes change; replace
 * logs afterwards, because its note needs the value it overwrote. The flags byte at the start of
 * the region picks, through the static factories, BTreeLeafNode or BTreeNode and whether the index
 * is unique.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeKeyNotFoundException;
import com.bradetec.mtstorage.impl.BTreeAbstractBufferSupply.AllocatedBuffer;
import com.bradetec.mtstorage.impl.BTreeKeyBuffer.BufferKey;

import java.io.IOException;

abstract class BTreeAbstractNode {
	/**
	 * The flags byte is the first byte of the node region; the three flag bits below are combined
	 * into it with OR.
	 */
	protected static final int FLAGS_OFFSET = 0; 
	protected static final byte LEAF_NODE_FLAG = 0x01;
	protected static final byte UNIQUE_INDEX_FLAG = 0x02;
	protected static final byte ROOT_FLAG = 0x04;
	protected static final int NO_PAGE = 0;
	
	/**
	 * Built over the bufferOffset/bufferLength passed to the constructor, which can differ from
	 * m_start/m_length; the logged node images always use m_start/m_length.
	 */
	protected BTreeKeyBuffer m_keyBuffer;
    protected boolean m_uniqueIndex;
	protected Logger m_logger;
	protected DataPage m_page;
	protected byte[] m_buffer;
	protected int m_start;
	protected int m_length;
	/**
	 * Page number of this node, recorded in every note this node writes.
	 */
	protected long m_dbk;
	protected BTreeSecondary m_secondary;
	
    /**
     * One note object per kind, made once per node and refilled by initNote on each logged
     * operation, so each use overwrites the previous contents.
     */
    private BTreeSplitNote m_btreeSplitNote;
    private BTreeCopyNote m_btreeCopyNote;
    private BTreeEmptyNodeNote m_btreeEmptyNote;
    private BTreeReplaceNote m_btreeReplaceNote;
    private BTreeInsertNote m_btreeInsertNote;
    
    BTreeAbstractNode(Logger logger, AllocatedBuffer aBuffer, boolean uniqueIndex, int bufferOffset, int bufferLength, 
    		boolean writeOperation, boolean newNode, BTreeSecondary secondary)
	{
    	m_logger = logger;
        m_dbk = aBuffer.m_dbk; 
        m_page = aBuffer.m_page;
        m_secondary = secondary;
        m_buffer = aBuffer.m_buffer;
        m_start = aBuffer.m_offset;
        m_length = aBuffer.m_length;
        
        // the key buffer keeps values alongside the keys for unique indexes
        // or when writeOperation is set
        m_uniqueIndex = uniqueIndex;
        m_keyBuffer = new BTreeKeyBuffer(m_buffer, bufferOffset, bufferLength, m_uniqueIndex || writeOperation, newNode, m_secondary);
        m_btreeSplitNote = new BTreeSplitNote();
        m_btreeCopyNote = new BTreeCopyNote(); 
        m_btreeEmptyNote = new BTreeEmptyNodeNote();
        m_btreeReplaceNote = new BTreeReplaceNote();
        m_btreeInsertNote = new BTreeInsertNote();
    }
    
    DataPage getPage()
    {
    	return m_page;
    }
 
    /**
     * With generateNote set, the full image of this node and the new node's page number are logged
     * before any entry moves; which entries go to newNode is decided by BTreeKeyBuffer.split.
     */
    void split(BTreeAbstractNode newNode, boolean generateNote) throws IOException
    {
    	if (generateNote)
    	{
	        m_btreeSplitNote.initNote(m_dbk, 
	        							m_buffer,
	        							m_start,
	        							m_length,
	        							newNode.m_dbk);
	        long noteID = m_logger.writeNote(m_btreeSplitNote);	        	
	        // The same note ID goes on both pages because one logged operation changes both of
	        // them.
	        m_page.setNoteID(noteID);
	        newNode.m_page.setNoteID(noteID); 	    		
    	}
    	m_keyBuffer.split(newNode.m_keyBuffer);
    }

	BufferKey getKey(int entry) 
	{
	    return m_keyBuffer.getKey(entry);
	}

	BufferKey getFirstKey() 
	{
	    return m_keyBuffer.getFirstKey();
	}

	BufferKey getLastKey() 
	{
	    return m_keyBuffer.getLastKey();
	}
	
	int getKeyPosition(BufferKey key) 
	{
	    return m_keyBuffer.find(key);
	}

	int getKeyGreaterEqualPosition(byte[] key) 
	{
	    return m_keyBuffer.findGreaterEqual(key);
	}

	int getKeyGreaterEqualPosition(BufferKey key) 
	{
	    return m_keyBuffer.findGreaterEqual(key);
	}

	int getKeyGreaterPosition(BufferKey key) 
	{
	    return m_keyBuffer.findGreater(key);
	}

	int getKeySmallerEqualPosition(BufferKey key) 
	{
	    return m_keyBuffer.findSmallerEqual(key);
	}

	int getKeySmallerPosition(BufferKey key) 
	{
	    return m_keyBuffer.findSmaller(key);
	}
	
	/**
	 * Unlike replace, no note is written; the entry index comes straight from find.
	 */
	void replaceInThisNode(BufferKey key, byte[] value, int valueOffset, int valueLength) throws IOException
	{
	    int entry = m_keyBuffer.find(key);
	    // only the value is replaced; the key stays in place
	    m_keyBuffer.replace(entry, value, valueOffset, valueLength); 		        					
	}
	
	/**
	 * As in replaceInThisNode, the change is not logged here.
	 */
	void removeInThisNode(BufferKey key) throws IOException
	{
		int entry = m_keyBuffer.find(key);
	    m_keyBuffer.delete(true, entry);
	}

	/**
	 * The value is replaced first because the note records both the new value and the replaced
	 * one; a null value is passed on with length 0. Returns the old value.
	 */
	byte[] replace(BufferKey key, int entry, byte[] value) throws IOException
	{
        byte[] replacedValue = m_keyBuffer.replace(entry, value, 0, (value == null ? 0 : value.length));        	
    	m_btreeReplaceNote.initNote(	m_dbk, 
										key.m_buffer,
										key.m_offset,
										key.m_length,
                                        key.m_isNull, 
                                        key.m_isInfinite,
										value,
										replacedValue);
        long noteID = m_logger.writeNote(m_btreeReplaceNote);
        m_page.setNoteID(noteID); 	    	
        return replacedValue;
	}
	
	byte[] getValue(byte[] key, byte[] pool) throws BTreeKeyNotFoundException, IOException
	{			
	    int entry = m_keyBuffer.find(key);
	    // find reports -1 for an absent key, which is turned into BTreeKeyNotFoundException rather
	    // than passed to the key buffer.
	    if (entry == -1)
	    	throw new BTreeKeyNotFoundException();
	    return m_keyBuffer.getValue(entry, pool);
	}

    boolean insert(BufferKey key, byte[] value, boolean generateNote) throws IOException
	{
    	if (generateNote)
    	{
	        m_btreeInsertNote.initNote(m_dbk,
                                     key.m_buffer,
                                     key.m_offset,
                                     key.m_length,
                                     key.m_isNull,
                                     key.m_isInfinite,
	        						 value);
	        long noteID = m_logger.writeNote(m_btreeInsertNote);
	        m_page.setNoteID(noteID); 	    	
    	}

        // get the entry after which the insert should be done  
	    int entry = m_keyBuffer.findGreater(key);	    	
	    // -1 means no stored key is greater, so the new entry is placed at the end; with keys 10,
	    // 20, 30 and new key 40, entry becomes 3.
	    if (entry == -1)
	    	entry = m_keyBuffer.getNumEntries(); 

	    return m_keyBuffer.insert(entry, key, value);
	}
	
    /**
     * Works out the insert position exactly as insert does, so the space check matches the real
     * insert; the 256-byte reserve applies only to BTreeNode instances, and leaf nodes reserve
     * nothing.
     */
    boolean canInsert(BufferKey key, byte[] value) 
    {
        // non leaf nodes keep space in reserve
	    int reservedSpace = 0;
	    if (this instanceof BTreeNode)
	    	reservedSpace = 256;
	    	
	    int entry = m_keyBuffer.findGreater(key);	    	
	    if (entry == -1)
	    	entry = m_keyBuffer.getNumEntries(); 

	    return m_keyBuffer.canInsert(entry, key, value, reservedSpace);
    }

	/**
	 * Logs only the page number, then ORs in ROOT_FLAG, which keeps the leaf and unique bits, and
	 * places the single infinite key at position 0.
	 */
	void initializeRoot(boolean generateNote) throws IOException
	{
    	if (generateNote)    	    	
    	{
    		BTreeInitRootNote btreeInitRootNote = new BTreeInitRootNote();
    		btreeInitRootNote.initNote(m_dbk);
	        long noteID = m_logger.writeNote(btreeInitRootNote);
	        m_page.setNoteID(noteID); 	    			
    	}
	    m_buffer[m_start+FLAGS_OFFSET] |= ROOT_FLAG; 
	    // insert an infinite key with a long page number as value
	    BufferKey key = new BufferKey();
	    key.m_isInfinite = true;
	    m_keyBuffer.insert(0, key, new byte[8]);
	}

	/**
	 * Like the no-key version, but the root's first entry is the caller's key and value, and both
	 * are recorded in the note so the entry can be redone.
	 */
	void initializeRoot(BufferKey key, byte[] value, boolean generateNote) throws IOException
	{
    	if (generateNote)    	    	
    	{
    		BTreeRootFirstEntryNote rootFirstEntryNote = new BTreeRootFirstEntryNote();
    		rootFirstEntryNote.initNote(m_dbk, 
                          key.m_buffer, 
                          key.m_offset,
                          key.m_length, 
                          key.m_isNull,
                          key.m_isInfinite,
            	          value);
	        long noteID = m_logger.writeNote(rootFirstEntryNote);
	        m_page.setNoteID(noteID); 	    			
    	}
	    m_buffer[m_start+FLAGS_OFFSET] |= ROOT_FLAG; 
	    m_keyBuffer.insert(0, key, value);
	}
	
	BTreeAbstractNode copy(BTreeAbstractNode newNode) throws IOException 
	{
		// generate a note with the contents of the emptied node as before copying the
		// contents of this node
	    m_btreeCopyNote.initNote(newNode.m_dbk, 
			    				m_buffer,
								m_start,
								m_length,
								newNode.m_buffer,
			                 	newNode.m_start,
			                 	newNode.m_length);
		long noteID = m_logger.writeNote(m_btreeCopyNote);
	    // The target page is the one that changes, so only it gets the note ID; per
	    // BTreeCopyNote.initNote's parameter order, this node's bytes go in as the new image and
	    // the target's current bytes as the old image.
	    newNode.m_page.setNoteID(noteID); 	    
	    // Copies m_length bytes of this node into the target, so the target region must be at
	    // least that long; the returned wrapper is built from the copied flags byte.
	    System.arraycopy(m_buffer, m_start, newNode.m_buffer, newNode.m_start, m_length);  		
		return createExistingNode(m_logger, 
				new AllocatedBuffer(newNode.m_buffer, newNode.m_start, newNode.m_length, newNode.m_dbk, newNode.m_page),
                newNode.m_secondary);
	}

	/**
	 * Overwrites the given node's region with length bytes from an outside buffer, writes no note,
	 * and re-wraps the region so the node type follows the copied flags.
	 */
	static BTreeAbstractNode nodeFromBytes(Logger logger, byte[] buffer, int offset, int length, BTreeAbstractNode node) throws IOException
	{
		System.arraycopy(buffer, offset, node.m_buffer, node.m_start, length);
		return BTreeAbstractNode.createExistingNode(logger, 
				new AllocatedBuffer(node.m_buffer, node.m_start, node.m_length, node.m_dbk, node.m_page), node.m_secondary); 
	}

	/**
	 * Logs the current image of this region, then rebuilds the same region as a fresh non-leaf
	 * node keeping this node's unique setting; createNewNode zeroes the flags first, so the root
	 * bit is dropped.
	 */
	BTreeAbstractNode createEmptyNode(BTreeSecondary secondary, boolean generateNote) throws IOException
	{
		if (generateNote)
		{	
	        m_btreeEmptyNote.initNote(	m_dbk, 
						    			m_buffer,
										m_start,
										m_length);
		    long noteID = m_logger.writeNote(m_btreeEmptyNote);
		    m_page.setNoteID(noteID); 			
		}  		
		return createNewNode(m_logger, 
				new AllocatedBuffer(this.m_buffer, this.m_start, this.m_length, this.m_dbk, this.m_page), 
				false, 
				m_uniqueIndex,
                secondary,
                generateNote);
	}
	    
	/**
	 * Reads the flag from the page bytes, not from m_uniqueIndex.
	 */
	boolean getUniqueIndex() 
	{
		return ((m_buffer[m_start+FLAGS_OFFSET] & BTreeAbstractNode.UNIQUE_INDEX_FLAG) != 0 ? true : false);
	}

	/**
	 * Wraps a region that already holds a node, taking leaf and unique status from its flags byte,
	 * with newNode and writeOperation both false.
	 */
	static BTreeAbstractNode createExistingNode(Logger logger, AllocatedBuffer allocatedBuffer, BTreeSecondary secondary) throws IOException
	{
		return createNode(logger, 
							allocatedBuffer, 
		                    false, 
							((allocatedBuffer.m_buffer[allocatedBuffer.m_offset+FLAGS_OFFSET] & BTreeAbstractNode.UNIQUE_INDEX_FLAG) != 0 ? true : false),
				            secondary,
							false);
	}
	
	/**
	 * The choice rests only on comparing key with newNode's last key; a compareKeys result of -2
	 * selects the new node.
	 */
	static boolean insertInNew(BufferKey key, BTreeAbstractNode origNode, BTreeAbstractNode newNode) 
	{
		return (BTreeKeyBuffer.compareKeys(key, newNode.getLastKey()) == -2);
	}
	
	static BTreeAbstractNode createNewNode(	Logger logger, 
											AllocatedBuffer allocatedBuffer, 
											boolean leafNode, 
											boolean uniqueIndex,
                                            BTreeSecondary secondary,
                                            boolean writeOperation) throws IOException
	{
		// The flags byte is rebuilt from zero, clearing any root bit; a unique leaf ends up as
		// 0x01 | 0x02 = 0x03.
		allocatedBuffer.m_buffer[allocatedBuffer.m_offset+FLAGS_OFFSET] = 0; 
		if (leafNode)
			allocatedBuffer.m_buffer[allocatedBuffer.m_offset+FLAGS_OFFSET] |= LEAF_NODE_FLAG; 
		if (uniqueIndex)
			allocatedBuffer.m_buffer[allocatedBuffer.m_offset+FLAGS_OFFSET] |= UNIQUE_INDEX_FLAG; 

		return createNode(logger,
                            allocatedBuffer, 
    		                true,
                            uniqueIndex,
                            secondary,
                            writeOperation);
	}
	
	private static BTreeAbstractNode createNode(Logger logger, 
												AllocatedBuffer allocatedBuffer, 
												boolean newNode, 
												boolean uniqueIndex,
				                                BTreeSecondary secondary,
				                                boolean writeOperation) throws IOException
	{
		// The leaf bit alone decides which subclass wraps the region.
		if ((allocatedBuffer.m_buffer[allocatedBuffer.m_offset+FLAGS_OFFSET] & LEAF_NODE_FLAG) != 0)
			return new BTreeLeafNode(logger, allocatedBuffer, newNode, uniqueIndex, secondary, writeOperation);			
		return new BTreeNode(logger, allocatedBuffer, newNode, uniqueIndex, secondary, writeOperation);
	}
	
    int getNumEntries()
    {
        return m_keyBuffer.getNumEntries();
    }

	BufferKey getKeyDEBUG(int entry) 
	{
	    return m_keyBuffer.getKeyDEBUG(entry);
	}

	byte[] getValueDEBUG(int entry) throws IOException 
	{
	    return m_keyBuffer.getValueDEBUG(entry);
	}
}
