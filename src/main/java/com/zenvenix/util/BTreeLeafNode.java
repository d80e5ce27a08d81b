/*
 * Implements the leaf level of a persistent B-tree, where each node holds keys and
 * object-reference values and is chained to its neighbours through nextLeaf and prevLeaf, so
 * leaves form a doubly linked list in key order. The two links are kept as lazy reference fields 3
 * and 4 of the stored generic object: initializeContents reads them and flushContents writes them,
 * each around the base node's own fields. Each change to a link goes through dirty(), so the node
 * gets written back. updateAfterInsert splices a new leaf into the list beside a sibling found in
 * the parent, deallocate unlinks it, and the validate methods check the links in traversal order
 * through a shared BTreeCheckValidInfo.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

import java.io.PrintStream;

/**
 * Leaf BTree node
 */

public abstract class BTreeLeafNode extends BTreeNode {
    // fields to be persisted
    private transient Reference nextLeaf;
    private transient Reference prevLeaf;

    protected BTreeLeafNode(BTreeImpl btree) {
        super(btree);
    }

    public BTreeLeafNode(ClassInfo ci) {
        super(ci);
    }

    public BTreeLeafNode() {}

    @Override
    int headerSize() {
        // Room for two references of the tree's reference type; with 8-byte references the header
        // grows by 16 bytes.
        return super.headerSize() + 2 * REFTYPE().size(); // account for:
                                                          // nextLeaf
                                                          // prevLeaf
    }

    @Override
    public final boolean getIsLeaf() {
        return true;
    }

    static Field[] getDynamicFields(ReferenceType rt, KeyType kt) {
        // The order here (nextLeaf, then prevLeaf) must match the field positions used in
        // initializeContents and flushContents.
        return new Field[] {
            Field.createLazyReference("nextLeaf", rt),
            Field.createLazyReference("prevLeaf", rt)
        };
    }

    /**
     * Must be declared before the next field, because static initializers run in textual order and
     * would otherwise pass null.
     */
    private static Field[] fields = new Field[0];
    private static ClassInfo myLeafOdiClassInfoInstance = 
        BTreeNode.getClassInfo("com.zenvenix.util.BTreeLeafNode", BTreeLeafNode.fields);

    static ClassInfo getClassInfo(Class klass, ReferenceType rt, KeyType kt) {
        return getClassInfo(klass.getName(), rt, kt);
    }

    static ClassInfo getClassInfo(String className, ReferenceType rt, KeyType kt) {
        // Base node fields come first and the leaf links are appended; if the base supplied three
        // fields, nextLeaf would land at position 3 and prevLeaf at 4.
        Field[] f1 = BTreeNode.getDynamicFields(rt, kt);
        Field[] f2 = getDynamicFields(rt, kt);
        Field[] fields = new Field[f1.length + f2.length];
        int i;
        for (i = 0; i < f1.length; i++) {
            fields[i] = f1[i];
        }
        for (i = 0; i < f2.length; i++) {
            fields[i + f1.length] = f2[i];
        }
        return BTreeNode.getClassInfo(className, fields);
    }

    /**
     * implements BTreeNode.initializeContents
     */
    @Override
    public void initializeContents(GenericObject go) {
        // Base fields are loaded first, so the node's keys and values exist before its links are
        // read.
        super.initializeContents(go);

        // nextLeaf
        nextLeaf = go.getLazyReferenceField(3, 
                                            getClassInfo(), REFTYPE());
        // prevLeaf
        prevLeaf = go.getLazyReferenceField(4, 
                                            getClassInfo(), REFTYPE());
    }
    
    /**
     * implements BTreeNode.flushContents
     */
    @Override
    public void flushContents(GenericObject go) {
        // nextLeaf
        go.setLazyReferenceField(3, nextLeaf, 
                                 getClassInfo(), REFTYPE());
        // prevLeaf
        go.setLazyReferenceField(4, prevLeaf, 
                                 getClassInfo(), REFTYPE());
        super.flushContents(go);
    }

    /**
     * implements BTreeNode.clearContents
     */
    @Override
    public void clearContents() {
        // Resets only the two links to the null reference of the current reference type.
        nextLeaf = REFTYPE().NULL();
        prevLeaf = REFTYPE().NULL();
    }

    //
    //
    // protected methods
    //
    //

    /**
     * @param index index of the entry to remove.
     */
    @Override
    protected void remove(int index) {
        // Marks the node modified before any slot is changed, so the shifted entries are written
        // back.
        dirty();
        if (BTreeImpl.debug) {
            System.out.println("Removing lazyref value " + values[index] + " at index " + index);
        }
        if (BTreeImpl.debug) {
            System.out.println("Destroying key at index " + index + " for leaf node");   
        }
        // Keys are stored back to back in one array, so key i starts at byte offset i * key size.
        KEYTYPE().destroy(keys, index * KEYTYPE().size(), true, btree);
        // shift keys/values down one
        if (numEntries > index + 1) {
            // With 5 entries and index 1, entries 2..4 move to 1..3; for the last index nothing
            // moves and only its slot is cleared.
            copyEntries(index + 1, this, index, numEntries - index - 1);
        }
        clearEntries(numEntries - 1, 1);
        --numEntries;      
    }    

