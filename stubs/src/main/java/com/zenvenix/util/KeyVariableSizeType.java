// Stand-in for the object store's variable-size B-tree key type
// (com.zenvenix.util.KeyVariableSizeType), written from KeyType, its subclasses
// KeyVariable4ByteRef and KeyVariable8ByteRef (which give the reference type and the size of the
// inline part) and BTreeNode. A key slot holds one length byte, fixedSize() bytes of the key and a
// reference: a key of up to fixedSize() bytes (trailing zero bytes dropped) stands in the slot
// itself; a longer one has its first fixedSize() bytes in the slot, length byte 0xFF, and the whole
// key in a persistent byte array in the B-tree's cluster, which the reference points to.
// Keys compare as unsigned bytes, most significant first, a key that is a prefix of another first.
package com.zenvenix.util;

import com.zenvenix.ObjectStore;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

public abstract class KeyVariableSizeType extends KeyType {

    private static final int OVERFLOW = 0xff;

    protected KeyVariableSizeType(int enumVal) {
        super(enumVal);
    }

    /**
     * The reference type of the pointer to a long key.
     */
    public abstract ReferenceType REFTYPE();

    /**
     * How many key bytes stand in the slot itself.
     */
    public abstract int fixedSize();

    public int size() {
        return 1 + fixedSize() + REFTYPE().size();
    }

    private boolean isOverflow(byte[] keys, int offset) {
        return (keys[offset] & 0xff) == OVERFLOW;
    }

    /**
     * The whole key of the slot at offset, without trailing zero bytes.
     */
    private byte[] fullKey(byte[] keys, int offset, BTreeImpl btree) {
        if (isOverflow(keys, offset)) {
            Reference ref = REFTYPE().decode(keys, offset + 1 + fixedSize());
            byte[] stored = (byte[]) ref.resolve(btree.cluster);
            ObjectStore.fetch(stored);
            return stored;
        }
        int length = keys[offset] & 0xff;
        byte[] key = new byte[length];
        System.arraycopy(keys, offset + 1, key, 0, length);
        return key;
    }

    /**
     * Frees the stored copy of a long key when freeRefs is set.
     */
    void destroy(byte[] keys, int offset, boolean freeRefs, BTreeImpl btree) {
        if (freeRefs && isOverflow(keys, offset)) {
            Reference ref = REFTYPE().decode(keys, offset + 1 + fixedSize());
            ObjectStore.destroy(ref.resolve(btree.cluster));
        }
    }

    private static int compareBytes(byte[] a, int aLength, byte[] b, int bLength) {
        int n = Math.min(aLength, bLength);
        for (int i = 0; i < n; i++) {
            int x = a[i] & 0xff;
            int y = b[i] & 0xff;
            if (x != y)
                return x < y ? -1 : 1;
        }
        return aLength == bLength ? 0 : (aLength < bLength ? -1 : 1);
    }

    public int compare(byte[] key, byte[] keys, int offset, BTreeImpl btree) {
        byte[] entry = fullKey(keys, offset, btree);
        return compareBytes(key, BTreeNode.keyLength(key), entry, BTreeNode.keyLength(entry));
    }

    public int compare(byte[] keys1, int offset1, byte[] keys2, int offset2, BTreeImpl btree) {
        byte[] entry1 = fullKey(keys1, offset1, btree);
        byte[] entry2 = fullKey(keys2, offset2, btree);
        return compareBytes(entry1, BTreeNode.keyLength(entry1), entry2, BTreeNode.keyLength(entry2));
    }

    /**
     * Writes key into the slot at offset of keys; a long key gets its own stored copy.
     */
    public void setKey(byte[] key, byte[] keys, int offset, BTreeImpl btree) {
        int length = BTreeNode.keyLength(key);
        int fixed = fixedSize();
        int slotEnd = offset + size();
        for (int i = offset; i < slotEnd; i++)
            keys[i] = 0;
        if (length <= fixed) {
            keys[offset] = (byte) length;
            System.arraycopy(key, 0, keys, offset + 1, length);
            REFTYPE().encode(keys, offset + 1 + fixed, REFTYPE().NULL());
        } else {
            keys[offset] = (byte) OVERFLOW;
            System.arraycopy(key, 0, keys, offset + 1, fixed);
            byte[] stored = new byte[length];
            System.arraycopy(key, 0, stored, 0, length);
            ObjectStore.migrate(stored, btree.cluster);
            REFTYPE().encode(keys, offset + 1 + fixed, REFTYPE().getReference(stored));
        }
    }

    /**
     * The key of the slot at offset, in keyBuffer (zero-padded) when it is large enough.
     */
    public byte[] getKey(byte[] keys, int offset, byte[] keyBuffer, BTreeImpl btree) {
        byte[] key = fullKey(keys, offset, btree);
        if (keyBuffer == null || keyBuffer.length < key.length)
            return (key == keyBuffer) ? key : key.clone();
        System.arraycopy(key, 0, keyBuffer, 0, key.length);
        for (int i = key.length; i < keyBuffer.length; i++)
            keyBuffer[i] = 0;
        return keyBuffer;
    }

    /**
     * True if the key bytes contain the bytes of substring.
     */
    public boolean substringMatch(byte[] keys, int offset, byte[] substring, boolean caseInsensitive, BTreeImpl btree) {
        byte[] key = fullKey(keys, offset, btree);
        return KeyFixedSizeType.containsBytes(key, 0, BTreeNode.keyLength(key), substring, caseInsensitive);
    }

    public KeyType.ByteIterator getByteIterator(byte[] keys, int offset, BTreeImpl btree) {
        byte[] key = fullKey(keys, offset, btree);
        return new KeyFixedSizeType.SlotByteIterator(key, 0, BTreeNode.keyLength(key));
    }
}
