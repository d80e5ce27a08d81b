/*
 * Lifecycle logical note whose getType reports 58; everything else is inherited.
 */
package com.bradetec.mtstorage.impl;

final class BTreeDeleteLogicalNote extends BTreeLifeCycleAbstractLogicalNote
{
    static final byte NOTE_TYPE = 58;
    
    @Override
    byte getType() 
    {
        return NOTE_TYPE;
    }

}
