/*
 * Lock identity used as an equality key for locks on a B-tree. A key lock is identified by tree ID
 * and key. Any other lock also includes the value, so it names one key/value entry. hashCode
 * hashes the value of a non-key lock when present, otherwise the key, and caches the result.
 */
package com.bradetec.mtstorage.impl;

class BTreeLockID {

    BTreeLockID(boolean keyLock, long treeID, byte[] key, byte[] value) {
        m_keyLock = keyLock;
        m_treeID = treeID;
        m_key = key;
        m_value = value;
    }

    //////////////////////////////////////////////////////////////
    //
    // Implementation of Object method
    //
    //////////////////////////////////////////////////////////////
    public int hashCode() {
        // Equal IDs share the key lock flag, the key and, for non-key locks, the value, so hashing
        // only one of these arrays still gives equal IDs equal hashes.
        if(!m_keyLock && m_value != null) {
            return hashByteArray(m_value);
        }else if(m_key != null) {
            return hashByteArray(m_key);
        }
        // When the chosen array is null, every such ID hashes to 1, for example a key lock with a
        // null key.
        return 1;
    }
    
    public boolean equals(Object anObject) {
        if(this == anObject) {
            return true;
        }else if(!(anObject instanceof BTreeLockID)) {
            return false;
        }
        
        BTreeLockID anotherID = (BTreeLockID) anObject;
        if(m_keyLock != anotherID.m_keyLock) {
            return false;
        }
        if(m_treeID != anotherID.m_treeID) {
            return false;
        }
        
        if(!arraysEquals(m_key, anotherID.m_key)) {
            return false;
        }

        // For key locks the value is ignored, so two key locks on the same tree and key are equal
        // whatever values they carry.
        if(m_keyLock) {
            return true;
        }
        
        return arraysEquals(m_value, anotherID.m_value);
    }

    //////////////////////////////////////////////////////////////
    //
    // Non public implementation
    //
    //////////////////////////////////////////////////////////////
    private boolean arraysEquals(byte[] array1, byte[] array2) {
        if(array1 == null) {
            if(array2 == null) {
                return true;
            }
            return false;
        }
        
        if(array2 == null) {
            if(array1 == null) {
                return true;
            }
            return false;
        }

        if(array1.length != array2.length) {
            return false;
        }

        for(int i=0, length = array1.length; i<length; i++) {
            if(array1[i] != array2[i]) {
                return false;
            }
        }

        return true;
    }
    
    private int hashByteArray(byte[] bytes) {
        // Zero means the hash has not been computed yet. An array that hashes to 0, such as an
        // empty one, is therefore rehashed on every call.
        int h = m_hash;
        if (h == 0) {
            for (int i=0, len = bytes.length; i < len; i++) {
                // Starting from 0, the bytes {1, 2} give 31*0+1 = 1, then 31*1+2 = 33.
                h = 31*h + bytes[i];
            }
            m_hash = h;
        }
        return h;
    }
    
    //////////////////////////////////////////////////////////////
    //
    // Implementation of object
    //
    //////////////////////////////////////////////////////////////
    public String toString() {
        return "tree ID: " + m_treeID + " key lock: " + m_keyLock + " key length: " + (m_key == null ? 0 : m_key.length) +
               " value length: " + (m_value == null ? 0 : m_value.length); 
    }
    
    // Member variables
    private final long m_treeID;
    private final byte[] m_key;
    private final byte[] m_value;
    private int m_hash;
    final boolean m_keyLock;
}
