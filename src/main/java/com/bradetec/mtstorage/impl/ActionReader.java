/*
 * Rebuilds undo actions from the recovery log. Given a logical note, it gathers the physical notes
 * that belong to it, copies their old data into one growing byte buffer and initializes the
 * matching action. Notes are read forward from a start note up to the next logical note, or
 * backward from an end note to the previous one and then put back in log order. Each action type
 * has a single instance that is reinitialized and returned on every call, and the byte buffer is
 * refilled from index 0, so an action returned earlier is overwritten by the next getAction call.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;
import java.util.ArrayList;

final class ActionReader
{
    private static final int INITIAL_SIZE = 4*1024;
    
    /**
     * Accumulates the old-value chunks of the current action; m_currentBufferIndex is the count of
     * bytes filled so far.
     */
    private byte[] m_buffer = new byte[INITIAL_SIZE];
    private int    m_currentBufferIndex;
    
    private ArrayList m_notes;
    
    /**
     * One reusable instance per action type; getAction hands these out instead of creating new
     * objects.
     */
    private AllocateAction m_allocateAction           = new AllocateAction();
    private UpdateAction m_updateAction               = new UpdateAction();
    private DeleteAction m_deleteAction               = new DeleteAction();
    private BTreePutAction m_BTreePutAction           = new BTreePutAction();
    private BTreeRemoveAction m_BTreeRemoveAction     = new BTreeRemoveAction();
    private BTreeCreateAction m_BTreeCreateAction     = new BTreeCreateAction();
    private BTreeDeleteAction m_BTreeDeleteAction     = new BTreeDeleteAction();
        
    private void ensureBufferCapacity(int amountNeeded)
    {
        // Grows by doubling, or to exactly the needed size if doubling falls short. With 4096
        // bytes and index 4000, needing 200 gives 8192, while needing 10000 gives 14000. Only the
        // filled prefix is copied.
        if(amountNeeded > (m_buffer.length - m_currentBufferIndex))
        {
            int newSize = 2 * m_buffer.length;
            if(amountNeeded > ((newSize - m_currentBufferIndex)))
            {
                newSize = m_currentBufferIndex + amountNeeded;
            }
            
            byte[] tempBuffer = new byte[newSize];
            if(m_currentBufferIndex > 0)
                System.arraycopy(m_buffer, 0, tempBuffer, 0, m_currentBufferIndex);
            m_buffer = tempBuffer;
        }
    }    
    
    IAction getAction(LogReader logReader, ILogicalNote logicalNote)
            throws IOException
    {
        return getAction(logReader, logicalNote, false);
    }
    
    /**
     * Returns an action when given a list of LogicalNote, the indicator
     * "infoOnly" when set to true creates an action that does not try to
     * read the actual object in from an OverFlowFile
     */
    IAction getAction(LogReader logReader, ILogicalNote logicalNote, boolean infoOnly)
            throws IOException
    {
        // Reset on each call so chunks from the previous action are not appended to.
        m_currentBufferIndex = 0;

        m_notes = new ArrayList();
        
        if(logicalNote.noteStart())
        {
            if(!infoOnly)
                readNoteForward(logReader);
            else
                readNoteInfoOnlyForward(logReader);
        }
        else
        {
            // Reading backward also keeps BTree notes, which forward reading skips.
            readNoteBackward(logReader);
        }
        
        long transID = logicalNote.getTransactionNum();

        if(logicalNote instanceof AllocateLogicalNote)
        {
            return createAllocateAction(transID);
        }
        else if(logicalNote instanceof UpdateLogicalNote)
        {
            return createUpdateAction(transID, infoOnly);
        }
        else if(logicalNote instanceof DeleteLogicalNote)
        {
            // An asynchronous delete is a DeleteLogicalNote subtype, so it is detected here and
            // flagged on the same delete action.
            boolean asyncThread = (logicalNote instanceof DeleteByAsyncThreadLogicalNote);
            return createDeleteAction(transID, infoOnly, asyncThread);
        }
        else if (logicalNote instanceof BTreePutLogicalNote)
        {
        	// BTree actions are built from the logical note's own fields; the gathered physical
        	// notes are not used.
        	return createPutAction((BTreePutLogicalNote)logicalNote, m_BTreePutAction);
        }
        else if (logicalNote instanceof BTreeRemoveLogicalNote || logicalNote instanceof BTreeRemoveAnyLogicalNote)
        {
        	// Both remove variants share one remove action instance.
        	return createBTreeKeyValuePairAction((BTreeKeyValuePairAbstractLogicalNote)logicalNote, m_BTreeRemoveAction);
        }
        else if (logicalNote instanceof BTreeCreateTreeLogicalNote)
        {
        	return createBTreeLifeCycleAbstractAction((BTreeLifeCycleAbstractLogicalNote)logicalNote, m_BTreeCreateAction);
        }
        else if (logicalNote instanceof BTreeDeleteLogicalNote)
        {
        	return createBTreeLifeCycleAbstractAction((BTreeLifeCycleAbstractLogicalNote)logicalNote, m_BTreeDeleteAction);
        }
        else
        {
            // Unknown logical note types yield null, after their notes have already been consumed
            // from the reader.
            return null;
        }
    }
    
    /**
     * Collects object buffer notes until the next logical note, which ends the loop and is
     * discarded; other notes are dropped.
     */
    private void readNoteForward(LogReader reader)
        throws IOException
    {
        while(true)
        {
            INote note = reader.getNext();
            if(note instanceof ILogicalNote)
                break;

            if(note instanceof IObjectsBufferNote)
                m_notes.add(note);
        }
    }

    /**
     * Keeps only the first object buffer note, which is enough for info-only actions that do not
     * need the full old data.
     */
    private void readNoteInfoOnlyForward(LogReader reader)
        throws IOException
    {
        while(true)
        {
            INote note = reader.getNext();
            if(note instanceof ILogicalNote)
                break;

            if(note instanceof IObjectsBufferNote)
            {
                m_notes.add(note);
                break;
            }
        }
    }
    
    // typically there is only one object note that we see here
    private void readNoteBackward(LogReader reader)
        throws IOException
    {
        // getPrev yields notes newest first, so they are held here and reversed into m_notes to
        // match forward order.
        ArrayList tempList = new ArrayList();
        
        while(true)
        {
            INote note = reader.getPrev();
            if(note instanceof ILogicalNote)
            {
                for(int i = tempList.size()-1; i >= 0; i--)
                {
                    m_notes.add(tempList.get(i));
                }
                
                break;
            }            
            
            if(note instanceof IObjectsBufferNote)
            {
                tempList.add(note);
            }
            else if ( note instanceof BTreeNoteInterface)
            {
            	tempList.add(note);
            }
        }
    }
    
    /**
     * Appends length bytes of a note's old value, starting at offset; a zero length is ignored.
     */
    private void addDataChunk(byte buffer[], int offset, short length)
    {
        if (length ==0)
            return;
        
        ensureBufferCapacity(length);
        System.arraycopy(buffer, offset, m_buffer, m_currentBufferIndex,
            length);
        m_currentBufferIndex += length;
    }
    
    private AllocateAction createAllocateAction(long transID)
    {
        // Note in the create action, there is only one create note
        CreateNote firstNote = (CreateNote) m_notes.get(0);

        // Only the dbkey is needed, since undoing an allocation deletes that object.
        m_allocateAction.init(transID, firstNote.getDbkey());
        return m_allocateAction;
    }

    private DeleteAction createDeleteAction(long transID, boolean infoOnly,
            boolean deleteByAsyncThread)
    {
        // A blob delete needs only the dbkey, so no data is copied.
        if(m_notes.get(0) instanceof DeleteBlobNote)
        {
            m_deleteAction.init(transID, ((DeleteBlobNote)m_notes.get(0)).
                getDbkey(), deleteByAsyncThread);
            return m_deleteAction;
        }

        // there must be at least one delete note in the list.
        long dbkey = ((DeleteNote)m_notes.get(0)).getDbkey();
        byte pageType = 0;
        int classType = 0;
        long objectLength = 0;
        int i = 0;

        // Walks the leading run of DeleteNotes and concatenates their old values in order; the
        // lead note supplies page type, class type and object length. In info-only mode the walk
        // stops at the lead note before its data is copied.
        while(i < m_notes.size() && m_notes.get(i) instanceof DeleteNote)
        {
            DeleteNote deleteNote = (DeleteNote)m_notes.get(i);
            if(deleteNote.m_lead)
            {
                pageType = deleteNote.m_pageType;
                classType = deleteNote.m_classType;
                objectLength = deleteNote.getObjectLength();
                if(infoOnly)
                    break;
            }
            addDataChunk(deleteNote.m_oldValue, deleteNote.m_offset,
                    deleteNote.m_length);
            i++;
        }
        
        // m_buffer is this reader's own array and is refilled on the next call.
        m_deleteAction.init(transID, dbkey, pageType, classType, m_buffer,
                objectLength, deleteByAsyncThread);
        return m_deleteAction;
    }
    
    private UpdateAction createUpdateAction(long transID, boolean infoOnly)
    {
        // An update whose first physical note is a delete becomes a delete wrapped in the update
        // action; that wrapped delete is the shared m_deleteAction.
        if(m_notes.get(0) instanceof DeleteNote)
        {
            m_updateAction.init(transID, createDeleteAction(transID,
                    infoOnly, false));
            return m_updateAction;
        }

        // there must be at least one replace note in the list.
        long dbkey = ((ReplaceNote)m_notes.get(0)).getDbkey();
        int classType = 0;
        long objectLength = 0;
        boolean noData = false;

        // Every gathered note must be a ReplaceNote here, or the cast fails.
        for(int i = 0; i < m_notes.size(); i++)
        {
            ReplaceNote replaceNote = (ReplaceNote)m_notes.get(i);
            if(replaceNote.m_lead)
            {
                classType = replaceNote.m_classType;
                // Use the old length since that is the 'old value' in
                // a replace action
                objectLength = replaceNote.getObjectOldLength();
                noData = replaceNote.m_noUndoData;
                if(infoOnly)
                    break;
            }

            // noData is only known once the lead note is seen, so chunks from notes before it are
            // still copied. When the lead reports no undo data, later chunks are skipped and the
            // buffer may stay empty.
            if(!noData)
            {
                addDataChunk(replaceNote.m_oldValue, replaceNote.m_oldOffset,
                        replaceNote.m_oldLength);
            }
        }
        
        m_updateAction.init(transID, dbkey, noData, classType, m_buffer,
                objectLength);
        return m_updateAction;
    }
    
    /**
     * Auxillary methos that puts note values into passed in action.
     * @param note - logical BTree note related to a key-value pair
     * @param action - action to be initialized. It should take only undo
     * information from the passed BTree note.
     * @return - passed action.
     */
    private BTreeKeyValuePairAbstractAction createBTreeKeyValuePairAction(
        BTreeKeyValuePairAbstractLogicalNote note, 
        BTreeKeyValuePairAbstractAction action)
    {
    	// Only the logical note's fields are used, including its no-action flag.
    	action.init(
    			note.getTransactionNum(),
    			note.getBTreeDbk(),
    			note.getKey(), note.keyOffset(), note.keyLength(),
                note.getValue(), note.valueOffset(),note.valueLength(),
                note.getNoAction());
    	
    	return action;
    }
    
    /**
     * Converts BTree put note into an action used for undo.
     * @param note - BTree note
     * @param action - passed action
     * @return - passed action.
     */
    private BTreePutAction createPutAction(BTreePutLogicalNote note, BTreePutAction action)
    {
    	// Besides the new key and value, the prior value and whether the key already existed are
    	// recorded.
    	action.init(
    			note.getTransactionNum(),
    			note.getBTreeDbk(),
    			note.getKey(), note.keyOffset(), note.keyLength(),
                note.getValue(), note.valueOffset(),note.valueLength(),
                note.hasOldValue(),
                note.getOldValue(),note.oldValueOffset(), note.oldValueLength(),
                note.valueExisted());
    
    	return action;
    }
    
    /**
     * A method that uses fields of the opearations note to create its undo
     * action.
     * @param note - BTree life cycle note
     * @param action - action to be initialized
     * @return - passed action.
     */
    private BTreeLifeCycleAbstractAction createBTreeLifeCycleAbstractAction(
    		BTreeLifeCycleAbstractLogicalNote note, 
    		BTreeLifeCycleAbstractAction action)
    {
    	action.init(note.isUnique(), note.getTransactionNum(), note.getDbk());
    	return action;
    }
}
