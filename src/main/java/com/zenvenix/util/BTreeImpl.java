package com.zenvenix.util;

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
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.Utilities;

import java.io.PrintStream;

/**
 * Persistent header of a B+ tree whose nodes are placed in the header's cluster. size and most
 * statistic counters are updated only while the DONT_MAINTAIN_SIZE bit of extraInt1 is clear.
 */
public final class BTreeImpl extends BTree implements IPersistent, IPersistentHooks {

    public static boolean debug = false;

    //
    // B-Tree implementation.
    //
    // This is a B+ Tree implementation where all of the entries
    // are stored in the leaf nodes and the non-leaf nodes contain the
    // first key from each of their child nodes.  The leaf nodes link
    // forward to the next leaf nodes.
    //
    // The "freeNode" field is used to cache a single deallocated node
    // so that it can be reused by the next node allocation.
    //

    /**
     * Returns the type of storage used for keys.
     */
    KeyType getKeyType() {
        return keyType;
    }

    private transient KeyType keyType;

    /**
     * Placeholder key for new root entries. updateKey replaces it with the child's first key right
     * after insertion.
     */
    static final byte[] nullKey = new byte[0];

    //
    // A few transient fields.  These constitute a cache of values
    // derived from fields that do not change after the B-Tree has
    // been created, so they can be maintained as transient.
    //

    private transient byte[] keyBuffer;

    transient Cluster cluster;

    transient public ObjectManager om;

    transient int leafNodeAFTypecode;
    transient int nonLeafNodeAFTypecode;

    transient BTreeNodeFactory nodeFactory = BTreeNodeFactory.instance;

    // Set if we found an entry during a put (result of calling "put").
    private transient boolean putFoundEntry;

    // This is used to expose the value being replaced when calling put.
    private transient Object valueBeforePut;

    //
    // The object being inserted for insertUniqueKey, if the object is
    // not currently persistent.  It is only made persistent once the
    // leaf-level insert finds that the key is not already present.
    //
    private transient Object insertUniqueKeyObject;

    //--------------------------
    // IPersistent stuff
    //--------------------------

    // Used by the ODI infrastructure.
    private transient com.zenvenix.imp.ObjectReference ref;
    transient public byte objectState;

    // The ClassInfo object for BTreeImpl.
    private static final com.zenvenix.ClassInfo __ODIclassInfo
	= ClassInfo.register(
				  ClassInfo.getDynamic(
				      "com.zenvenix.util.BTreeImpl"));

    //
    // Fields.
    //

    private int size; // Number of object entries in the B-Tree.  // FIELD_INDEX: 1.
    private int modifications; // Number of modifications made.    								   // FIELD_INDEX: 2.
    private BTreeNode top; // The root of the tree.          								   // FIELD_INDEX: 3.
    private BTreeNode freeNode; // A deleted node (for recycling).   								   // FIELD_INDEX: 4.
    private short pageSize; // Approximate page size.           									   // FIELD_INDEX: 5.

    private short maxNodeEntries; // Maximum entries per node.                                                                    // FIELD_INDEX: 6.
    private byte keySize; // Key size in bytes.    								   // FIELD_INDEX: 7.
    private boolean fixedSizeKeys; // If true, then keys are of a                                                                    // FIELD_INDEX: 8.
    // fixed size.
    private boolean duplicateKeys; // Are duplicate keys allowed?                                                                    // FIELD_INDEX: 9.

    private byte extraByte; // FIELD_INDEX: 10.

    // Bit in extraInt1 that is set when the size is not maintained.
    private static final int DONT_MAINTAIN_SIZE = 2;

    private int extraInt1; // Flag bits, see DONT_MAINTAIN_SIZE.                    // FIELD_INDEX: 11.
    private int extraInt2; //                                                                               // FIELD_INDEX: 12.
    private Object extraObject1; //                                                                               // FIELD_INDEX: 13.
    private Object extraObject2; //                                                                               // FIELD_INDEX: 14.

    //
    // Statistical fields.
    //
    private int inserts; // Number of inserts.            								   // FIELD_INDEX: 15.
    private int overflows; // Number of overflows                                                      	   // FIELD_INDEX: 16.
    private int nodesAllocated; // Number of B-Tree nodes allocated.  								   // FIELD_INDEX: 17.
    private int nodesAllocatedFromCache; // Number of allocations from cache.                    				   // FIELD_INDEX: 18.
    private int heightIncreases; // Number of height increases				                                   // FIELD_INDEX: 19.
    private int removes; // Number of removes.			                                       // FIELD_INDEX: 20.
    private int underflows; // Number of underflows.			  								   // FIELD_INDEX: 21.
    private int nodesReturned; // Number of B-Tree nodes deallocated.      				   // FIELD_INDEX: 22.
    private int heightDecreases; // Number of height decreases. 								   // FIELD_INDEX: 23.
    private int keyOverflows; // Number of times a key overflow occurred.                              // FIELD_INDEX: 24.

    //
    // Constructor.
    //

    public BTreeImpl(com.zenvenix.ClassInfo __ODIclassInfo) {
    }

    //--------------------------
    // IPersistent stuff
    //--------------------------

    public final com.zenvenix.imp.ObjectReference ODIgetRef() {
	return ref;
    }

    public final void ODIsetRef(com.zenvenix.imp.ObjectReference newRef) {
	ref = newRef;
    }

    public final byte ODIgetState() {
	return objectState;
    }

    public final void ODIsetState(byte newState) {
	objectState = newState;
    }

    private void fetch() {
	// A negative state marks a hollow object whose fields are not loaded yet. Accessors call this
	// before reading persistent fields.
	if (objectState < 0)
	    ObjectManager.fetch(this);
    }

    /**
     * Read once at class load from the com.zenvenix.pageSize property, 4096 when unset, and cast to
     * short.
     */
    static final short PAGE_SIZE =
	(short) Utilities.getProperty(null,
				      "com.zenvenix.pageSize",
				      4096);

    /**
     * Constructs a B-Tree.
     *
     * @param clusterName
     * The placement where the B-Tree is stored.
     *
     * @param keySize
     * The number of bytes in the keys.
     *
     * @param flags
     * A bit mask used to control the B-Tree attributes, as described in
     * this table:
     * <PRE><CODE>
     * 1 - keys are fixed size
     * 2 - duplicate keys are allowed
     * </CODE></PRE>
     */

    public BTreeImpl(Placement clusterName, int keySize, int flags) {
	this(clusterName, keySize, flags, PAGE_SIZE);
    }

