package com.bradetec.mtstorage.impl;

/**
 * this note is used to log when a key/value is removed for unique index tree.
 */
final class BTreeRemoveLogicalNote extends BTreeKeyValuePairAbstractLogicalNote {
    
    // note type for this class.
    static final byte NOTE_TYPE = 55;

    /**
     * constructor
     *
     */
    public BTreeRemoveLogicalNote() {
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
