package com.zenvenix.util;

import com.bradetec.mtstorage.replication.util.BitUtil;
import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Ref8ByteLocal;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.mtsonic.Server;

import java.io.PrintStream;

/**
 * StorageBTreeImpl is the implementation class of the StorageBTree.
 */
final public class StorageBTreeImpl extends BTree implements IPersistent, IPersistentHooks
{
    /* Stored length of a reference */
    private static final int        STORED_REF_LENGTH   = 8;
    /**
     * Guards maybeSetTransientFields so cluster and om are looked up only once per in-memory
     * instance; it is transient, so each instance loaded from storage starts unset.
     */
    private transient boolean       transientSet        = false;
    transient Cluster               cluster;
    transient String                pathInfo;
    public transient ObjectManager  om;
    private transient ObjectReference	ref;

    /**
     * The persistence state of this object.
     */
    public transient byte           objectState;

    /**
     * Field numbers 1 to 23 used with this ClassInfo must name the same field in both
     * initializeContents and flushContents, or values land in the wrong field when read back.
     */
    private static final ClassInfo  classInfo = ClassInfo.register (ClassInfo.getDynamic ("com.zenvenix.util.StorageBTreeImpl"));
    private int                     size;
    private int                     modifications;
    private BTreeNode               freeNode;
    private short                   extraShort1;
    private byte                    keySize;
    private boolean                 fixedSizeKeys;
    private boolean                 duplicateKeys;
    private byte                    extraByte;
    private int                     extraInt1;
    private int                     extraInt2;
    private int                     extraInt3;
    private int                     extraInt4;
    private int                     extraInt5;
    private int                     extraInt6;
    private int                     extraInt7;
    private int                     extraInt8;
    private int                     extraInt9;
    private int                     extraInt10;
    private int                     extraInt11;
    private int                     extraInt12;
    private Object                  extraObject1;
    private Object                  extraObject2;
    long                            treeID;


	/*
	 * Set the pathname for dynamic partitioning.
	 */
    public void setPathInfo(String pathInfo)
    {
    	this.pathInfo = pathInfo;
    }

    /**
     * Gets the value corresponding to a key in the storage BTree implementation.
     * The value is looked up in the btree on the server, which returns it in
     * stored format (a stored reference). That reference is then resolved to
     * get the object, which is returned.
     * @param key the key corresponding to the value returned in byte format
     * @returns Object the object corresponding to the key.
     */
    public Object get (byte [] key)
    throws BTreeEntryNotFoundException
    {
	// Loads the persistent fields, treeID included, before it is passed to the server.
	fetch();		// make sure we have current field values
        checkPersistent();
	// The server returns the stored reference bytes; storedToObject turns them back into the
	// object.
	byte [] valueBuffer = ((Server) om.sv).bTreeGet(treeID, key, pathInfo);
	return storedToObject( valueBuffer );
    }
 
    /**
     * Implements containsKey method of java.util.map using the key lookup of the 
     * parent btree in the ObjectEngine server.
     */
    public boolean containsKey (byte [] key)
    {
        fetch ();
        checkPersistent();
	return ((Server) om.sv).bTreeContainsKey(treeID, key, pathInfo);
    }
    
    /**
     * Implements the contains method of java.util.map using the contains 
     * method of the parent btree in the ObjectEngine server. The value is
     * converted to its stored reference before being passed to the parent
     * btree; a value that has no reference is reported as not contained.
     */
    public boolean contains (byte [] key, Object value)
    {
		fetch ();
        checkPersistent();
        try {
			// objectToStored throws BTreeEntryNotFoundException for a value with no object
			// reference, which is reported here as not contained. A null value is passed as a null
			// buffer.
			return ((Server) om.sv).bTreeContains(treeID, key, objectToStored( value ), pathInfo);
        } catch (BTreeEntryNotFoundException e) {
		return false;
        }
    }

    /**
     * Implements the put method of java.util.map using the put method of
     * the parent btree in the ObjectEngine server.
     */
    public Object put (byte [] key, Object value)
    {
        fetch();		// make sure we have current field values
        checkPersistent();
    	return putInternal(key, value);
    }

    /**
     * @see com.zenvenix.util.BTree#insertKnownNewValue
     */
    public void insertKnownNewValue (byte [] key, Object value)
    {
        fetch ();
        checkPersistent();
		putInternal (key, value);
    }

