package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.impl.BTree.AllocatedNode;
import com.bradetec.mtstorage.impl.BTreeAbstractBufferSupply.AllocatedBuffer;

import java.io.IOException;

/**
 * This class is a helper class for the BTree for recovery.
 *
 * Since the BTree needs to replicate notes during tree operations the treeRecovery
 * class provides a place to put functionallity that has to be done in a static, private context.
 * 
 *
 */
final class BTreePhysicalRecovery {
    // the note logger
    private Logger m_logger;
    
    
    // buffer cache
    private BTreeAbstractBufferSupply m_bufferSupply;
    
    /**
     * Secondary handed to every node built or rebuilt here, so recovered nodes can reach secondary
     * trees the same way live ones do.
     */
    private BTreeSecondary m_secondary;
    
    
    /**
     * Does no work itself; all three collaborators are kept and used on each undo or redo call.
     */
    BTreePhysicalRecovery(Logger logger, BTreeAbstractBufferSupply bufferSupply, BTreeSecondary secondary) {
        m_bufferSupply = bufferSupply;
        m_logger = logger;
        m_secondary = secondary;
    }

    
    /**
     * undo the passed in note
     *
     * @param note the note to undo
     *
     * @exception IOException if something went wrong
     */
    void undo(AbstractNote note) throws IOException {

        // get a handle to the node
        AllocatedNode allocatedNode;
        // Undo does not compare page note IDs; it always loads the page and reverses the note
        // against its current contents.
        AllocatedBuffer buffer = m_bufferSupply.getBuffer(note.getPageNum(), true);
        DataPage page = buffer.m_page;
        BTreeAbstractNode node = null;
        allocatedNode = nodeFromDbk(buffer);
        node = allocatedNode.m_node;
        
        if (note instanceof BTreeSplitNote) {
            BTreeSplitNote splitNote = (BTreeSplitNote)note;
            // set the cached object of the src buffer to the old object from the note
            BTreeAbstractNode originalSrcNode = BTreeAbstractNode.nodeFromBytes(m_logger, splitNote.m_srcBuffer, splitNote.m_srcValueOffset, splitNote.m_srcLength, node);
            // The split note carries the source node's bytes from before the split, so undo
            // rebuilds that node whole instead of reversing the split step by step.
            allocatedNode.m_buffer.m_cachedState = originalSrcNode;
            m_bufferSupply.setCachedState(allocatedNode.m_buffer);
                
            // the other one has to get removed somewhere
        }
        else if (note instanceof BTreeInsertNote) {
            BTreeInsertNote insertNote = (BTreeInsertNote)note;
            // Insert, add value and their removals are reversed by the opposite operation, passing
            // false so no new notes are written during recovery.
            node.removeInThisNode(insertNote.getKey());
        }
        else if (note instanceof BTreeAddValueNote) {
            BTreeAddValueNote addNote = (BTreeAddValueNote)note;
            ((BTreeLeafNode)node).removeInThisNode(addNote.getKey(), addNote.getValue());
        }
        else if (note instanceof BTreeRemoveValueNote) {
            BTreeRemoveValueNote removeNote = (BTreeRemoveValueNote)note;
            ((BTreeLeafNode)node).addValue(removeNote.getKey(), removeNote.getValue(), false);
        }
        else if (note instanceof BTreeRemoveKeyNote) {
            BTreeRemoveKeyNote removeNote = (BTreeRemoveKeyNote)note;
            node.insert(removeNote.getKey(), removeNote.getValue(), false);
        }
        else if (note instanceof  BTreeCreateLeafNote) {
            // it is kind of heavy handed but we just leave the buffer alone
        }
        else if (note instanceof BTreeCreateNodeNote) {
            // it is kind of heavy handed but we just leave the buffer alone
        }
        else if (note instanceof BTreeSetSecondaryDbkNote) {
            // it is kind of heavy handed but we just leave the buffer alone
        }
        else if (note instanceof BTreeSecondaryCreateNote) {
            // Puts back the multi-value entry saved in the note, as it stood before the secondary
            // tree was created.
            BTreeSecondaryCreateNote secondaryCreateNote = (BTreeSecondaryCreateNote)note;
            ((BTreeLeafNode)node).replaceMultiValues(secondaryCreateNote.m_oldEntry, secondaryCreateNote.m_oldEntryOffset);
        }
        else if (note instanceof BTreeRemoveSecondaryPointerNote) {
            // The pointer is restored as a plain entry first and then marked, so the entry points
            // at a secondary tree again.
            BTreeRemoveSecondaryPointerNote removePointerNote = (BTreeRemoveSecondaryPointerNote)note;
            // insert this back in without notes.
            node.insert(removePointerNote.getKey(), removePointerNote.getValue(), false);
            ((BTreeLeafNode)node).markSecondaryBTreeEntry(removePointerNote.getKey());
        }
        else if (note instanceof BTreeCopyNote) {
            // no op
        }
        else if (note instanceof BTreeEmptyNodeNote) {
            // set the cached object of the src buffer to the old object from the note
            BTreeEmptyNodeNote emptyNodeNote = (BTreeEmptyNodeNote)note;
            // Like the split undo, the node is rebuilt from the bytes it held before it was
            // emptied.
            BTreeAbstractNode originalNode = BTreeAbstractNode.nodeFromBytes(m_logger, emptyNodeNote.m_oldBuffer, emptyNodeNote.m_oldValueOffset, emptyNodeNote.m_oldLength, node);
            allocatedNode.m_buffer.m_cachedState = originalNode;
            m_bufferSupply.setCachedState(allocatedNode.m_buffer);
        }
        else if (note instanceof BTreeInitRootNote) {
            // No op
        } 
        else if (note instanceof BTreeRootFirstEntryNote) {
            // No op
        } 
        else if (note instanceof BTreeReplaceNote) {
            // put the old value back
            BTreeReplaceNote replaceNote = (BTreeReplaceNote)note;
            // When the old value flag is set the value is passed as null, with the offset and
            // length the note recorded.
            node.replaceInThisNode(replaceNote.getKey(), replaceNote.m_oldValueNull ? null : replaceNote.m_noteBuffer, replaceNote.m_oldValueOffset, replaceNote.m_oldValueLength);
        }
        else {
            // Any note type not listed above ends here, so each new physical note type needs its
            // own undo branch.
            throw new IOException("Redo for " + note +" is not implemented");
        }
        
        // update the buffers data page note
        page.setNoteID(note.getNoteID() - 1);
    }
    