    @Override
    protected void deallocate() {
        // Links are compared by identity with the null reference, so each neighbour is resolved
        // only when it exists; the previous and next leaves are joined to each other, bypassing
        // this one.
        if (prevLeaf != REFTYPE().NULL()) {
            BTreeLeafNode p = (BTreeLeafNode) prevLeaf.resolve(btree.cluster, btree.leafNodeAFTypecode);
            p.setNextLeafRef(nextLeaf);
        }        
        if (nextLeaf != REFTYPE().NULL()) {
            BTreeLeafNode p = (BTreeLeafNode) nextLeaf.resolve(btree.cluster, btree.leafNodeAFTypecode);
            p.setPrevLeafRef(prevLeaf);
        }        
        // Clears this node's own links after the neighbours are rejoined, before the base class
        // frees it.
        setNextLeafRef(REFTYPE().NULL());
        setPrevLeafRef(REFTYPE().NULL());
        super.deallocate();
    }

    @Override
    protected BTreeNode init() { 
        // The base init runs first; returning this lets callers chain initialization.
        super.init();
        prevLeaf = REFTYPE().NULL();
        nextLeaf = REFTYPE().NULL();        
        return this;
    } 

    @Override
    protected boolean compareValue(int index, ObjectReference newValue, byte[] ignored) {
        // A null or null-reference value matches only a slot holding the null reference; the key
        // buffer is not used for leaves.
        if (newValue == null || ObjRefUtils.isNull(newValue)) {
            return values[index] == REFTYPE().NULL();
        } else {
            return values[index].equalsObjectReference(newValue);
        }
    }

    @Override
    void insertKey(byte[] key, int index) {
        // A leaf stores the key directly at the given slot; updateInsertedValue below has nothing
        // to adjust.
        setKey(index, key);
    }
    
    @Override
    public void updateInsertedValue(int newIndex) {
    }
    
    // A node has been inserted into parent at childIndex.
    // Update its leaf links to reflect the new neighbors.
    @Override
    void updateAfterInsert(BTreeNode parent, int childIndex) {
        // A new leaf needs a sibling in the parent to find its neighbours, unless the parent is
        // the root with this as its only child.
        odiAssert(parent.numEntries > 1 || parent == btree.getTop(), "No other leaves");
        if (childIndex == parent.numEntries - 1) {
            // This was inserted on end.  
            // The childIndex-1 node becomes the previous leaf of the new node.
            // Make nextLeaf in new node point to what that node's nextLeaf was pointing to.
            if (childIndex != 0) {
                // Inserted at the end, so the child just to its left is the new predecessor; its
                // old successor, possibly under another parent, becomes this node's successor.
                BTreeLeafNode p = (BTreeLeafNode) parent.getChildNode(childIndex - 1);
                setPrevLeaf(p);
                // p's old next link is copied before p.setNextLeaf overwrites it; doing it later
                // would make this node point to itself.
                setNextLeafRef(p.getNextLeafRef());
                if (p.getNextLeafRef() != p.REFTYPE().NULL()) {
                    p.getNextLeaf().setPrevLeaf(this);
                }
                // Example: a parent with 3 entries and this node at index 2 links the child at
                // index 1 to this node.
                p.setNextLeaf(this);
            }
        } else {
            // This was inserted in middle or start.  childIndex+1 is
            // the child it should now point to prev on.
            BTreeLeafNode p = (BTreeLeafNode) parent.getChildNode(childIndex + 1);
            setPrevLeafRef(p.getPrevLeafRef());
            setNextLeaf(p);
            if (p.getPrevLeafRef() != p.REFTYPE().NULL()) {
                p.getPrevLeaf().setNextLeaf(this);
            }
            // Done last, since p's old prev link was needed above to reach the left neighbour.
            p.setPrevLeaf(this);
        }
    }

    @Override
    final boolean compareLeafEntry(byte[] key, boolean compareValue, ObjectReference newValue, int index) {
        // Loads the node's stored data before reading keys; a differing key fails at once, and the
        // value is compared only when asked.
        fetch();
        odiAssert(getIsLeaf(), "Not leaf");
        int compareResult = compareKey(key, index);
        if (compareResult != 0) {
            return false;
        }
        if (!compareValue) {
            return true;
        }
        return compareValue(index, newValue, key);
    }

    @Override
    protected Reference getChildReference(int index) {
        // Leaves have no children; reaching this means a caller treated a leaf as an internal
        // node.
        throw new FatalInternalException("can not getChildReference() for leaf node");
    }

    @Override
    protected Object getValue(int index) {
        fetch();
        if (BTreeImpl.debug) {
            System.out.println("Getting lazyref. value " + values[index] + " at index " + index + " in leaf node "
                        + REFTYPE().getReference(this));
        }
        // Values are lazy references, resolved in the tree's cluster with the leaf node typecode.
        Object obj = values[index].resolve(btree.cluster, btree.leafNodeAFTypecode);
        if (BTreeImpl.debug) {
            System.out.println("Returning value " + obj + " at index " + index);
        }
        return obj;
    }

