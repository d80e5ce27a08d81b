/*
 * A logical log note for updates whose only addition to LogicalNote is its own type tag.
 */
package com.bradetec.mtstorage.impl;

final class UpdateLogicalNote extends LogicalNote
{
    static final byte NOTE_TYPE = 50;

    byte getType()
    {
        return NOTE_TYPE;
    }

}
