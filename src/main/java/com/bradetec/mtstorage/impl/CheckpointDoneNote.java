/*
 * Marker note with no payload: it writes only its one-byte type, reports transaction 0 and page 0,
 * and has nothing to read back.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class CheckpointDoneNote extends AbstractNote implements ITransactionControl {

    @Override
    public long getTransactionNum() {
        return 0;
    }

    @Override
    public long getPageNum() {
        return 0;
    }

    static final byte NOTE_TYPE = 43;

    @Override
    public int writeNote(INoteWriter writer) throws IOException {
        
        int currentLength = 0;

        // start with the note type
        writer.write(CheckpointDoneNote.NOTE_TYPE);
        currentLength++;

        return currentLength;
    }

    /**
     * Nothing follows the type byte, so there is nothing to parse.
     */
    @Override
    public void initNote(byte[] buffer, int offset) {
    }

}
