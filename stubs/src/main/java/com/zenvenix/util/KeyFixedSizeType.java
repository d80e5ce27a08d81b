// Stand-in for the object store's fixed-size B-tree key type (com.zenvenix.util.KeyFixedSizeType),
// written from KeyType, its subclasses Key4Byte and Key8Byte, and BTreeNode, which keeps the keys
// of a node side by side in one byte array, size() bytes each. Keys compare as unsigned bytes,
// most significant first (the order MapKeys encodes them in); a shorter key counts as zero-padded.
package com.zenvenix.util;


import java.util.NoSuchElementException;

public abstract class KeyFixedSizeType extends KeyType {

    protected KeyFixedSizeType(int enumVal) {
        super(enumVal);
    }

    /**
     * Fixed keys own no other objects.
     */
    void destroy(byte[] data, int offset, boolean freeRefs, BTreeImpl btree) {
    }

    static int byteAt(byte[] bytes, int index, int limit) {
        return (index < limit && index < bytes.length) ? (bytes[index] & 0xff) : 0;
    }

    public int compare(byte[] key, byte[] keys, int offset, BTreeImpl btree) {
        int size = size();
        for (int i = 0; i < size; i++) {
            int a = byteAt(key, i, size);
            int b = keys[offset + i] & 0xff;
            if (a != b)
                return a < b ? -1 : 1;
        }
        return 0;
    }

    public int compare(byte[] keys1, int offset1, byte[] keys2, int offset2, BTreeImpl btree) {
        int size = size();
        for (int i = 0; i < size; i++) {
            int a = keys1[offset1 + i] & 0xff;
            int b = keys2[offset2 + i] & 0xff;
            if (a != b)
                return a < b ? -1 : 1;
        }
        return 0;
    }

    /**
     * Writes key into the slot at offset of keys.
     */
    public void setKey(byte[] key, byte[] keys, int offset, BTreeImpl btree) {
        int size = size();
        for (int i = 0; i < size; i++)
            keys[offset + i] = (byte) byteAt(key, i, size);
    }

    /**
     * The key in the slot at offset, in keyBuffer when it is large enough.
     */
    public byte[] getKey(byte[] keys, int offset, byte[] keyBuffer, BTreeImpl btree) {
        int size = size();
        if (keyBuffer == null || keyBuffer.length < size)
            keyBuffer = new byte[size];
        System.arraycopy(keys, offset, keyBuffer, 0, size);
        for (int i = size; i < keyBuffer.length; i++)
            keyBuffer[i] = 0;
        return keyBuffer;
    }

    /**
     * True if the key bytes contain the bytes of substring (compared without regard to case when
     * caseInsensitive is set).
     */
    public boolean substringMatch(byte[] keys, int offset, byte[] substring, boolean caseInsensitive, BTreeImpl btree) {
        return containsBytes(keys, offset, size(), substring, caseInsensitive);
    }

    static boolean containsBytes(byte[] data, int offset, int length, byte[] substring, boolean caseInsensitive) {
        int subLength = BTreeNode.keyLength(substring);
        if (subLength == 0)
            return true;
        for (int start = 0; start + subLength <= length; start++) {
            int i = 0;
            while (i < subLength && sameByte(data[offset + start + i], substring[i], caseInsensitive))
                i++;
            if (i == subLength)
                return true;
        }
        return false;
    }

    private static boolean sameByte(byte a, byte b, boolean caseInsensitive) {
        if (a == b)
            return true;
        return caseInsensitive && a >= 0 && b >= 0
            && Character.toLowerCase((char) a) == Character.toLowerCase((char) b);
    }

    public KeyType.ByteIterator getByteIterator(byte[] keys, int offset, BTreeImpl btree) {
        return new SlotByteIterator(keys, offset, size());
    }

    /**
     * Walks length bytes of a byte array from offset.
     */
    static final class SlotByteIterator implements KeyType.ByteIterator {
        private final byte[] m_bytes;
        private final int m_offset;
        private final int m_length;
        private int m_pos;

        SlotByteIterator(byte[] bytes, int offset, int length) {
            m_bytes = bytes;
            m_offset = offset;
            m_length = length;
        }

        public boolean hasNext() {
            return m_pos < m_length;
        }

        public byte next() {
            if (m_pos >= m_length)
                throw new NoSuchElementException();
            return m_bytes[m_offset + m_pos++];
        }

        public void reset() {
            m_pos = 0;
        }
    }
}
