/*
 * Turns a one-byte note type code read from the log into a fresh note object and has that note
 * read its own fields from the buffer. createNote always builds the object first and only then
 * calls initNote on it. The two predicates let callers classify a type byte without building a
 * note. NoteWriter.replicateNotes uses them to stop at checkpoint notes and to track the note ID
 * after the last transaction end.
 */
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
        // These two literal codes must stay in step with the literal cases in createNote that
        // build CheckpointNote and CheckpointV2Note. replicateNotes casts the created note to
        // CheckpointNote whenever this returns true.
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
        // Uses the same constant that createNote switches on. NoteWriter checks the byte just
        // after the 4-byte length header against it to move its after-transaction-end ID forward.
        return noteType == TransactionEndNote.NOTE_TYPE;
    }

    /**
     * Creates a new note object of the desired type.
     *
     * @param noteType the note type code.
     * @return the note object initialized from the buffer.
     */
    static INote createNote (byte noteType, byte[] indexBuffer, int indexBufferOffset)
    {
        // Every case below assigns a note and the default throws, so note is never null when
        // initNote runs.
        INote note = null;
        // Named NOTE_TYPE constants and bare literals share one switch. A constant equal to 42,
        // 44, 51, 60 or 80 would make a duplicate case label, which Java rejects at compile time.
        switch (noteType) {
            case ChainAnchorNote.NOTE_TYPE:
                note = new ChainAnchorNote();
                break;
            case CreateNote.NOTE_TYPE:
                note = new CreateNote();
                break;
            case DeleteBlobNote.NOTE_TYPE:
                note = new DeleteBlobNote();
                break;
            case DeleteNote.NOTE_TYPE:
                note = new DeleteNote();
                break;
            case PageAllocationNote.NOTE_TYPE:
                note = new PageAllocationNote();
                break;
            case PageChainPrevNote.NOTE_TYPE:
                note = new PageChainPrevNote();
                break;
            case PageChainNextNote.NOTE_TYPE:
                note = new PageChainNextNote();
                break;
            case PageTypeNote.NOTE_TYPE:
                note = new PageTypeNote();
                break;
            case RecentTransactionNote.NOTE_TYPE:
                note = new RecentTransactionNote();
                break;
            case ReplaceNote.NOTE_TYPE:
                note = new ReplaceNote();
                break;
            case NextFragmentNote.NOTE_TYPE:
                note = new NextFragmentNote();
                break;
            case BTreeCreateNodeNote.NOTE_TYPE:
                note = new BTreeCreateNodeNote();
                break;
            case BTreeCreateLeafNote.NOTE_TYPE:
                note = new BTreeCreateLeafNote();
                break;
            case BTreeCopyNote.NOTE_TYPE:
                note = new BTreeCopyNote();
                break;
            case BTreeEmptyNodeNote.NOTE_TYPE:
                note = new BTreeEmptyNodeNote();
                break;
            case BTreeSplitNote.NOTE_TYPE:
                note = new BTreeSplitNote();
                break;
            case BTreeReplaceNote.NOTE_TYPE:
                note = new BTreeReplaceNote();
                break;
            case BTreeInsertNote.NOTE_TYPE:
                note = new BTreeInsertNote();
                break;
            case BTreeInitRootNote.NOTE_TYPE:
                note = new BTreeInitRootNote();
                break;
            case BTreeRootFirstEntryNote.NOTE_TYPE:
                note = new BTreeRootFirstEntryNote();
                break;
            case BTreeAddValueNote.NOTE_TYPE:
                note = new BTreeAddValueNote();
                break;
            case BTreeRemoveValueNote.NOTE_TYPE:
                note = new BTreeRemoveValueNote();
                break;
            case BTreeRemoveKeyNote.NOTE_TYPE:
                note = new BTreeRemoveKeyNote();
                break;
            case BTreeSecondaryCreateNote.NOTE_TYPE:
                note = new BTreeSecondaryCreateNote();
                break;
            case BTreeSetSecondaryDbkNote.NOTE_TYPE:
                note = new BTreeSetSecondaryDbkNote();
                break;
            case BTreeRemoveSecondaryPointerNote.NOTE_TYPE:
                note = new BTreeRemoveSecondaryPointerNote();
                break;
            case TransactionBeginNote.NOTE_TYPE:
                note = new TransactionBeginNote();
                break;
            case TransactionEndNote.NOTE_TYPE:
                note = new TransactionEndNote();
                break;
            // Same code that isCheckpointNote tests first.
            case 42:
                note = new CheckpointNote();
                break;
            case CheckpointDoneNote.NOTE_TYPE:
                note = new CheckpointDoneNote();
                break;
            // Second code accepted by isCheckpointNote.
            case 44:
                note = new CheckpointV2Note();
                break;

            case UpdateLogicalNote.NOTE_TYPE:
                note = new UpdateLogicalNote();
                break;
            case 51:
                note = new DeleteLogicalNote();
                break;
            case AllocateLogicalNote.NOTE_TYPE:
                note = new AllocateLogicalNote();
                break;
            case BTreeCreateTreeLogicalNote.NOTE_TYPE:
                note = new BTreeCreateTreeLogicalNote();
                break;
            case BTreeRemoveLogicalNote.NOTE_TYPE:
                note = new BTreeRemoveLogicalNote();
                break;
            case BTreeRemoveAnyLogicalNote.NOTE_TYPE:
                note = new BTreeRemoveAnyLogicalNote();
                break;
            case BTreePutLogicalNote.NOTE_TYPE:
                note = new BTreePutLogicalNote();
                break;
            case BTreeDeleteLogicalNote.NOTE_TYPE:
                note = new BTreeDeleteLogicalNote();
                break;

            case BadLogicalNote.NOTE_TYPE:
                note = new BadLogicalNote();
                break;

            case 60:
                note = new DeleteByAsyncThreadLogicalNote();
                break;

            case 80:
                note = new AsyncDeleteNote();
                break;

            default:
                // A type byte that matches no case, for example one read from a damaged buffer,
                // raises an Error rather than an IOException. Callers that catch only IOException
                // will not stop it.
                throw new Error("Unknown type " + noteType);
        }
        // The offset must point at the note's data just past the type byte. replicateNotes passes
        // note start plus 4 for the length header plus 1 for the type. For example,
        // PageAllocationNote then reads its 8-byte page number from exactly that offset.
        note.initNote(indexBuffer, indexBufferOffset);
        return note;
    }
}
