/*
 * BTreeLockID made from a tree ID, key and value, always passing false as the first constructor
 * flag.
 */
package com.bradetec.mtstorage.impl;

final class BTreeEntryID extends BTreeLockID
{
    BTreeEntryID(long treeID, byte[] key, byte[] value)
    {
        super(false, treeID, key, value);
    }
}
