/*
 * Lifecycle logical note whose getType reports 54; everything else is inherited.
 */
package com.bradetec.mtstorage.impl;

final class BTreeCreateTreeLogicalNote extends BTreeLifeCycleAbstractLogicalNote
{
    static final byte NOTE_TYPE = 54;
    
    @Override
    byte getType() 
    {
        return NOTE_TYPE;
    }

}
