/*
 * Key/value note that differs from its parent only by reporting note type 26.
 */
package com.bradetec.mtstorage.impl;

class  BTreeRemoveSecondaryPointerNote extends BTreeKeyValueAbstractNote {
    
    static final byte NOTE_TYPE = 26;
    
    byte getType() {
        return NOTE_TYPE;
    }
}