    /**
     * Should be the same as put
     * @see com.zenvenix.util.BTree#insertUniqueKey 
     */
    public Object insertUniqueKey (byte [] key, Object value)
    {
        fetch ();
        checkPersistent();
		return putInternal (key, value);
    }

    /**
     * Get the number of key-value associations in the StorageBTree.
     * @returns the number of mappings in the tree
     */
    public int size()
    {
		// No stored count is used: the size is found by walking every entry, so this costs time in
		// proportion to the number of mappings.
		BTreeIterator btreeIter;
		int count = 0;		
		
		btreeIter = nolockIterator();
		while (btreeIter.hasNext())
		{
			btreeIter.next();
			count++;
		}
		return count;
    }
    
	public int sizeEstimate()
	{
		return 0;
	}

    public boolean isSizeMaintained()
    {
        return false;
    }

    public void maintainSize (boolean flag)
    {
    }

    /**
     * Removes the value corresponding to a key from the StorageBTree
     * @param key -  key thats passed to lookup the reference.
     * @return The object that was removed from the tree.
     */
    public Object remove (byte [] key)
    throws BTreeEntryNotFoundException
    {
        fetch ();
        checkPersistent();
		// A null buffer from the server gives null through storedToObject.
		byte[] valueBuffer = 
			((Server) om.sv).bTreeRemove(treeID, key, pathInfo);
		return storedToObject( valueBuffer );
    }

    /**
     * Remove an object association corresponding to the Key and value combination.
     * @param key - Key associated with the object to be removed
     * @param value - The object that is to be removed.
     */
    public void remove (byte [] key, Object value)
        throws BTreeEntryNotFoundException
    {
        fetch ();
        checkPersistent();
		((Server) om.sv).bTreeRemove(treeID, key, objectToStored( value ), pathInfo);
    }

    /**
     * Stored to object takes the value byte buffer passed in and extracts the long value
     * it holds, which is the reference location. A reference is made from that
     * location and resolved in this tree's cluster to get the object.
     * @param valueBuffer - Value associated with the key in byte format.
     * @return - Object association corresponding to the key passed in.
     */
    private Object storedToObject( byte[] valueBuffer )
    {
		// A null buffer is returned as null, for example when the server has no previous value for
		// a put.
		if( valueBuffer == null )
			return null;
		Ref8ByteLocal refNode = (Ref8ByteLocal) ReferenceType.REF_8BYTE_LOCAL;
		// The first 8 bytes hold the location as a long, the layout written by referenceToStored.
		Reference reference = refNode.makeReference( BitUtil.getLong(valueBuffer, 0) );
		return reference.resolve( cluster, 0 );
    }
    
    /**
     * The objectToStored takes a java object and looks up its reference in the 
     * objectManager. If there is none, BTreeEntryNotFoundException is thrown.
     * Otherwise the stored reference, a long value identifying the reference,
     * is returned. A null value gives a null stored reference.
     * @param value - Value associated with the key in object format.
     */
    private byte [] objectToStored( Object value )
    {

		byte[] valueBuffer = null;
		ObjectReference ref;

		if( value != null )
		{
			ref = om.findObjRef( value, false );
			if( ref == null )
				throw new BTreeEntryNotFoundException();
			// May still be null if the reference has no placement.
			valueBuffer = referenceToStored( ref );
		}
		return valueBuffer;
    }

    /**
     * Actual method that does the conversion from local reference to stored.
     */
    private byte[] referenceToStored( ObjectReference value ) 
    {
		// A reference without a placement has no location to store, so it is sent as a null
		// buffer.
		if( value.getPlacement() == null )
			return null;
		// 8 bytes at offset 0 carry the location; storedToObject and the iterator read it back
		// from the same offset.
		byte[] valueBuffer = new byte[STORED_REF_LENGTH];
		BitUtil.putLong (valueBuffer, 0, value.getLocation() );
		return valueBuffer;
    }
    
    /**
     * Removes all mappings from this map. The map will be empty after this call returns.
     */
    public void clear()
    {
        fetch();		// make sure we have current field values
        checkPersistent();
		((Server) om.sv).bTreeClear( treeID, pathInfo );
    }

