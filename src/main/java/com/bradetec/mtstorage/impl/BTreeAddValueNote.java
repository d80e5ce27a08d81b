/*
 * Key-value note whose getType reports 21; its layout comes from BTreeKeyValueAbstractNote.
 */
package com.bradetec.mtstorage.impl;

class BTreeAddValueNote extends BTreeKeyValueAbstractNote
{
    static final byte NOTE_TYPE = 21;

    @Override
    byte getType() 
    {
        return NOTE_TYPE;
    }
}
