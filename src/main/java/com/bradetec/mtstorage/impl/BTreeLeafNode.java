package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeValueNotFoundException;

import java.io.IOException;
import java.util.ArrayList;

//btree leaf node implementaton class
final class BTreeLeafNode extends BTreeAbstractNode {
    /**
     * Reused note instances: each call re-inits and writes one right away, so they are not safe to
     * use across concurrent calls on the same node.
     */
    private BTreeRemoveValueNote m_btreeRemoveValuetNote = new
            BTreeRemoveValueNote();
    private BTreeSetSecondaryDbkNote m_btreeSetSecondaryDbkNote = new
            BTreeSetSecondaryDbkNote();
    private BTreeRemoveSecondaryPointerNote
            m_btreeRemoveSecondaryPointerNote = new
            BTreeRemoveSecondaryPointerNote();

    /**
     * Page header: one leading byte, then the previous and next leaf dbks (8 bytes each); the key
     * buffer begins at byte 17.
     */
    private static final int PREVIOUS_LEAF_OFFSET = 1;
    private static final int NEXT_LEAF_OFFSET = PREVIOUS_LEAF_OFFSET +
            Constants.SIZE_OF_LONG;

    //here starts the key buffer
    private static final int KEY_BUFFER_OFFSET = NEXT_LEAF_OFFSET +
            Constants.SIZE_OF_LONG;

    BTreeLeafNode(Logger logger,
                  BTreeAbstractBufferSupply.AllocatedBuffer allocatedBuffer,
                  boolean createNew, boolean uniqueKey,
                  BTreeSecondary secondary, boolean createNote)
            throws IOException {

        super(logger, allocatedBuffer, uniqueKey,
                //start of the keybuffer is immediately after the header.
                allocatedBuffer.m_offset + KEY_BUFFER_OFFSET,
                allocatedBuffer.m_length - KEY_BUFFER_OFFSET,
                false,  // leaf
                createNew,
                secondary);
        // The creation is logged only when the caller requests it, and the page records the note
        // sequence number.
        if (createNew && createNote) {
            BTreeCreateLeafNote createLeafNote = new BTreeCreateLeafNote();
            createLeafNote.initNote(allocatedBuffer.m_dbk, uniqueKey);

            long seq_no = logger.writeNote(createLeafNote);

            allocatedBuffer.m_page.setNoteID(seq_no);
        }
    }

    /**
        Replaces an entry in the btree with another one. The operation
        doesn't generate logging.

        @param oldValue the old btree value (including multivalues)
        @param oldValueOffset offset into the old value
     */
    void replacePointer(byte[] oldValue, int oldValueOffset)
        throws IOException {
        // Rebuilds the entry as one key with its pointer and flags it as referring to a secondary
        // btree; nothing is logged, so recovery must not depend on it.
        BTreeKeyBuffer.BufferKey key = BTreeKeyBuffer.extractKeyFromMultiValEntry (oldValue, oldValueOffset);
        byte[] value = BTreeKeyBuffer.extractPointer(oldValue, oldValueOffset);
        removeInThisNode(key);
        insert(key, value, false);
        markSecondaryBTreeEntry(key);
    }

    void markSecondaryBTreeEntry (BTreeKeyBuffer.BufferKey key) {
        int position = m_keyBuffer.find(key);
        m_keyBuffer.markSecondaryBTreeEntry(position);
    }

    /**
     * Reinserts the first value, then adds the rest one at a time without logging; values keep
     * their stored order.
     */
    void replaceMultiValues(byte[] oldValue, int oldValueOffset)
        throws IOException {

        BTreeKeyBuffer.BufferKey key = BTreeKeyBuffer.extractKeyFromMultiValEntry (oldValue, oldValueOffset);
        removeInThisNode(key);
        byte[] value = BTreeKeyBuffer.extractValue(oldValue, oldValueOffset, 0);
        insert (key, value, false);
        // Now add any additional values.
        int numberOfValues = BTreeKeyBuffer.getNumValues(oldValue, false, oldValueOffset, true);
        for (int i = 1; i < numberOfValues; i++) {
            byte[] newValue = BTreeKeyBuffer.extractValue(oldValue, oldValueOffset, i);
            addValue(key, newValue, false);
        }
    }


    void removeInThisNode(BTreeKeyBuffer.BufferKey key, byte[] value) throws
            IOException {
        int position = m_keyBuffer.find(key);
        m_keyBuffer.delete(position, value);
    }

