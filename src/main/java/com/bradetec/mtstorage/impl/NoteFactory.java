package com.bradetec.mtstorage.impl;

/**
 * NoteFactory provides <code>INote</code> objects upon request.
 */
final class NoteFactory
{
    /**
     * True if the given note type is a checkpoint note type.
     *
     * @param noteType the note type code.
     */
    static boolean isCheckpointNote(byte noteType)
    {
        // Type codes 42 and 44 are the cases that build CheckpointNote and CheckpointV2Note in
        // createNote; a new checkpoint variant must be added to both places.
        return noteType == 42 ||
               noteType == 44;
    }

    /**
     * True if the given note type is a transaction end note type.
     *
     * @param noteType the note type code.
     */
    static boolean isTransactionEndNote(byte noteType)
    {
        // Matches the TransactionEndNote case in createNote; NoteWriter uses this test to advance
        // the ID after the last transaction end.
        return noteType == 41;
    }

    /**
     * Creates a new note object of the desired type.
     *
     * @param noteType the note type code.
     * @return the note object initialized from the buffer.
     */
    static INote createNote (byte noteType, byte[] indexBuffer, int indexBufferOffset)
    {
        // The byte read right after a note's 4-byte length header selects the note class; the note
        // body starts at the following byte.
        INote note = null;
        // Codes must stay unique and stable, since they are read back from the log; the ranges
        // skip values such as 27-39, 53 and 61-79.
        switch (noteType) {
            case 1:
                note = new ChainAnchorNote();
                break;
            case 2:
                note = new CreateNote();
                break;
            case 3:
                note = new DeleteBlobNote();
                break;
            case 4:
                note = new DeleteNote();
                break;
            case PageAllocationNote.NOTE_TYPE:
                note = new PageAllocationNote();
                break;
            case 6:
                note = new PageChainPrevNote();
                break;
            case 7:
                note = new PageChainNextNote();
                break;
            case 8:
                note = new PageTypeNote();
                break;
            case 9:
                note = new RecentTransactionNote();
                break;
            case 10:
                note = new ReplaceNote();
                break;
            case 11:
                note = new NextFragmentNote();
                break;
            case 12:
                note = new BTreeCreateNodeNote();
                break;
            case 13:
                note = new BTreeCreateLeafNote();
                break;
            case 14:
                note = new BTreeCopyNote();
                break;
            case 15:
                note = new BTreeEmptyNodeNote();
                break;
            case 16:
                note = new BTreeSplitNote();
                break;
            case 17:
                note = new BTreeReplaceNote();
                break;
            case 18:
                note = new BTreeInsertNote();
                break;
            case 19:
                note = new BTreeInitRootNote();
                break;
            case 20:
                note = new BTreeRootFirstEntryNote();
                break;
            case 21:
                note = new BTreeAddValueNote();
                break;
            case 22:
                note = new BTreeRemoveValueNote();
                break;
            case 23:
                note = new BTreeRemoveKeyNote();
                break;
            case 24:
                note = new BTreeSecondaryCreateNote();
                break;
            case 25:
                note = new BTreeSetSecondaryDbkNote();
                break;
            case 26:
                note = new BTreeRemoveSecondaryPointerNote();
                break;
            case 40:
                note = new TransactionBeginNote();
                break;
            case 41:
                note = new TransactionEndNote();
                break;
            case 42:
                note = new CheckpointNote();
                break;
            case 43:
                note = new CheckpointDoneNote();
                break;
            case 44:
                note = new CheckpointV2Note();
                break;

            case 50:
                note = new UpdateLogicalNote();
                break;
            case 51:
                note = new DeleteLogicalNote();
                break;
            case 52:
                note = new AllocateLogicalNote();
                break;
            case 54:
                note = new BTreeCreateTreeLogicalNote();
                break;
            case 55:
                note = new BTreeRemoveLogicalNote();
                break;
            case 56:
                note = new BTreeRemoveAnyLogicalNote();
                break;
            case 57:
                note = new BTreePutLogicalNote();
                break;
            case 58:
                note = new BTreeDeleteLogicalNote();
                break;

            case 59:
                note = new BadLogicalNote();
                break;

            case 60:
                note = new DeleteByAsyncThreadLogicalNote();
                break;

            case 80:
                note = new AsyncDeleteNote();
                break;

            default:
                // An unrecognized code means the log data cannot be interpreted, so this fails
                // hard rather than returning null.
                throw new Error("Unknown type " + noteType);
        }
        // Every note is filled from the buffer before it is returned, so callers never see an
        // uninitialized note.
        note.initNote(indexBuffer, indexBufferOffset);
        return note;
    }
}