    /**
     * redo the passed in note
     *
     * @param note the note
     *
     * @exception IOException if somehting went wrong
     */
    void redo(AbstractNote note) throws IOException {
        
        AllocatedNode allocatedNode = null;
        BTreeAbstractNode node = null;
        
        // Splits touch two pages with different note IDs, so they skip the single-page check below
        // and are handled apart.
        if (note instanceof BTreeSplitNote) {
            redoSplit((BTreeSplitNote)note);
            return;
        }

        // check the note id vs the page.  If it is already there nothing to do.
        if (m_bufferSupply.getBufferNoteID(note.getPageNum()) >= note.getNoteID()) {
            return;
        }
        
        AllocatedBuffer buffer = m_bufferSupply.getBuffer(note.getPageNum(), true);
        DataPage page = buffer.m_page;
        // Create notes build the node in the branch below, so the page is not read as an existing
        // node for them.
        if (nodeAlreadyExists(note)) {
            allocatedNode = nodeFromDbk(buffer);
            node = allocatedNode.m_node;
        }

        if (note instanceof BTreeInsertNote) {
            BTreeInsertNote insertNote = (BTreeInsertNote)note;
            node.insert(insertNote.getKey(), insertNote.getValue(), false);
        }
        else if (note instanceof BTreeAddValueNote) {
            BTreeAddValueNote addNote = (BTreeAddValueNote)note;
            ((BTreeLeafNode)node).addValue(addNote.getKey(), addNote.getValue(), false);
        }
        else if (note instanceof BTreeRemoveValueNote) {
            BTreeRemoveValueNote removeNote = (BTreeRemoveValueNote)note;
            ((BTreeLeafNode)node).removeInThisNode(removeNote.getKey(), removeNote.getValue());
        }
        else if (note instanceof BTreeRemoveKeyNote) {
            BTreeRemoveKeyNote removeNote = (BTreeRemoveKeyNote)note;
            ((BTreeNode)node).remove(removeNote.getKey(), false);
        }
        else if (note instanceof BTreeCreateLeafNote) {
            // create the leaf on the page of this note
            BTreeCreateLeafNote createLeafNote = (BTreeCreateLeafNote)note;
            // The leaf is built on the page named by the note, so redo uses the same page as the
            // original run.
            allocatedNode = allocateLeaf(createLeafNote.getPageNum(), createLeafNote.m_unique);
            // we set the cached state of the page because this converts it to a BTreeLeafNode.
            // since this is just replicating existing code we do not have to write a note
            allocatedNode.m_buffer.m_cachedState = allocatedNode.m_node;
            m_bufferSupply.setCachedState(allocatedNode.m_buffer);
        }
        else if (note instanceof BTreeCreateNodeNote) {
            // create the node on the page of this note
            BTreeCreateNodeNote createNodeNote = (BTreeCreateNodeNote)note;
            allocatedNode = allocateNode(createNodeNote.getPageNum(), createNodeNote.m_unique);
            // we set the cached state of the page because this converts it to a BTreeNode.
            // since this is just replicating existing code we do not have to write a note
            allocatedNode.m_buffer.m_cachedState = allocatedNode.m_node;
            m_bufferSupply.setCachedState(allocatedNode.m_buffer);
        }
        else if (note instanceof BTreeSetSecondaryDbkNote) {
            BTreeSetSecondaryDbkNote setNote = (BTreeSetSecondaryDbkNote) note;
            // set the secondary dbk again
            ((BTreeLeafNode)node).setSecondaryTreeDBK(setNote.getEntryPosition(), setNote.getSecondaryDbk(), false);
        }
        else if (note instanceof BTreeSecondaryCreateNote) {
            BTreeSecondaryCreateNote secondaryCreateNote = (BTreeSecondaryCreateNote)note;
            ((BTreeLeafNode)node).replacePointer(secondaryCreateNote.m_newEntry, secondaryCreateNote.m_newEntryOffset);
        }
        else if (note instanceof BTreeRemoveSecondaryPointerNote) {
            BTreeRemoveSecondaryPointerNote removePointerNote = (BTreeRemoveSecondaryPointerNote)note;
            node.removeInThisNode(removePointerNote.getKey());
        }
        else if (note instanceof BTreeCopyNote) {
            // set the cached object of the new buffer
            BTreeCopyNote copyNote = (BTreeCopyNote)note;
            BTreeAbstractNode newNode = BTreeAbstractNode.nodeFromBytes(m_logger, copyNote.m_newBuffer, copyNote.m_newValueOffset, copyNote.m_newLength, node);
            // Uses the buffer of the node as it stood before the copy; the new node is built from
            // the note's bytes.
            allocatedNode.m_buffer.m_cachedState = newNode;
            m_bufferSupply.setCachedState(allocatedNode.m_buffer);
        }
        else if (note instanceof BTreeEmptyNodeNote) {
            // empty the node that this note is for
            BTreeAbstractNode newNode = node.createEmptyNode(m_secondary, false);
            // The empty node is built from the current node and stored as the cached state of the
            // page.
            buffer.m_cachedState = newNode;
            m_bufferSupply.setCachedState(buffer);
        }
        else if (note instanceof BTreeInitRootNote) {
            // initialize the root node again
            node.initializeRoot(false);
        } 
        else if (note instanceof BTreeRootFirstEntryNote) {
            // initialize the root node with the first and only entry
            BTreeRootFirstEntryNote rootInitNote = (BTreeRootFirstEntryNote)note;
            node.initializeRoot(rootInitNote.getKey(), rootInitNote.getValue(), false);
        }
        else if (note instanceof BTreeReplaceNote) {
            // put the new value from the note in
            BTreeReplaceNote replaceNote = (BTreeReplaceNote)note;
            node.replaceInThisNode(replaceNote.getKey(), replaceNote.m_newValueNull ? null : replaceNote.m_noteBuffer, replaceNote.m_newValueOffset, replaceNote.m_newValueLength);
        }
        else {
            throw new IOException("Redo for " + note +" is not implemented");
        }
        
        // update the buffer notes data page
        page.setNoteID(note.getNoteID());
    }

    
    /**
     * return true if the node already exists
     *
     * @param note note to check
     *
     * @return true is node already exists
     */
    private boolean nodeAlreadyExists(AbstractNote note) {
        // Only create notes make a node that does not exist yet; every other note works on a node
        // already on the page.
        if (note instanceof BTreeCreateLeafNote || note instanceof BTreeCreateNodeNote) {
            return false;
        }
        
        return true;
    }
    
     
    /**
     * redo the split note.
     *
     * @param note the note
     *
     * @exception IOException if something terrible happened
     */
    void redoSplit(BTreeSplitNote note) throws IOException {

        AllocatedNode srcAllocatedNode = null;
        BTreeAbstractNode srcNode = null;
        
        AllocatedNode newAllocatedNode = null;
        BTreeAbstractNode newNode = null;

        // Each page is checked against the note on its own, since only one of the two pages may
        // have reached disk after the split.
        boolean srcNeedsRedo = m_bufferSupply.getBufferNoteID(note.getPageNum()) < note.getNoteID();
        boolean newNeedsRedo = m_bufferSupply.getBufferNoteID(note.getNewPageNum()) < note.getNoteID();
        
        // Both pages already hold the split, so there is nothing to redo.
        if (!srcNeedsRedo && !newNeedsRedo) {
            return;
        }
        
        // get a handle to the node
        if (srcNeedsRedo) {
            srcAllocatedNode = nodeFromDbk(m_bufferSupply.getBuffer(note.getPageNum(), true));
            srcNode = srcAllocatedNode.m_node;
        }

        if (newNeedsRedo) {    
            // get a handle to the node
            newAllocatedNode = nodeFromDbk(m_bufferSupply.getBuffer(note.getNewPageNum(), true));
            newNode = newAllocatedNode.m_node;
        }
        
        // At least one side needs redo, so the node type and uniqueness come from whichever side
        // was loaded, the source side first.
        boolean leaf = srcNode != null ? srcNode instanceof BTreeLeafNode : newNode instanceof BTreeLeafNode;
        boolean noDup = srcNode != null ? srcNode.getUniqueIndex() : newNode.getUniqueIndex();
        
        // A side that is already up to date gets a throwaway node in memory, so the split can run
        // unchanged without writing to that page.
        if (!srcNeedsRedo) {
            srcAllocatedNode = allocateInMemory(leaf, noDup); 
            srcNode = srcAllocatedNode.m_node;
        }
        
        if (!newNeedsRedo) {
            newAllocatedNode = allocateInMemory(leaf, noDup); 
            newNode = newAllocatedNode.m_node;
        }

        // set the cached object of the src buffer to the old object from the note
        BTreeAbstractNode originalSrcNode = BTreeAbstractNode.nodeFromBytes(m_logger, note.m_srcBuffer, note.m_srcValueOffset, note.m_srcLength, srcNode);
        if (srcNeedsRedo) {
            srcAllocatedNode.m_buffer.m_cachedState = originalSrcNode;
            m_bufferSupply.setCachedState(srcAllocatedNode.m_buffer);
        }
        
        // split the node again
        originalSrcNode.split(newNode, false);
                
        // set note ids for each
        if (srcNeedsRedo) {
            srcAllocatedNode.m_buffer.m_page.setNoteID(note.getNoteID());
        }
        if (newNeedsRedo) {
            newAllocatedNode.m_buffer.m_page.setNoteID(note.getNoteID());
        }
    }
    
    
    // allocate a node in memory
    private AllocatedNode allocateInMemory(boolean leaf, boolean noDuplicates) throws IOException {
        // Memory-only buffer for the side of a split that must not be written; page number and
        // size are both 0.
        AllocatedBuffer buffer = new BTreeMemoryBufferSupply().allocateBuffer(0, 0);
        BTreeAbstractNode node = BTreeAbstractNode.createNewNode(m_logger, buffer, leaf, noDuplicates, m_secondary, false);
        return new AllocatedNode(node, buffer);
    }

    
    // allocate a leaf node.
    private AllocatedNode allocateLeaf(long useThisPage, boolean noDuplicates) throws IOException {
        return allocateNodeOrLeaf(true, useThisPage, noDuplicates);
    }
    