    //Removes the entry at the specified position. Assumes that every value
    //is to be removed from that position (use for unique or non-unique index).
    //Returns the deleted entry value.
    byte[] remove(BTreeKeyBuffer.BufferKey key, int position)
            throws IOException {
        // The secondary-tree pointer must be read before deleting, since the entry is gone
        // afterwards.
        byte[] val = m_keyBuffer.getSecondaryTreeDBK(position);
        INote note;
        Boolean[] secondaryDbkUsedRef = new Boolean[1];
        byte[] deletedValue = m_keyBuffer.deleteAny(position, secondaryDbkUsedRef);
        // deleteAny returns null here when nothing needs logging; true means a secondary-tree
        // pointer was removed, false means a plain value.
        if (secondaryDbkUsedRef[0] == null) {
            note = null;
        } else if (secondaryDbkUsedRef[0]) {
            m_btreeRemoveSecondaryPointerNote.initNote(m_dbk,
                    key.m_buffer, key.m_offset, key.m_length,
                    key.m_isNull, key.m_isInfinite,
                    val);
            note = m_btreeRemoveSecondaryPointerNote;
        } else {
            m_btreeRemoveValuetNote.initNote(m_dbk,
                    key.m_buffer, key.m_offset, key.m_length,
                    key.m_isNull, key.m_isInfinite,
                    deletedValue);
            note = m_btreeRemoveValuetNote;
        }

        if (note != null) {
            long seq_no = m_logger.writeNote(note);
            m_page.setNoteID(seq_no);
        }
        return deletedValue;
    }

    boolean remove(BTreeKeyBuffer.BufferKey key, int position, byte[] value)
            throws IOException {
        // Returns false with no change and no note when the value is absent.
        if (!m_keyBuffer.containsValue(position, value)) {
            return false;
        }

        byte[] val = m_keyBuffer.getSecondaryTreeDBK(position);
        INote note;
        Boolean secondaryDbkUsed = m_keyBuffer.delete(position, value);
        if (secondaryDbkUsed == null) {
            note = null;
        } else if (secondaryDbkUsed) {
            m_btreeRemoveSecondaryPointerNote.initNote(m_dbk,
                    key.m_buffer, key.m_offset, key.m_length,
                    key.m_isNull, key.m_isInfinite,
                    val);
            note = m_btreeRemoveSecondaryPointerNote;
        } else {
            m_btreeRemoveValuetNote.initNote(m_dbk,
                    key.m_buffer, key.m_offset, key.m_length,
                    key.m_isNull, key.m_isInfinite,
                    value);
            note = m_btreeRemoveValuetNote;
        }
        if (note != null) {
            long seq_no = m_logger.writeNote(note);
            m_page.setNoteID(seq_no);
        }
        return true;

    }

    /**
     * find() gives -1 for a missing key, and then a new entry is inserted instead.
     */
    void addValue(BTreeKeyBuffer.BufferKey key, byte[] value, boolean doLog)
            throws IOException {
        int position = m_keyBuffer.find(key);
        if (position != -1) {
            addValue(key, position, value, doLog);
        } else {
            insert(key, value, doLog);
        }
    }

    void addValue(BTreeKeyBuffer.BufferKey key, int position, byte[] value,
                  boolean doLog)
            throws IOException {
        INote note = m_keyBuffer.addValue(m_dbk, key, position, value, doLog);
        if (note != null) {
            long seq_no = m_logger.writeNote(note);
            m_page.setNoteID(seq_no);

        }
    }

    /**
     * The note is written before the page changes and gets the note id, keeping the log ahead of
     * the page.
     */
    void setSecondaryTreeDBK(int entryPosition, long treeDBK,
                             boolean doLog)
            throws IOException {
        if (doLog) {
            m_btreeSetSecondaryDbkNote.initNote(m_dbk,
                    treeDBK, entryPosition);
            long seq_no = m_logger.writeNote(m_btreeSetSecondaryDbkNote);
            m_page.setNoteID(seq_no);
        }
        m_keyBuffer.setSecondaryTreeDBK(entryPosition, treeDBK);
    }

    //Checks for space on this btree page to add the specified value
    //index is the entry number and the buffer contains the value of the
    //key whose value to add.
    //Returns true if the value can be added.  This check needs to be done
    //before actual addValue method is called.
    //The alreadyExists parameter is an output array list that receives
    //BTree pointers that point to secondary btrees that already exist.
    boolean canAddValue(int index, byte[] entryBuffer,
                        ArrayList alreadyExists) throws IOException {
        return m_keyBuffer.canAddValue(index, entryBuffer, alreadyExists);
    }

    boolean containsKey(byte[] key) {
        int index = m_keyBuffer.find(key);
        return index != -1;
    }

    boolean containsValue(byte[] key, byte[] value)
            throws IOException {
        int index = m_keyBuffer.find(key);
        if (index == -1) return false;
        return m_keyBuffer.containsValue(index, value);
    }

    byte[] getFirstEntryValue(int entryNumber, byte[] scratchBuffer)
            throws IOException {
        return m_keyBuffer.getFirstValue(entryNumber, scratchBuffer);
    }

    byte[] getLastEntryValue(int entryNumber, byte[] scratchBuffer)
            throws IOException {
        return m_keyBuffer.getLastValue(entryNumber, scratchBuffer);
    }

    // Note: Do not use the ScratchBuffer if the val needs to be retained
    // after the next call to LeafNode)
    byte[] getNextValue(int entryNumber, byte[] val, byte[] scratchBuffer)
            throws BTreeValueNotFoundException, IOException {
        return m_keyBuffer.getNextValue(entryNumber, val, scratchBuffer);
    }

    byte[] getPrevValue(int entryNumber, byte[] val, byte[] scratchBuffer)
            throws BTreeValueNotFoundException, IOException {
        return m_keyBuffer.getPrevValue(entryNumber, val, scratchBuffer);
    }
}
