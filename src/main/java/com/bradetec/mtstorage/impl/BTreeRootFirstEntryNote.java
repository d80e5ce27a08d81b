/*
 * Key/value note that differs from its parent only by reporting note type 20.
 */
package com.bradetec.mtstorage.impl;

final  class  BTreeRootFirstEntryNote extends BTreeKeyValueAbstractNote {
    
    static final byte NOTE_TYPE = 20;
    
    byte getType() {
        return NOTE_TYPE;
    }
}
