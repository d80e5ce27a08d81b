package com.bradetec.mtstorage.impl;

/**
 * this note is used to log when any value is removed.
 */
final class BTreeRemoveAnyLogicalNote extends BTreeKeyValuePairAbstractLogicalNote {
    
    // note type for this class.
    static final byte NOTE_TYPE = 56;

    /**
     * constructor
     *
     */
    public BTreeRemoveAnyLogicalNote() {
        super();
    }


    /**
     * return the note type
     *
     * @return the note type
     */
    byte getType() {
        return NOTE_TYPE;
    }
}
