/*
 * Key-value note with type 18; BTreeAbstractNode.insert writes it before adding the entry.
 */
package com.bradetec.mtstorage.impl;

class BTreeInsertNote extends BTreeKeyValueAbstractNote
{
    static final byte NOTE_TYPE = 18;

    @Override
    byte getType() 
    {
        return NOTE_TYPE;
    }
}
