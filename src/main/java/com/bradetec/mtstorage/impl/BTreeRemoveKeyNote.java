package com.bradetec.mtstorage.impl;

/**
 * Used by an internal node to indicate that a node underneath this node was removed.
 */
class BTreeRemoveKeyNote extends BTreeKeyValueAbstractNote {
    
    // note type for this class.
    static final byte NOTE_TYPE = 23;
    
    
    /**
     * constructor
     *
     */
    public BTreeRemoveKeyNote() {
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