    private BTreeImpl(Placement clusterName, int keySize, int flags,
		     int pageSize) {
	// Check the page size.
	BTreeNode.odiAssert(pageSize <= Short.MAX_VALUE, "Page size too big");

	this.pageSize = (short) pageSize;

	// Check the key size.
	BTreeNode.odiAssert(keySize <= Byte.MAX_VALUE,
		  "Key size too big");

	// keySize is stored as a byte, and the check above limits it to 127.
	this.keySize = (byte) keySize;

	// Set other instance fields.
	this.fixedSizeKeys = (flags & 1) != 0;
	this.duplicateKeys = (flags & 2) != 0;
        this.keyType = computeKeyType();

        // Move the BTree header into its placement.
        ObjectStore.migrate(this, clusterName);

        this.top = nodeFactory.createTopNode(this);
	init(top, fixedSizeKeys, keySize);
    }

    public BTreeNode getTop() {
	fetch();
	return top;
    }

    //
    // Deallocate a node.
    //
    // If no deleted node is available, then cache this node here.
    //
    void deallocateNode(BTreeNode p) {

        // Make sure that we check isSizeMaintainedInternal BEFORE dirty, since
        // dirty can change it.
	boolean maintainSize = isSizeMaintainedInternal();

        if (maintainSize) {
            ObjectStore.dirty(this);
            nodesReturned++;
        }

	//
	// Set the state of the node to show that it is deleted.  This
	// is important if this node is currently in the client's open
	// cache (e.g., if the user still has a pointer to it).
	//
	p.setNumEntries((short) -1000);

	// At most one node is cached, and only while size is maintained. This matches allocateNode,
	// which reuses the cached node only in that case. Otherwise the node is destroyed at once.
	if (freeNode == null && maintainSize) {
	    freeNode = p;
	} else {
	    ObjectStore.destroy(p);
	}
    }

    //
    // Initialize the B-Tree and its top node (root).
    //
    // This is called by the B-Tree constructor when the B-Tree
    // is initially built.
    //
    void init(BTreeNode top, boolean fixedSizeKeys, int keySize) {
	//
	// Save the top node and related fields.
	//
	this.top = top;
	this.fixedSizeKeys = fixedSizeKeys;

	BTreeNode.odiAssert(keySize <= Byte.MAX_VALUE,
		  "Key size too big");

	this.keySize = (byte) keySize;
	ObjectManager.migrate(top, Cluster.of(this));
	maybeSetTransientFields();
	this.maxNodeEntries = top.maxEntries();
    }