    /**
     * @return the lowest (first) key in the BTree, or null if the tree is empty
     */
    public byte [] getFirstKey()
    {
        fetch();		// make sure we have current field values
        checkPersistent();
		return ((Server) om.sv).bTreeGetFirstKey( treeID, pathInfo );
    }

    /**
     * @return the highest (last) key in the BTree, or null if the tree is empty
     */
    public byte [] getLastKey()
    {
        fetch();		// make sure we have current field values
        checkPersistent();
		return ((Server) om.sv).bTreeGetLastKey( treeID, pathInfo );
    }

    /**
     * @return the key size with which the StorageBTree was created
     */
    public int getKeySize()
    {
        fetch();
        checkPersistent();

        return keySize;
    }

    /**
     * Note: This method does not include a checkPersistent test, allowing it to
     * be invoked from within hook methods which are called on an object immediately
     * when it is created or opened.
     */
    int getKeySizeInternal()
    {
        // Reads the field as it is, without fetch, so it is only current once the object has been
        // loaded.
        return keySize;
    }

    /**
     * @return true if all keys in the StorageBTree are the same size
     */
    public boolean hasFixedSizeKeys()
    {
        // Uses ObjectStore.fetch rather than the local fetch, and skips checkPersistent.
        ObjectStore.fetch(this);
        return this.fixedSizeKeys;
    }

    /**
     * Checks the internal consistency of the StorageBTree.
     * StorageBTree checkValid is not yet implemented.
     *
     * @param ps a PrintStream to direct any messages to
     * @return true if the StorageBTree is consistent, false if not
     */
    public boolean checkValid(PrintStream ps)
    {
        fetch();
        checkPersistent();
        ps.println("checkValid is not implemented for storage B-Trees");
        return true;
    }

    /**
     * Print statistics about the Storage B-Tree
     * @param ps - print stream to print the output to
     */
    public void printStats(PrintStream ps)
    {
        fetch();
        checkPersistent();
        // Size and modifications are the stored fields, not the count that size() computes by
        // iteration.
        ps.println("Size:                        " + size + "\n" +
                   "Modifications:               " + modifications + "\n" +
                   "Key size:                    " + keySize + "\n" +
                   "Tree dbkey:                  " + treeID + "\n" +
                   "Is size maintained:          " + isSizeMaintained());
    }

    /**
     * Prints data structure contents for debugging purposes.
     */
    public void printContents(PrintStream ps)
    {
        fetch();
        checkPersistent();
        ps.println("printContents is not implemented for storage B-Trees");
    }

    /**
     * Set the contents of the StorageBTreeImpl to be the same as that in the 
     * GenericObject passed in.
     * @see com.zenvenix.IPersistent#initializeContents
     */
    
    public void initializeContents(GenericObject object)
    {
		// Read order and field numbers must match flushContents exactly. treeID, number 23, is the
		// only long and links this object to its server tree.
		size = object.getIntField(1, classInfo);
		modifications = object.getIntField(2, classInfo);
		freeNode = (BTreeNode) object.getClassField(3, classInfo);
		extraShort1 = object.getShortField(4, classInfo);
		keySize = object.getByteField(5, classInfo);
		fixedSizeKeys = object.getBooleanField(6, classInfo);
		duplicateKeys = object.getBooleanField(7, classInfo);
		extraByte = object.getByteField(8, classInfo);
		extraInt1 = object.getIntField(9, classInfo);
		extraInt2 = object.getIntField(10, classInfo);
		extraObject1 = object.getClassField(11, classInfo);
		extraObject2 = object.getClassField(12, classInfo);
		extraInt11 = object.getIntField(13, classInfo);
		extraInt4 = object.getIntField(14, classInfo);
		extraInt5 = object.getIntField(15, classInfo);
		extraInt3 = object.getIntField(16, classInfo);
		extraInt10 = object.getIntField(17, classInfo);
		extraInt12 = object.getIntField(18, classInfo);
		extraInt6 = object.getIntField(19, classInfo);
		extraInt7 = object.getIntField(20, classInfo);
		extraInt9 = object.getIntField(21, classInfo);
		extraInt8 = object.getIntField(22, classInfo);
		treeID = object.getLongField(23, classInfo);
    }