    // allocate a node.  
    private AllocatedNode allocateNode(long useThisPage, boolean noDuplicates) throws IOException {
        return allocateNodeOrLeaf(false, useThisPage, noDuplicates);
    }
        
    
    // allocate a new leaf or node
    private AllocatedNode allocateNodeOrLeaf(boolean leaf, long pageDbk, boolean noDuplicates) throws IOException {
        AllocatedBuffer buffer = m_bufferSupply.getBuffer(pageDbk, true);
        BTreeAbstractNode node = BTreeAbstractNode.createNewNode(m_logger, buffer, leaf, noDuplicates, m_secondary, false);
        return new AllocatedNode(node, buffer);
    }

    // get the node of the buffer, building it from the page if it is not cached yet
    private AllocatedNode nodeFromDbk(AllocatedBuffer buffer) throws IOException {
        BTreeAbstractNode node = null;
        
        // Reuses the cached node when there is one, so changes made earlier in recovery are seen
        // by the notes that follow.
        if (buffer.m_cachedState != null) {
            node = (BTreeAbstractNode)buffer.m_cachedState;
        }
        else {
            node = BTreeAbstractNode.createExistingNode(m_logger, buffer, m_secondary);
            buffer.m_cachedState = node;
            // Built from page bytes once and cached, so later notes on this page get the same
            // object.
            m_bufferSupply.setCachedState(buffer);
        }
        
        return new AllocatedNode(node, buffer);
    }
}