    //
    // Remove a key without returning its value as a performance
    // optimization.
    //
    void removeNoReturn(byte[] key)
	 throws BTreeEntryNotFoundException {

	fetch();

	BTreeNode.odiAssert(!fixedSizeKeys ||
		  BTreeNode.keyLength(key) <= keySize, "Bad key");

	remove(null, 0, top, key, false, null, false);
	// The counters change only after remove returns. A missing key throws and leaves them as they
	// were.
	if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
	    modifications++;
	    removes++;
	    size--;
	}
    }

    //
    // Remove if an ObjectReference is known for the value.
    // This optimization avoids some swizzling when deleting many thousands
    // of entries from a B-Tree.
    //
    void removeObjRef(byte[] key, ObjectReference value)
	 throws BTreeEntryNotFoundException {

	fetch();

	BTreeNode.odiAssert(!fixedSizeKeys ||
		  BTreeNode.keyLength(key) <= keySize, "Bad key");

	remove(null, 0, top, key, true, value, false);
	if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
	    modifications++;
	    removes++;
	    size--;
	}
    }

    boolean getDuplicateKeys() {
	fetch();
	return duplicateKeys;
    }

    int getModifications() {
	fetch();
	return modifications;
    }

    int getPageSize() {
	fetch();
	return pageSize;
    }

    boolean getFixedSizeKeys() {
	fetch();
	return fixedSizeKeys;
    }

    void setTop(BTreeNode top) {
        ObjectStore.dirty(this);
	this.top = top;
    }

    int getMaxNodeEntries() {
	fetch();
	return maxNodeEntries;
    }

    void incrKeyOverflows() {
        if (isSizeMaintainedInternal()) {
            ObjectStore.dirty(this);
            keyOverflows += 1;
        }
    }

    //--------------------------
    // Interface to client
    //--------------------------

    //
    // BTree.put.
    //
    private Object put(byte[] key, Object value, boolean allowDuplicateKeys,
	               boolean replace, boolean knownNewValue) {

	checkPersistent();

	BTreeNode.odiAssert(!fixedSizeKeys ||
		  BTreeNode.keyLength(key) <= keySize, "Bad key");

	ObjectReference valueRef;
	BTreeNode newChild = null;
	Object prevObject = null;
	try {
	    if (value == null) {
		valueRef = om.objRefFactory.getNull();
	    } else {
		valueRef = om.findObjRef(value, true);
		if (valueRef == null) {
		    // Replacing stores the value whether or not the key exists, and a duplicate-key search
		    // compares by value reference, so both need the reference up front. Only
		    // insertUniqueKey reaches the else branch.
		    if (replace || allowDuplicateKeys || knownNewValue) {
			ObjectStore.migrate(value, cluster);
			valueRef = om.getObjRef(value);
		    } else {
			//
			// Record the object that has no reference so it can
			// be inserted instead (if the key happened to be
			// unique), and set valueRef to null.
			//
			insertUniqueKeyObject = value;
			valueRef = null;
		    }
		}
	    }

	    //
	    // Insert the (key, value) pair into the B-Tree node cluster.
	    // Catch fields that are set by the engine as a side effect.
	    //
	    putFoundEntry = false;
	    newChild = put(null, 0, top, key, valueRef, allowDuplicateKeys,
			    replace, knownNewValue);
	    // The result is copied before the finally block clears the side-effect fields. Clearing
	    // insertUniqueKeyObject even when an exception is thrown keeps a later leaf insert from
	    // migrating a stale object.
	    prevObject = valueBeforePut;
	} finally {
	    //
	    // Clear the side effect fields.
	    //
	    insertUniqueKeyObject = null;
	    valueBeforePut = null;
	}

	//
	// If an existing entry was found, return the value that was
	// found with the key.
	//
	if (putFoundEntry) {
	    // Without replace nothing was changed, so the existing value is returned and no counter
	    // moves. For insertUniqueKey, the new value was not inserted.
	    if (!replace) {
		return prevObject;
	    } else if (value == prevObject) {
		//
		// If the client set the same (key, value) pair then return
		// it without updating the statistics.
		//
		return value;
	    }
	}

	//
	// If the B-Tree stats are being maintained, update them.
	//
	if (isSizeMaintainedInternal()) {
            // Dirty before we mess with any fields
            ObjectStore.dirty(this);

	    modifications++;
	    inserts++;

	    //
	    // Only update the size if no existing entry was found
	    //
	    if (!putFoundEntry)
		size++;
	}

	//
	// See if we need to increase the height of the tree (because the
	// root page has just split).
	//
	if (newChild != null) {
            ObjectStore.dirty(this);

	    //
	    // Swap out the old top for the new top.
	    //
	    BTreeNode oldtop = top;
	    // The new root is a branch, and its children are leaves exactly when the old root was a
	    // leaf. Each entry goes in with nullKey and then takes its child's first key through
	    // updateKey. The old root takes slot 0, since the split moved its upper half to newChild.
	    top = allocateNode(false, oldtop.getIsLeaf());
	    // heightIncreases, like heightDecreases, is counted whether or not size is maintained.
	    heightIncreases++;
	    BTreeNode.odiAssert(top.insert(nullKey,
				      om.findObjRef(oldtop, true),
				      0), "Insert failed");

	    //
	    // Update the key for the old top node.
	    //
	    top.updateKey(0, oldtop);

	    BTreeNode.odiAssert(top.insert(nullKey,
				      om.findObjRef(newChild, true),
				      1), "Insert failed");

	    //
	    // Update the key for the new child.
	    //
	    top.updateKey(1, newChild);
	}

	return prevObject;
    }

    //
    // Recursive helper function for "put".
    //
    // Arguments:
    //   parent: The parent of the node being examined.
    //   index: The index of the child under the parent that we are examining.
    //   node: The BTreeNode being examined.
    //   key: The key to be inserted.
    //   value: The value to be inserted.
    //   allowDuplicateKeys: true if duplicate keys are being allowed.
    //   replace: true if replacing the entry for an existing key is permitted.
    //   knownNewValue: true if the value is known not to be in the tree yet.
    //
    // Returns:
    //   A new child node if there was a split at this level, else null.
    //
    private BTreeNode put(BTreeNode parent, int index, BTreeNode node,
			   byte[] key, ObjectReference value,
			   boolean allowDuplicateKeys, boolean replace,
			   boolean knownNewValue) {

	//
	// Find where the key would go in this node.
	//
	int mode = node.getIsLeaf() ? 3 : 1;

	// See if we need to look at the value while searching
	boolean checkValue = allowDuplicateKeys && !knownNewValue;

	// With duplicate keys, the search includes the value so that an identical (key, value) pair is
	// found, not just any entry with the same key. A value known to be new needs only the key
	// position.
	int compIndex = checkValue
			? node.find(key, value, mode) : node.find(key, mode);

	//
	// If this is a leaf node, then add the new entry and we are done.
	//
	if (node.getIsLeaf()) {

	    // If we allow duplicate keys and know this is a new one
	    if (allowDuplicateKeys && knownNewValue) {
		// prevent compareLeafEntry from
		// trying to access an objref which is yet to be allocated
		putFoundEntry = false;
	    } else {
		putFoundEntry = node.compareLeafEntry(key,
						      allowDuplicateKeys,
						      value,
						      compIndex);
	    }
	    //
	    // If we found an entry, then set up to return the value,
	    // and replace it if that is allowed.
	    //
	    if (putFoundEntry) {
		valueBeforePut = node.getValue(compIndex);
		if (replace) {
		    node.setValue(compIndex, value);
		}
		// Returning null means no split happened, whether or not the value was replaced.
		return null;
	    }

            // The key is new, so an object held back by insertUniqueKey
            // is made persistent now and its reference is inserted.
            if (insertUniqueKeyObject != null) {
                ObjectStore.migrate(insertUniqueKeyObject, cluster);
                value = om.getObjRef(insertUniqueKeyObject);
            }
	} else {
	    //
	    // Check to see if within the first child (compIndex=-1),
	    // and reset the index to zero.
	    //
	    if (compIndex < 0)
		compIndex = 0;

	    //
	    // "nm" is the child node that the key falls within.
	    //
	    BTreeNode nm = node.getChildNode(compIndex);

	    //
	    // Recursively call this function for the child page.
	    //
	    BTreeNode newChild = put(node, compIndex, nm, key, value,
				  allowDuplicateKeys, replace, knownNewValue);

	    //
	    // Make sure that the parent knows the lowest key.
	    //
	    if (compIndex == 0
		&& node.compareKey(key, 0) <= 0) {
		// A key below the first separator goes to the first child and becomes that child's first
		// key, so separator 0 is lowered to match. nm keeps its leading entries even if it split,
		// because a split moves the upper half.
		node.updateKey(0, nm);
	    }

	    //
	    // If there was no split of the child node, then we are done.
	    //
	    if (newChild == null) {
		return null;
	    }

	    //
	    // There was a split of the child node.  Insert an entry for
	    // the new node after the split child.
	    //
	    key = newChild.getKey(0, null);
	    // The split-off child becomes a new entry of this node, keyed by its first key and placed
	    // right after the child that split. From here it is inserted, rebalanced or split just
	    // like a leaf entry.
	    value = om.findObjRef(newChild, true);
	    compIndex++;
	}

	//
	// Try to insert the (key, value) pair in this node.  If it is
	// successful, then we are done.
	//
	if (node.insert(key, value, compIndex)) {
	    return null;
	}

	// The insert failed, so node is full. The root has no siblings to rebalance with. A root split
	// is returned to the outer put, which raises the height of the tree.
	if (isSizeMaintainedInternal()) {
            // Dirty before we mess with fields
            ObjectStore.dirty(this);
            overflows++;
        }

	//
	// If this node is full, but it is not the top node, then try to
	// do some insert rebalancing with one of its siblings.
	//
	if (parent != null
	    && insertRebalance(parent, index, node, key, value, compIndex)) {
	    return null;
	}

	//
	// Couldn't do insert rebalancing, so split the current node
	// and return a new node with the second half of the entries.
	//
	return insertSplit(parent, index, node, key, value, compIndex);
    }

    //
    // Insert rebalancing function for "put".
    //
    private boolean insertRebalance(BTreeNode parent,
				    int index, BTreeNode node,
				    byte[] key, ObjectReference value, int i) {
	ObjectStore.dirty(this);

	//
	// Find out how many entries the prev and next nodes hold to
	// see if there is an insert rebalancing candidate.  A missing
	// sibling counts as full.
	//
	BTreeNode prev = null;
	// Because a missing sibling counts as full, a parent with a single child returns false and the
	// node is split instead.
	int prevNum = this.maxNodeEntries;
	if (index != 0) {
	    prev = parent.getChildNode(index - 1);
	    prevNum = prev.getNumEntries();
	}

	BTreeNode next = null;
	int nextNum = this.maxNodeEntries;
	if (index != parent.getNumEntries() - 1) {
	    next = parent.getChildNode(index + 1);
	    nextNum = next.getNumEntries();
	}

	//
	// If neither of the siblings have any room, then just return.
	//
	if (prevNum == this.maxNodeEntries && nextNum == this.maxNodeEntries)
	    return false;

	//
	// Use the sibling with fewer entries for insert rebalancing.
	//
	BTreeNode sibling = (prevNum < nextNum) ? prev : next;

	//
	// Attempt to move about 1/2 of the free space from node to the
	// insert rebalancing candidate node.
	//
	int nnum = (1 + this.maxNodeEntries
		        - sibling.getNumEntries()) / 2;

	//
	// If only a one node move is being used, then use the following
	// optimization to save CPU and bandwidth by seeing if shifting
	// this to the right sibling will insert the new entry directly.
	//
	if (nnum == 1
	    && sibling == next
	    && i == this.maxNodeEntries) {
	    node = next;
	    index++;
	    i = 0;
	} else if (nnum == 1
		   && sibling == prev
		   && i == 0) {
	    node = prev;
	    index--;
	    i = prev.getNumEntries();
	} else if (sibling == prev) {
	    //
	    // No optimization, do the move as usual.
	    // Move the stuff into the prev and modify the index within node.
	    //
	    node.moveEntries(0, prev, prev.getNumEntries(), nnum);
	    parent.updateKey(index, node);
	    i -= nnum;
	    if (i < 0) {
		node = prev;
		index--;
		i += prev.getNumEntries();
	    }
	} else {
	    //
	    // Move the stuff into the next and modify the index within node.
	    //
	    node.moveEntries(node.getNumEntries() - nnum, next, 0, nnum);
	    parent.updateKey(index + 1, next);
	    if (i > this.maxNodeEntries - nnum) {
		node = next;
		index++;
		i = i + nnum - this.maxNodeEntries;
	    }
	}

	//
	// Insert the (key, value) pair into the node where it will fit.
	//
	BTreeNode.odiAssert(i >= 0, "Bad index");
	// index and node now name whichever node receives the entry. A following insert at position 0
	// therefore refreshes the separator of that node.
	BTreeNode.odiAssert(node.insert(key, value, i), "Insert failed");

	//
	// Update the key entry in the parent node if the first entry has
	// been replaced.
	//
	if (i == 0)
	    parent.updateKey(index, node);

	return true;
    }

    //
    // Page splitting function for "put".
    //
    private BTreeNode insertSplit(BTreeNode parent,
				  int index,
				  BTreeNode node,
				  byte[] key,
				  ObjectReference value,
				  int i) {
	ObjectStore.dirty(this);

	boolean nodeIsLeaf = node.getIsLeaf();
	BTreeNode newNode = allocateNode(nodeIsLeaf,
					 (nodeIsLeaf) ? false
					         : node.getChildNode(0).getIsLeaf());

	//
	// Determine how many record to move to the split page.
	//
	int nnum = this.maxNodeEntries / 2;

	//
	// Split this node, putting the second half of the entries in newNode.
	//
	node.moveEntries(this.maxNodeEntries - nnum, newNode, 0, nnum);

	//
	// Insert the (key, value) pair into the node where it will fit.
	//
	int nodeNumEntries = node.getNumEntries();

	// Positions at or past the entries left in node belong in newNode. With 5 left, i 7 becomes
	// index 2 of newNode.
	if (i >= nodeNumEntries) {
	    node = newNode;
	    index++;
	    i -= nodeNumEntries;
	}

	BTreeNode.odiAssert(i >= 0, "Bad index");
	BTreeNode.odiAssert(node.insert(key, value, i), "Insert failed");

	//
	// If the entry went to the front of the original node and there
	// is a parent, update the parent's key for that node.
	//
	if (parent != null && i == 0 && node != newNode) {
	    // Only the front of the original node needs this. The first key of newNode reaches the
	    // parent through the caller, which inserts newNode keyed by that key. When there is no
	    // parent, it reaches the new root instead.
	    parent.updateKey(index, node);
	}

	//
	// Return with the new node to be added to the parent.
	//
	return newNode;
    }

    //
    // BTree.remove.
    //
    //  If compareValue is true, then compare both the key and the value
    // when removing.  If the key is not found, or optionally also the
    // value, then we throw an exception.
    //
    //  If returnValue is true, then the value of the removed entry is
    // returned, otherwise null is returned.
    //
    private Object remove(BTreeNode parent, int index,
			   BTreeNode node, byte[] key, boolean compareValue,
			   ObjectReference valueref, boolean returnValue)
	    throws BTreeEntryNotFoundException {

	//
	// Find where the key would go in this node.
	//
	int mode = node.getIsLeaf() ? 2 : 1;

	// see if we need to look at the value while searching
	int compIndex = !compareValue
			? node.find(key, mode) : node.find(key, valueref, mode);

	//
	// Take care of the case where the key is not found.  If this is
	// a leaf node we are toast.  If this is a branch node, then the
	// key belongs in the first child.
	//
	if (compIndex < 0) {
	    if (node.getIsLeaf()) {
		throw new BTreeEntryNotFoundException();
	    } else {
		compIndex = 0;
	    }
	}

	// At a leaf, compIndex is the matched entry. At a branch it is the child slot, which is
	// removed below only when that child was merged away.
	Object toReturn = null;
	if (node.getIsLeaf()) {
	    if (returnValue) {
		toReturn = node.getValue(compIndex);
	    }
	} else {
	    //
	    // "nm" is the child node that the key falls within.
	    //
	    BTreeNode nm = node.getChildNode(compIndex);

	    //
	    // See if this key is the first key in the target leaf node.
	    // If it is, then we will need to change the key in any
	    // parent node that points to this node.
	    //
	    boolean updateParent = (node.compareKey(key, compIndex) <= 0);

	    //
	    // Recursively call this function for the child page.
	    //
	    toReturn = remove(node, compIndex, nm,
			      key, compareValue, valueref,
			      returnValue);

	    //
	    // Update the parent for the child if necessary.
	    //
	    if (updateParent) {
		// updateParent was taken before the recursion, while the separator still held the child's
		// old first key. If the removed key was at or below it, the child's first key may have
		// changed.
		node.updateKey(compIndex, nm);
	    }

	    //
	    // If this node was not under filled, then we do not need
	    // to do any balancing and we are done.
	    //
	    if (nm.getNumEntries() >= this.maxNodeEntries / 2) {
		// The underflow limit is maxNodeEntries / 2. With 10, a child left with 4 or fewer entries
		// is rebalanced or merged.
		return toReturn;
	    }

	    //
	    // One of our nodes was under filled because of the remove.
	    //
	    if (isSizeMaintainedInternal()) {
                ObjectStore.dirty(this);
		underflows++;
            }

	    //
	    // Try to do some underflow rebalancing.
	    //
	    int nIndex = underflowRebalance(node, compIndex, nm);

	    //
	    // If underflow rebalancing worked, then we are done.
	    //
	    if (nIndex < 0) {
		return toReturn;
	    } else {
		//
		// Underflow could not be avoided by rebalancing,
		// so all entries in the node will be "moved" to an adjacent
		// sibling.
		//
		BTreeNode nm2 = node.getChildNode(nIndex);

		//
		// Move all of the entries in nm to nm2.
		//
		nm.moveEntries(0, nm2,
			       (nIndex < compIndex) ? nm2.getNumEntries()
					            : 0,
			       nm.getNumEntries());

		//
		// When merging into the right sibling, update its key.
		//
		if (nIndex > compIndex) {
		    // Merging into the right sibling prepends nm's entries, which changes nm2's first key.
		    // A merge into the left sibling appends and leaves that key alone. Either way nm ends
		    // up empty, and the removal below drops its slot from this node.
		    node.updateKey(nIndex, nm2);
		}
	    }
	}

	//
	// Remove the index entry.
	//
	node.remove(compIndex);

	//
	// If we are removing the lowest entry then update the parent
	// key accordingly.
	//
	if (parent != null && compIndex == 0)
	    parent.updateKey(index, node);

	//
	// If this is the top node and it has only one entry left, then
	// we can decrement the height and get rid of the top node.
	//
	if (parent == null && (node.getNumEntries() == 1
			       && !node.getIsLeaf())) {
            // A root leaf stays in place even when it becomes empty. Only a branch root down to
            // one child is replaced by that child.
            ObjectStore.dirty(this);
	    heightDecreases++;

	    // node is the root here, since only the outermost call passes a null parent. newtop is
	    // read before deallocateNode marks the old root's entry count as -1000.
	    BTreeNode newtop = node.getChildNode(0);
	    deallocateNode(top);
	    top = newtop;
        }

	return toReturn;
    }

    //
    // Underflow rebalancing function for "remove".
    //
    // Returns the index of the sibling to merge with, or -1 if
    // rebalancing succeeded.
    //
    private int underflowRebalance(BTreeNode parent, int index,
				   BTreeNode node) {
	ObjectStore.dirty(this);

	//
	// Find the number of entries in the previous and next nodes to
	// see if there is an underflow rebalancing candidate.
	//
	BTreeNode prev = null;
	// Unlike insert rebalancing, a missing sibling counts as empty here, so it is never picked as
	// a donor. In the merge case, a count of 0 selects the other side.
	int prevNum = 0;
	if (index != 0) {
	    prev = parent.getChildNode(index - 1);
	    prevNum = prev.getNumEntries();
	}

	BTreeNode next = null;
	int nextNum = 0;
	if (index != parent.getNumEntries() - 1) {
	    next = parent.getChildNode(index + 1);
	    nextNum = next.getNumEntries();
	}

	//
	// Calculate the minimum number of entries that can be in any node
	// before it underflows.
	//
	int underflowLen = this.maxNodeEntries / 2;

	//
	// If neither sibling has the resources to do underflow rebalancing,
	// then return so they can be merged.
	//
	if (prevNum <= underflowLen && nextNum <= underflowLen) {
	    // Both siblings are at or below the limit, so the node merges into the one with fewer
	    // entries, or the next one on a tie.
	    BTreeNode.odiAssert(nextNum != 0 || prevNum != 0, "No siblings");

	    if (nextNum == 0)
		return index - 1;
	    if (prevNum == 0)
		return index + 1;

	    //
	    // Calculate the index of the node that we would merge in if we
	    // have to merge.
	    //
	    int mergeNodeIndex =
		(prevNum < nextNum) ? (index - 1) : (index + 1);

	    return mergeNodeIndex;
	}

	//
	// Find which sibling has the most resources.
	//
	BTreeNode sibling = (prevNum > nextNum) ? prev : next;

	//
	// Attempt to move 1/2 of the resources from sibling to node.
	//
	int nnum = (1 + sibling.getNumEntries()
		              - node.getNumEntries()) / 2;

	// The donor is the sibling with more entries, and next wins a tie. nnum is half the gap,
	// rounded up: a sibling of 8 and a node of 4 gives (1 + 8 - 4) / 2 = 2, leaving 6 and 6.
	// Taking from the end of prev changes node's first key. Taking from the front of next changes
	// next's first key. The matching separator is refreshed in each case.
	if (sibling == prev) {

	    //
	    // Move the entries from prev to node.
	    //
	    prev.moveEntries(prev.getNumEntries() - nnum, node, 0, nnum);
	    parent.updateKey(index, node);
	} else {

	    //
	    // Move the entries from next to node.
	    //
	    next.moveEntries(0, node, node.getNumEntries(), nnum);
	    parent.updateKey(index + 1, next);
	}

	return -1;
    }

    //
    // Remove all entries in and below the given node, deallocating
    // all of its descendant nodes.
    //
    private void clear(BTreeNode p) {
        ObjectStore.dirty(this);

	//
	// Delete all child nodes for a branch node.
	//
	if (!p.getIsLeaf()) {

	    //
	    // Scan through all of the entries in this node.
	    //
	    for (int i = 0; i < p.getNumEntries(); i++) {

		//
		// Recursively call this function for each child.
		//
		BTreeNode child = p.getChildNode(i);
		// Each subtree is emptied before its root is deallocated. p keeps its child entries until
		// p.clear(), so getChildNode(i) stays valid through the loop. p itself is only emptied
		// here, never deallocated.
		clear(child);

		//
		// Deallocate child node.
		//
		deallocateNode(child);
	    }
	}

	//
	// Delete all the entries in the node.
	//

	p.clear();
    }

    //
    // Allocation function for nodes.
    //
    // If a deleted node is available in the B-Tree, then it is recycled.
    //
    private BTreeNode allocateNode(boolean isLeaf,
				   boolean childrenAreLeaves) {

	boolean isSizeMaintained = isSizeMaintainedInternal();

        if (isSizeMaintained) {
            ObjectStore.dirty(this);
            nodesAllocated++;
        }

	//
	// Check to see if there is a deleted node in the btree.
	//
	if (freeNode != null
	    && isSizeMaintained
	    && freeNode.getIsLeaf() == isLeaf) {

	    //
	    // Use the deleted node in the B-Tree.
	    //
	    BTreeNode p = freeNode;
	    // The cached node is reused only for the same leaf or branch kind; otherwise it stays
	    // cached and a fresh node is created. Its entry count is reset here from the deleted
	    // marker to 0.
	    freeNode = null;
	    p.setNumEntries((short) 0);
	    p.setChildrenAreLeaves(childrenAreLeaves);

	    nodesAllocatedFromCache++;
	    return p;
	}

	//
	// There is no free node, so create one.
	//
	BTreeNode p = nodeFactory.createNode(this, top, isLeaf);
	ObjectManager.migrate(p, cluster);
	p.setChildrenAreLeaves(childrenAreLeaves);

	return p;
    }

    //
    // A method to ensure that the transient fields have the proper
    // cached values.
    //
    private void maybeSetTransientFields() {
	// keyBuffer doubles as the marker that the transient fields are set, so this runs once per
	// in-memory instance. It is reached from init for a new tree and from postInitializeContents
	// after a fetch.
	if (keyBuffer != null) {
	    return;
	}

	keyBuffer = new byte[this.keySize];

	cluster = Cluster.of(this);
        this.keyType = computeKeyType();
	this.om = (ObjectManager) cluster.getSession();

	leafNodeAFTypecode = om.getClassAFTypeCode(
	                          nodeFactory.newNodeClassName(this, top, true));
	nonLeafNodeAFTypecode = om.getClassAFTypeCode(
	                             nodeFactory.newNodeClassName(this, top, false));
    }

    private void checkPersistent() {
	if (!ObjectStore.isPersistent(this)) {
	    throw new ObjectNotFoundException(
		"Attempt to use a B-tree that was created in an aborted " +
		"transaction or after the database containing it was " +
		"closed with retainAsTransient set to true.");
	}
    }

    private boolean isSizeMaintainedInternal() {
	return ((extraInt1 & DONT_MAINTAIN_SIZE) == 0);
    }

    private KeyType computeKeyType() {
        ReferenceType TOP_NODE_TYPE = getTopNodeType();

        // Fixed-size keys must be 4 or 8 bytes. Variable-size keys need a 4- or 8-byte local top
        // node reference type. Anything else throws.
        if (fixedSizeKeys) {
            if (keySize == 4) {
                return KeyType.KEY_4BYTE;
            } else if (keySize == 8) {
                return KeyType.KEY_8BYTE;
            }
        } else {
            if (TOP_NODE_TYPE == ReferenceType.REF_4BYTE_LOCAL) {
                return KeyType.VARKEY_4BYTEREF;
            } else if (TOP_NODE_TYPE == ReferenceType.REF_8BYTE_LOCAL) {
                return KeyType.VARKEY_8BYTEREF;
            }
        }

        throw new UnsupportedOperationException("not implemented for keySize = " + keySize);
    }

    ReferenceType getTopNodeType() {
        return ReferenceType.DEFAULT;
    }

    private void computeSize() {
	//
	// Find the leftmost leaf node in this B-Tree.
	//
	BTreeNode p = top;
	while (!p.getIsLeaf()) {
	    p = p.getChildNode(0);
	}

	//
	// Walk the chain of leaf nodes, adding up their entries.
	//
	BTreeLeafNode leaf = (BTreeLeafNode) p;
	// size is written directly. size() and maintainSize(true) rely on this to refresh a stale
	// count.
	size = 0;
	for (;;) {

	    // Whether the leaf was hollow is read before getNumEntries touches it. Only leaves brought
	    // in by this walk are evicted, so a long leaf chain does not stay in the cache.
	    boolean hollow = leaf.ODIgetState() < 0;

	    //
	    // Add the number of index entries in a leaf node to the size.
	    //
	    size += leaf.getNumEntries();

	    Reference nextRef = leaf.getNextLeafRef();

	    // A null next-leaf reference marks the rightmost leaf.
	    if (nextRef == leaf.REFTYPE().NULL()) {
		break;
	    }

	    // Evict leaves that were not already fetched before the walk.
	    if (hollow) {
		ObjectStore.evict(leaf, 2);
	    }

	    leaf = (BTreeLeafNode)nextRef.resolve(cluster, leafNodeAFTypecode);
	}
    }

    //////////////////////////////////////////
    // Initialize contents and related methods
    //////////////////////////////////////////

    public void initializeContents(GenericObject genericObject) {
	// These indices must match the FIELD_INDEX numbers in the declarations and the indices used by
	// flushContents.
	this.size = genericObject.getIntField(1, __ODIclassInfo);
	this.modifications = genericObject.getIntField(2, __ODIclassInfo);
	this.top = (BTreeNode)genericObject.getClassField(3, __ODIclassInfo);
	this.freeNode = (BTreeNode)genericObject.getClassField(4, __ODIclassInfo);
	this.pageSize = genericObject.getShortField(5, __ODIclassInfo);
	this.maxNodeEntries = genericObject.getShortField(6, __ODIclassInfo);
	this.keySize = genericObject.getByteField(7, __ODIclassInfo);
	this.fixedSizeKeys = genericObject.getBooleanField(8, __ODIclassInfo);
	this.duplicateKeys = genericObject.getBooleanField(9, __ODIclassInfo);
	this.extraByte = genericObject.getByteField(10, __ODIclassInfo);
	this.extraInt1 = genericObject.getIntField(11, __ODIclassInfo);
	this.extraInt2 = genericObject.getIntField(12, __ODIclassInfo);
	this.extraObject1 = genericObject.getClassField(13, __ODIclassInfo);
	this.extraObject2 = genericObject.getClassField(14, __ODIclassInfo);
	this.inserts = genericObject.getIntField(15, __ODIclassInfo);
	this.overflows = genericObject.getIntField(16, __ODIclassInfo);
	this.nodesAllocated = genericObject.getIntField(17, __ODIclassInfo);
	this.nodesAllocatedFromCache = genericObject.getIntField(18, __ODIclassInfo);
	this.heightIncreases = genericObject.getIntField(19, __ODIclassInfo);
	this.removes = genericObject.getIntField(20, __ODIclassInfo);
	this.underflows = genericObject.getIntField(21, __ODIclassInfo);
	this.nodesReturned = genericObject.getIntField(22, __ODIclassInfo);
	this.heightDecreases = genericObject.getIntField(23, __ODIclassInfo);
	this.keyOverflows = genericObject.getIntField(24, __ODIclassInfo);
    }
    public void flushContents(GenericObject genericObject) {
	genericObject.setIntField(1, size, __ODIclassInfo);
	genericObject.setIntField(2, modifications, __ODIclassInfo);
	genericObject.setClassField(3, top, __ODIclassInfo);
	genericObject.setClassField(4, freeNode, __ODIclassInfo);
	genericObject.setShortField(5, pageSize, __ODIclassInfo);
	genericObject.setShortField(6, maxNodeEntries, __ODIclassInfo);
	genericObject.setByteField(7, keySize, __ODIclassInfo);
	genericObject.setBooleanField(8, fixedSizeKeys, __ODIclassInfo);
	genericObject.setBooleanField(9, duplicateKeys, __ODIclassInfo);
	genericObject.setByteField(10, extraByte, __ODIclassInfo);
	genericObject.setIntField(11, extraInt1, __ODIclassInfo);
	genericObject.setIntField(12, extraInt2, __ODIclassInfo);
	genericObject.setClassField(13, extraObject1, __ODIclassInfo);
	genericObject.setClassField(14, extraObject2, __ODIclassInfo);
	genericObject.setIntField(15, inserts, __ODIclassInfo);
	genericObject.setIntField(16, overflows, __ODIclassInfo);
	genericObject.setIntField(17, nodesAllocated, __ODIclassInfo);
	genericObject.setIntField(18, nodesAllocatedFromCache, __ODIclassInfo);
	genericObject.setIntField(19, heightIncreases, __ODIclassInfo);
	genericObject.setIntField(20, removes, __ODIclassInfo);
	genericObject.setIntField(21, underflows, __ODIclassInfo);
	genericObject.setIntField(22, nodesReturned, __ODIclassInfo);
	genericObject.setIntField(23, heightDecreases, __ODIclassInfo);
	genericObject.setIntField(24, keyOverflows, __ODIclassInfo);
    }
    public void clearContents() {
	this.size = 0;
	this.modifications = 0;
	this.top = null;
	this.freeNode = null;
	this.pageSize = (short)0;
	this.maxNodeEntries = (short)0;
	this.keySize = (byte)0;
	this.fixedSizeKeys = false;
	this.duplicateKeys = false;
	this.extraByte = (byte)0;
	this.extraInt1 = 0;
	this.extraInt2 = 0;
	this.extraObject1 = null;
	this.extraObject2 = null;
	this.inserts = 0;
	this.overflows = 0;
	this.nodesAllocated = 0;
	this.nodesAllocatedFromCache = 0;
	this.heightIncreases = 0;
	this.removes = 0;
	this.underflows = 0;
	this.nodesReturned = 0;
	this.heightDecreases = 0;
	this.keyOverflows = 0;
    }
    public void preFlushContents() {
    }
    public void preClearContents() {
    }
    public void postInitializeContents() {
        maybeSetTransientFields();
    }
    // Child nodes, the top node and the free node are destroyed
    // explicitly along with the B-Tree.
    public void preDestroyPersistent() {
        // Clear the data and deallocate all child nodes.
        clear();
        // Destroy the top.
        ObjectStore.destroy(top);
        // Destroy the free node.
        ObjectStore.destroy(freeNode);
    }

    //--------------------------
    // BTree interface
    //--------------------------

    public Object get(byte[] key) throws BTreeEntryNotFoundException {

	fetch();

	checkPersistent();

	BTreeNode.odiAssert(!fixedSizeKeys ||
		  BTreeNode.keyLength(key) <= keySize, "Bad key");

	//
	// Navigate down through the nodes searching for the key.
	//
	BTreeNode p = top;
	for (;;) {
	    //
	    // Find the entry for the key in this node.
	    //
	    int compIndex = p.find(key, p.getIsLeaf() ? 2 : 1);

	    //
	    // The key is not in the tree.
	    //
	    if (compIndex < 0) {
		throw new BTreeEntryNotFoundException();
	    }

	    if (debug) {
		System.out.println("Now getting value at index " + compIndex);
	    }

	    Object value = p.getValue(compIndex);
	    if (p.getIsLeaf()) {
		return value;
	    }

	    // At branch nodes the value is the child node.
	    p = (BTreeNode) value;
	}
    }

    public boolean containsKey(byte[] key) {
	fetch();

	checkPersistent();

	BTreeNode.odiAssert(!fixedSizeKeys
		  || BTreeNode.keyLength(key) <= keySize, "Bad key");

	//
	// Navigate down through the nodes searching for the key.
	//
	BTreeNode p = top;
	for (;;) {
	    //
	    // Find the entry for the key in this node.
	    //
	    int compIndex = p.find(key, p.getIsLeaf() ? 2 : 1);

	    //
	    // Check to see if the key has been found.
	    //
	    if (compIndex < 0) {
		return false;
	    }

	    //
	    // Adjust depending on whether we are at a leaf or not.
	    //
	    if (p.getIsLeaf()) {
		return true;
	    }

	    p = p.getChildNode(compIndex);
	}
    }

    public boolean contains(byte[] key, Object value) {
	fetch();

	checkPersistent();

	BTreeNode.odiAssert(!fixedSizeKeys
		  || BTreeNode.keyLength(key) <= keySize, "Bad key");

ObjectReference valueRef;
if (value == null) {
valueRef = om.objRefFactory.getNull();
} else {
        // A value with no existing reference is treated as absent, since stored values are held by
        // reference.
        valueRef = om.findObjRef(value, false);
        if (valueRef == null) {
                return false;
        }
}

	//
	// Navigate down through the nodes searching for the key.
	//
	BTreeNode p = top;
	for (;;) {
	    //
	    // Find the entry for the key and value in this node.
	    //
	    int compIndex = p.find(key, valueRef, p.getIsLeaf() ? 2 : 1);

	    //
	    // Check to see if the key has been found.
	    //
	    if (compIndex < 0) {
		return false;
	    }

	    //
	    // Adjust depending on whether we are at a leaf or not.
	    //
	    if (p.getIsLeaf()) {
		return true;
	    }

	    p = p.getChildNode(compIndex);
	}
    }

    public Object put(byte[] key, Object value) {
	fetch();
	// replace is true, so an existing entry for the key receives the new value. With duplicate
	// keys allowed, whether an entry counts as existing is decided with the value included.
	return put(key, value, duplicateKeys, true, false);
    }

    public void insertKnownNewValue(byte[] key, Object value) {
	fetch();
	// The duplicate search by value is skipped, and the value is made persistent before insertion.
	put(key, value, duplicateKeys, false, true);
    }

    public Object insertUniqueKey(byte[] key, Object value) {
	fetch();
	// Duplicates are refused even in a tree that allows them. An existing key returns its value
	// and leaves the entry unchanged.
	return put(key, value, false, false, false);
    }

    public int size() {
	fetch();

	checkPersistent();

	// Without size maintenance, every call rebuilds the count by walking all leaves. sizeEstimate
	// returns the stored value instead, which can then be stale.
	if (!isSizeMaintainedInternal()) {
	    computeSize();
	}

	return this.size;
    }

    public int sizeEstimate() {
	fetch();

	checkPersistent();
	return this.size;
    }

    public boolean isSizeMaintained() {
	fetch();

	checkPersistent();
	return isSizeMaintainedInternal();
    }

    public void maintainSize(boolean shouldMaintain) {

	ObjectStore.dirty(this);

	checkPersistent();

	//
	// If we are going to turn on size maintenance, then we will need
	// to recompute the size of the BTree to make sure that it is
	// accurate.  If size maintenance is already turned on, then don't
	// do anything because it will slow things down.
	//
	if (!shouldMaintain) {
	    // Turning maintenance off only sets the bit. size and the statistic counters stop changing
	    // until it is turned back on, and at that point size is recomputed. Turning it on while it
	    // is already on skips the walk.
	    extraInt1 |= DONT_MAINTAIN_SIZE;
	} else if ((extraInt1 & DONT_MAINTAIN_SIZE)
		   != 0) {
	    extraInt1 &= ~DONT_MAINTAIN_SIZE;
	    computeSize();
	}
    }

    public Object remove(byte[] key) throws BTreeEntryNotFoundException {

	fetch();

	checkPersistent();

	BTreeNode.odiAssert(!fixedSizeKeys
		  || BTreeNode.keyLength(key) <= keySize, "Bad key");

	Object toReturn = remove(null, 0, top, key, false, null, true);

	if (isSizeMaintainedInternal()) {
	    ObjectStore.dirty(this);

	    modifications++;
	    removes++;
	    size--;
	}
	return toReturn;
    }

    public void remove(byte[] key, Object value)
	    throws BTreeEntryNotFoundException {

	fetch();

	checkPersistent();

	ObjectReference valueRef;
	if (value == null) {
	    valueRef = om.objRefFactory.getNull();
	} else {
	    // A value with no reference cannot match a stored entry, so the remove fails without
	    // searching.
	    valueRef = om.findObjRef(value, false);
	    if (valueRef == null) {
		throw new BTreeEntryNotFoundException();
	    }
	}
	removeObjRef(key, valueRef);
    }

    public void clear() {

	ObjectStore.dirty(this);

	checkPersistent();

	//
	// Make sure that the entries are cleared even if the root
	// is a leaf node.
	//
	clear(this.top);

	//
	// If the root is a branch node, then create a new root and
	// deallocate the old one.
	//
	if (!this.top.getIsLeaf()) {
	    // The emptied branch root is replaced by a fresh leaf root. allocateNode runs before
	    // deallocateNode. While size is maintained, a leaf cached during the clear can therefore
	    // become the new root, and the old root then takes the cache slot.
	    BTreeNode oldtop = this.top;
	    this.top = allocateNode(true, false);
	    deallocateNode(oldtop);
	}

	//
	// Update statistical information.
	//
	modifications++;

	//
	// Reset the size of the BTree to zero.
	//
	size = 0;
    }

    public BTreeIterator iterator() {
	checkPersistent();
	return new BTreeIteratorImpl(this, false);
    }

    public BTreeIterator reverseIterator() {
	checkPersistent();
	return new BTreeIteratorImpl(this, true);
    }

    public BTreeIterator iterator(byte[] startAtKey) {
	checkPersistent();
	return new BTreeIteratorImpl(this, startAtKey, false);
    }

    public BTreeIterator reverseIterator(byte[] startAtKey) {
	checkPersistent();
	return new BTreeIteratorImpl(this, startAtKey, true);
    }

    public byte[] getFirstKey() {
	fetch();

	checkPersistent();

	//
	// Scan down through the branch nodes to find the leftmost leaf.
	//
	BTreeNode p = this.top;
	while (!p.getIsLeaf()) {
	    p = p.getChildNode(0);
	}

	// Return the first key.
	// The B-Tree could be completely empty.
	return p.getNumEntries() > 0 ? p.getKey(0, null) : null;
    }

    public byte[] getLastKey() {
	fetch();

	checkPersistent();

	//
	// Scan down through the branch nodes to find the rightmost leaf.
	//
	BTreeNode p = this.top;
	while (!p.getIsLeaf()) {
	    p = p.getChildNode(p.getNumEntries() - 1);
	}

	// Return the last key.
	// The B-Tree could be completely empty.
	return p.getNumEntries() > 0
		   ? p.getKey(p.getNumEntries() - 1, null) : null;
    }

    public int getKeySize() {
	fetch();
	return this.keySize;
    }


    //
    // A version that does no fetch.
    //
    int getKeySizeInternal() {
	// Callers must already have fetched this object.
	return this.keySize;
    }

    public boolean hasFixedSizeKeys() {
	ObjectStore.fetch(this);
	return this.fixedSizeKeys;
    }

    public boolean checkValid(PrintStream ps) {
	fetch();

	checkPersistent();

	return top.checkValid(ps, null);
    }


    // Prints out statistical information.
    public void printStats(PrintStream out) {
	fetch();

	checkPersistent();

	out.println("Size:                        " + size + "\n" +
		"Modifications:               " + modifications + "\n" +
		"Page size:                   " + pageSize + "\n" +
		"Max node entries:            " + maxNodeEntries + "\n" +
		"Key size:                    " + keySize + "\n" +
		"Fixed size keys:             " + fixedSizeKeys + "\n" +
		"Duplicate keys:              " + duplicateKeys + "\n" +
		"Inserts:                     " + inserts + "\n" +
		"Overflows:                   " + overflows + "\n" +
		"Nodes allocated:             " + nodesAllocated + "\n" +
		"Nodes allocated from cache:  " + nodesAllocatedFromCache + "\n" +
		"Height increases:            " + heightIncreases +"\n" +
		"Removes:                     " + removes + "\n" +
		"Underflows:                  " + underflows + "\n" +
		"Nodes returned:              " + nodesReturned + "\n" +
		"Height decreases:            " + heightDecreases + "\n" +
		"Key overflows:               " + keyOverflows + "\n" +
		"Is size maintained:          " + isSizeMaintainedInternal());
    }

    // Prints out the contents of the B-Tree, starting at the top node.
    public void printContents(PrintStream out) {
	fetch();

	checkPersistent();

	top.printContents(out, 0);
    }
}