    /**
     * Set the contents of the GenericObject to be the same as that in the
     * StorageBTreeImpl passed in.
     * @see com.zenvenix.IPersistent#flushContents
     */
    public void flushContents(GenericObject object)
    {

		// Must stay in step with initializeContents; a field written under one number and read
		// under another is silently swapped.
		object.setIntField(1, size, classInfo);
		object.setIntField(2, modifications, classInfo);
		object.setClassField(3, freeNode, classInfo);
		object.setShortField(4, extraShort1, classInfo);
		object.setByteField(5, keySize, classInfo);
		object.setBooleanField(6, fixedSizeKeys, classInfo);
		object.setBooleanField(7, duplicateKeys, classInfo);
		object.setByteField(8, extraByte, classInfo);
		object.setIntField(9, extraInt1, classInfo);
		object.setIntField(10, extraInt2, classInfo);
		object.setClassField(11, extraObject1, classInfo);
		object.setClassField(12, extraObject2, classInfo);
		object.setIntField(13, extraInt11, classInfo);
		object.setIntField(14, extraInt4, classInfo);
		object.setIntField(15, extraInt5, classInfo);
		object.setIntField(16, extraInt3, classInfo);
		object.setIntField(17, extraInt10, classInfo);
		object.setIntField(18, extraInt12, classInfo);
		object.setIntField(19, extraInt6, classInfo);
		object.setIntField(20, extraInt7, classInfo);
		object.setIntField(21, extraInt9, classInfo);
		object.setIntField(22, extraInt8, classInfo);		
		object.setLongField(23, treeID, classInfo);
    }
    
    /**
     * Zero the entries of the StorageBTree Impl object.
     * @see com.zenvenix.IPersistent#clearContents 
     */
    public void clearContents()
    {
        // Only the persistent fields are reset. cluster, om and pathInfo keep their values.
        size = 0;
        modifications = 0;
        freeNode = null;
        extraShort1 = 0;
        keySize = 0;
        fixedSizeKeys = false;
        duplicateKeys = false;
        extraByte = 0;
        extraInt1 = 0;
        extraInt2 = 0;
        extraObject1 = null;
        extraObject2 = null;
        extraInt11 = 0;
        extraInt4 = 0;
        extraInt5 = 0;
        extraInt3 = 0;
        extraInt10 = 0;
        extraInt12 = 0;
        extraInt6 = 0;
        extraInt7 = 0;
        extraInt9 = 0;
        extraInt8 = 0;
    }

    /**
     * @see com.zenvenix.IPersistentHooks
     */
    public void preFlushContents()
    {
    }

    /**
     * @see com.zenvenix.IPersistentHooks
     */
    public void preClearContents()
    {
    }

    /**
     * @see com.zenvenix.IPersistentHooks
     */
    public void postInitializeContents()
    {
		// Sets cluster and om once the object is loaded, so later server calls through om.sv and
		// reference resolution in cluster work.
		maybeSetTransientFields();
    }

    /**
     * @see com.zenvenix.IPersistentHooks
     */
    public void preDestroyPersistent()
    {
        // Deletes the tree on the server before the object itself is destroyed; afterwards treeID
        // names no tree.
        fetch();
        checkPersistent();
		((Server) om.sv).bTreeDelete(treeID, pathInfo);
    }
        
    
    /**
     * Constructor that is passed a class info object, which is ignored.
     */
    public StorageBTreeImpl (ClassInfo cinf)
    {
    }
    
    public final ObjectReference ODIgetRef ()
    {
        return (ref);
    }

    public final void ODIsetRef (ObjectReference ref)
    {
        this.ref = ref;
    }

    public final byte ODIgetState ()
    {
        return (objectState);
    }

    public final void ODIsetState (byte objectState)
    {
        this.objectState = objectState;
    }

    void fetch ()
    {
        // A negative state means the fields have not been loaded yet; fetch fills them in from
        // storage.
        if (objectState < 0)
            ObjectManager.fetch (this);
    }


    /**
     * Normal constructor.
     */
    StorageBTreeImpl (Placement placement, int keySize, int flags)
    {
        // keySize is stored in a byte, so 127 is the limit; 128 would wrap to -128.
        BTreeNode.odiAssert (keySize <= 127, "Key size too big");

        this.keySize = (byte)keySize;
        // Bit 1 of flags selects fixed-size keys and bit 2 duplicate keys; flags 3 sets both.
        this.fixedSizeKeys = ((flags & 1) != 0);
        this.duplicateKeys = ((flags & 2) != 0);

		// Must run before init. init calls maybeSetTransientFields, which needs this object placed
		// in a cluster to find its session and to create the server tree.
		ObjectStore.migrate (this, placement);
		init (fixedSizeKeys, keySize);
    }