    @Override
    public BTreeNode getChildNode(int index) {
        throw new FatalInternalException("can not call getChildNode on leaf node");
    }

    @Override
    protected final void printContents(java.io.PrintStream out, int indent) {
        fetch();
        // One buffer sized to the internal key length is reused for every key printed.
        byte buffer[] = new byte[btree.getKeySizeInternal()];
        for (int i = 0; i < indent; i++)
            out.print("  ");
        String n = (prevLeaf == REFTYPE().NULL() ? "null" : String.valueOf(prevLeaf));
        out.println("Prev: (" + n + ")");

        for (int i = 0; i < numEntries; i++) {
            for (int j = 0; j < indent; j++)
                out.print("  ");
            out.print(i + ": " + keyToString(getKey(i, buffer)));
            out.println(" => " + getValue(i));
        }
        for (int i = 0; i < indent; i++)
            out.print("  ");
        n = (nextLeaf == REFTYPE().NULL() ? "null" : String.valueOf(nextLeaf));
        out.println("Next: (" + n + ")");
    }

    @Override
    void validateClassName(BTreeCheckValidInfo info) {
        odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
        String myClassName = this.getClass().getName();
        // The class must match what the node factory would choose for this tree and node.
        if (!myClassName.equals(BTreeNodeFactory.newNodeClassName(btree, this, true))) {
            info.assertFailure("Node class is " + this.getClass().getName() 
                               + " but should be " + BTreeNodeFactory.newNodeClassName(btree, this, true));
        }
    }

    @Override
    void validateLinks(BTreeCheckValidInfo info) {
        odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
        // info.prevLeaf is the leaf checked just before this one; the checks are skipped until
        // some key has been counted, and they rely on leaves being visited left to right.
        info.odiAssert(info.nItems == 0 || 
                       ((BTreeLeafNode) info.prevLeaf).getNextLeaf() == this,
                       "Incorrect next leaf link");
        info.odiAssert(info.nItems == 0 || 
                       ((BTreeLeafNode) info.prevLeaf) == getPrevLeaf(),
                       "Incorrect last leaf link");
        // Update the prev leaf ref.
        info.prevLeaf = this;
    }

    // You should use the getChildNode or getValue method to determine the 
    // values to be put into the lastKeyValues array.
    @Override
    void validateKey(BTreeCheckValidInfo info, int i) {
        super.validateKey(info, i);
        // Records the value for later comparison, then counts one more entry in the tree.
        info.lastKeyValues.add(getValue(i));
        info.checkValue = true;
        info.nItems++;
    }

    @Override
    void validateChildren(java.io.PrintStream out, BTreeCheckValidInfo info, int indent) {
        // no children
    }

    //
    //
    //   accessors
    //
    //
    // the nextLeaf is expected to not be null if this key is not 
    // the highest key in the tree
    public final BTreeLeafNode getNextLeaf() {
        fetch();
        // Resolves the stored link; callers test getNextLeafRef first to see whether a successor
        // exists.
        return (BTreeLeafNode) nextLeaf.resolve(btree.cluster, btree.leafNodeAFTypecode);
    }

    final Reference getNextLeafRef() {
        fetch();
        return nextLeaf;
    }

    final void setNextLeaf(BTreeNode node) {
        dirty();
        // Converts the node to a reference of this tree's type; the Ref variant below stores a
        // reference as given, so links can be copied without resolving them.
        nextLeaf = REFTYPE().getReference(node);
        if (BTreeImpl.debug) {
            System.out.println("***setNextLeaf in node " + REFTYPE().getReference(this) + " to " + nextLeaf);
        }
    }

    // the allocation block reference
    final void setNextLeafRef(Reference ref) {
        dirty();
        nextLeaf = ref;
        if (BTreeImpl.debug) {
            System.out.println("***setNextLeaf in node " + REFTYPE().getReference(this) + " to " + nextLeaf);
        }
    }

    // the prevLeaf is expected to not be null if this key is not
    // the lowest key in the tree
    final BTreeLeafNode getPrevLeaf() {
        fetch();
        // Resolves the backward link the same way getNextLeaf resolves the forward one.
        return (BTreeLeafNode) prevLeaf.resolve(btree.cluster, btree.leafNodeAFTypecode);
    }

    final Reference getPrevLeafRef() {
        fetch();
        return prevLeaf;
    }

    final void setPrevLeaf(BTreeNode node) {
        dirty();
        // Marks the node dirty first so the new backward link is persisted.
        prevLeaf = REFTYPE().getReference(node);
        if (BTreeImpl.debug) {
            System.out.println("***setPrevLeaf in node " + REFTYPE().getReference(this) + " to " + prevLeaf);
        }
    }

    // the allocation block reference
    final void setPrevLeafRef(Reference ref) {
        dirty();
        prevLeaf = ref;
        if (BTreeImpl.debug) {
            System.out.println("***setPrevLeaf in node " + REFTYPE().getReference(this) + " to " + prevLeaf);
        }
    }
}