    /*
     * Nodes are kept by the storage server, so there is nothing to free here.
     */
    void deallocateNode (BTreeNode nodeToFree)
    {
    }
    
    /**
     * Initialize the key settings and create the tree on the server.
     */
    void init (boolean fixedSize, int keySize)
    {
        // keySize is checked again here because init can be called apart from the constructor.
        this.fixedSizeKeys = fixedSize;
        BTreeNode.odiAssert (keySize <= 127, "Key size too big");
        this.keySize = (byte)keySize;
		maybeSetTransientFields();
		// The server flag asks for unique keys, so the stored duplicateKeys is inverted. The
		// returned id must be kept in treeID for every later call.
		treeID = ((Server) om.sv).bTreeCreate( !duplicateKeys , pathInfo );
     }
    
    boolean getDuplicateKeys()
    {
        fetch();
        return(duplicateKeys);
    }    
    boolean getFixedSizeKeys()
    {
        fetch();
        return(fixedSizeKeys);
    }

    /**
     * Actual implementation of the put method same as the put method but 
     * no fetch for fields. But there is a check to see if the field is persistent.
     * Used by all methods that need a put run internally.
     */
    private Object putInternal (byte [] key, Object value)
    {
        checkPersistent();
        // With fixed-size keys a key may not be longer than keySize.
        BTreeNode.odiAssert (!fixedSizeKeys  ||  BTreeNode.keyLength (key) <= keySize
                            , "Bad key");

		ObjectReference ref;
        // null is stored through the session's null reference rather than as a null buffer.
        if (value == null)
            ref = this.om.objRefFactory.getNull();
        else {
            // Values without a reference are migrated into this tree's cluster first
            ref = this.om.findObjRef( value, true);
            if (ref == null) 
            {
            	// A value with no reference is first made persistent in this tree's own cluster,
            	// so that the stored location can be resolved through cluster later.
            	ObjectStore.migrate(value, cluster);
            	ref = this.om.getObjRef(value);
            }
        }

		byte[] valueBuffer = referenceToStored( ref );
		byte[] oldValue = 
			((Server) om.sv).bTreePut(treeID, key, valueBuffer, pathInfo);
		// Returns the value the key held before, or null if there was none.
		return storedToObject( oldValue );
    }

    
    private BTreeIterator nolockIterator()
    {
        checkPersistent();
        // Uses the one-argument constructor, unlike the public iterators.
        return (new StorageBTreeIteratorImpl (this));
    }
    
    public BTreeIterator iterator ()
    {
        checkPersistent();
        return (new StorageBTreeIteratorImpl (this, false));
    }

    public BTreeIterator reverseIterator ()
    {
        checkPersistent();
        return (new StorageBTreeIteratorImpl (this, true));
    }
    
    public BTreeIterator iterator (byte [] initialKey)
    {
        checkPersistent();
        return (new StorageBTreeIteratorImpl (this, initialKey, false));
    }

    public BTreeIterator reverseIterator (byte [] initialKey)
    {
        checkPersistent();
        return (new StorageBTreeIteratorImpl (this, initialKey, true));
    }

    private BTreeNode allocateNode (boolean isLeaf, boolean leafChildren)
    {
		return null;
    }
    
    private void maybeSetTransientFields()
    {
        if (transientSet)
            return;

        transientSet = true;

	/* In ObjectEngine, persistence managers are associated with clusters and
	   not databases. So get the persistence manager associated with my cluster.
	 */

        cluster = Cluster.of (this);
        // The session of the cluster holding this tree serves all its server calls.
        om = (ObjectManager)cluster.getSession();
    }
    
    private void checkPersistent()
    {
        // Every public operation calls this; a tree that is no longer persistent cannot reach its
        // server tree.
        if (!ObjectStore.isPersistent( this ))
	    throw new ObjectNotFoundException ("Attempt to use a B-tree that was created in an aborted transaction or after the database containing it was closed with retainAsTransient set to true.");
    }
}
