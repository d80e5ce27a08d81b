package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeValueNotFoundException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The sorted entries of one B-tree node, laid over a region of a page buffer.
 * <pre>
 * region:  |numEntries u16|heapStart u16|slot 0 u16|slot 1 u16|...  free  ...|entries (heap)|
 * entry:   |flags u8|keyLength u16|key bytes|numValues u16|{valueLength u16|value bytes}*|
 * </pre>
 * Slots hold the offsets of the entries, relative to the region start, in key order; the entries
 * are packed at the end of the region, so the free space lies between the last slot and
 * heapStart. A value length of 0xFFFF marks a null value. Keys compare as unsigned bytes, a
 * shorter key before the longer one it starts; the null key comes first and the infinite key
 * last.
 * <p>
 * Inner nodes and the leaves of unique trees keep one value per key. The leaves of other trees
 * keep several values per key in value order; past MAX_VALUES_IN_ENTRY values the entry is
 * turned into a pointer entry whose one value is the dbk of a secondary tree holding the
 * values as keys.
 */
final class BTreeKeyBuffer
{
    /** Entry flags. */
    private static final byte KEY_NULL = 0x01;
    private static final byte KEY_INFINITE = 0x02;
    private static final byte SECONDARY_POINTER = 0x04;

    private static final int NUM_ENTRIES_OFFSET = 0;
    private static final int HEAP_START_OFFSET = 2;
    private static final int SLOTS_OFFSET = 4;
    private static final int SLOT_SIZE = 2;
    /**
     * A stored value is therefore at most 0xFFFE bytes long.
     */
    private static final int NULL_VALUE_LENGTH = 0xFFFF;

    /** Values kept in the entry itself before they move to a secondary tree. */
    static final int MAX_VALUES_IN_ENTRY = 16;

    /**
     * Comparisons return -2, 0 or 2, and callers test for these exact numbers.
     */
    private static final int LESS = -2;
    private static final int EQUAL = 0;
    private static final int GREATER = 2;

    private byte[] m_buffer;
    private int m_base;
    private int m_length;
    private boolean m_singleValue;
    private BTreeSecondary m_secondary;

    /**
     * A key as a range of a byte array, or the null or infinite key.
     */
    static class BufferKey
    {
        byte[] m_buffer;
        int m_offset;
        int m_length;
        boolean m_isInfinite;
        boolean m_isNull;

        BufferKey()
        {
        }

        BufferKey(byte[] buffer, int offset, int length, boolean isInfinite, boolean isNull)
        {
            m_buffer = buffer;
            m_offset = offset;
            m_length = length;
            m_isInfinite = isInfinite;
            m_isNull = isNull;
        }

        public String toString()
        {
            if (m_isNull)
                return "null";
            if (m_isInfinite)
                return "INFI";
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < m_length; i++)
            {
                int b = m_buffer[m_offset + i] & 0xFF;
                if (b < 0x10)
                    sb.append('0');
                sb.append(Integer.toHexString(b));
            }
            return sb.toString();
        }
    }

    /**
     * @param singleValue one value per key (inner nodes, leaves of unique trees)
     * @param newNode the region is empty and its header is written now
     * @param secondary the secondary tree access for keys with many values; may be null
     */
    BTreeKeyBuffer(byte[] buffer, int offset, int length, boolean singleValue, boolean newNode, BTreeSecondary secondary)
    {
        m_buffer = buffer;
        m_base = offset;
        m_length = length;
        m_singleValue = singleValue;
        m_secondary = secondary;
        // With newNode false, the header already in the buffer is used as it stands.
        if (newNode)
            clear();
    }

    //////////////////////////////////////////////////////////////
    //
    // Region layout
    //
    //////////////////////////////////////////////////////////////

    private void clear()
    {
        putU16(m_buffer, m_base + NUM_ENTRIES_OFFSET, 0);
        // The heap starts at the region end, so a 4096-byte region starts with 4092 bytes free.
        // heapStart is kept in 16 bits, so the region length must be at most 0xFFFF.
        putU16(m_buffer, m_base + HEAP_START_OFFSET, m_length);
    }

    int getNumEntries()
    {
        return getU16(m_buffer, m_base + NUM_ENTRIES_OFFSET);
    }

    private int getHeapStart()
    {
        return getU16(m_buffer, m_base + HEAP_START_OFFSET);
    }

    private int getFreeSpace()
    {
        // This is the gap between the slot array and the heap. For example, heapStart 4000 with 10
        // entries leaves 4000 - (4 + 20) = 3976 bytes.
        return getHeapStart() - (SLOTS_OFFSET + SLOT_SIZE * getNumEntries());
    }

    /** @return the absolute offset of the entry in the buffer. */
    private int entryOffset(int entry)
    {
        // Slots hold offsets relative to m_base, so the region can sit anywhere in the page
        // buffer.
        return m_base + getU16(m_buffer, m_base + SLOTS_OFFSET + SLOT_SIZE * entry);
    }

    private byte[] entryBytes(int entry)
    {
        int offset = entryOffset(entry);
        int size = entrySize(m_buffer, offset);
        byte[] bytes = new byte[size];
        System.arraycopy(m_buffer, offset, bytes, 0, size);
        return bytes;
    }

    /**
     * Places an entry at the given position; the caller has checked the space.
     */
    private void insertEntry(int entry, byte[] bytes)
    {
        int numEntries = getNumEntries();
        // Room is needed for the entry and its new slot. A full node is an Error, not an
        // IOException.
        if (getFreeSpace() < bytes.length + SLOT_SIZE)
            throw new Error("B-tree node full: " + bytes.length + " bytes do not fit in " + getFreeSpace());
        int heapStart = getHeapStart() - bytes.length;
        // The entry is written just below the old heap start, so the heap grows toward the slots.
        System.arraycopy(bytes, 0, m_buffer, m_base + heapStart, bytes.length);
        int slot = m_base + SLOTS_OFFSET + SLOT_SIZE * entry;
        // Slots from entry onward shift one place right before the new slot is written. When entry
        // equals numEntries the entry is appended and nothing shifts.
        System.arraycopy(m_buffer, slot, m_buffer, slot + SLOT_SIZE, SLOT_SIZE * (numEntries - entry));
        putU16(m_buffer, slot, heapStart);
        putU16(m_buffer, m_base + HEAP_START_OFFSET, heapStart);
        putU16(m_buffer, m_base + NUM_ENTRIES_OFFSET, numEntries + 1);
    }

    /**
     * Takes an entry out and closes the gap it leaves in the heap.
     */
    private void removeEntry(int entry)
    {
        int numEntries = getNumEntries();
        int relOffset = entryOffset(entry) - m_base;
        int size = entrySize(m_buffer, m_base + relOffset);
        int heapStart = getHeapStart();
        // the entries below this one move up by its size
        System.arraycopy(m_buffer, m_base + heapStart, m_buffer, m_base + heapStart + size, relOffset - heapStart);
        int slot = m_base + SLOTS_OFFSET + SLOT_SIZE * entry;
        System.arraycopy(m_buffer, slot + SLOT_SIZE, m_buffer, slot, SLOT_SIZE * (numEntries - entry - 1));
        numEntries--;
        // Only the entries that lay below the removed one moved, so only slot offsets under
        // relOffset grow by size.
        for (int i = 0; i < numEntries; i++)
        {
            int slotOffset = m_base + SLOTS_OFFSET + SLOT_SIZE * i;
            int other = getU16(m_buffer, slotOffset);
            if (other < relOffset)
                putU16(m_buffer, slotOffset, other + size);
        }
        putU16(m_buffer, m_base + HEAP_START_OFFSET, heapStart + size);
        putU16(m_buffer, m_base + NUM_ENTRIES_OFFSET, numEntries);
    }

    private boolean canRewriteEntry(int entry, int newSize)
    {
        // The old entry's bytes count as free because rewriteEntry removes it first. Its slot is
        // reused, so no slot size is added.
        return getFreeSpace() + entrySize(m_buffer, entryOffset(entry)) >= newSize;
    }

    private void rewriteEntry(int entry, byte[] bytes)
    {
        // The entry count drops and rises by one, so the other entries keep their positions.
        removeEntry(entry);
        insertEntry(entry, bytes);
    }

    //////////////////////////////////////////////////////////////
    //
    // Entry format
    //
    //////////////////////////////////////////////////////////////

    private static int getU16(byte[] buffer, int offset)
    {
        // Masking gives 0..65535, so lengths and offsets past 0x7FFF stay positive.
        return BitUtil.getShort(buffer, offset) & 0xFFFF;
    }

    private static void putU16(byte[] buffer, int offset, int value)
    {
        BitUtil.putShort(buffer, offset, (short)value);
    }

    private static int keyLength(byte[] buffer, int entryOffset)
    {
        return getU16(buffer, entryOffset + 1);
    }

    /** @return the absolute offset of the value count of the entry. */
    private static int valuesOffset(byte[] buffer, int entryOffset)
    {
        // This skips the flag byte and the 2-byte key length.
        return entryOffset + 3 + keyLength(buffer, entryOffset);
    }

    private static int numValues(byte[] buffer, int entryOffset)
    {
        return getU16(buffer, valuesOffset(buffer, entryOffset));
    }

    /** @return the absolute offset of the length field of value i. */
    private static int valueOffset(byte[] buffer, int entryOffset, int i)
    {
        int offset = valuesOffset(buffer, entryOffset) + 2;
        for (int v = 0; v < i; v++)
        {
            int length = getU16(buffer, offset);
            // A null value has only its length field. Reaching value i reads every earlier length,
            // so the cost grows with i.
            offset += 2 + (length == NULL_VALUE_LENGTH ? 0 : length);
        }
        return offset;
    }

    private static int entrySize(byte[] buffer, int entryOffset)
    {
        // The offset just past the last value is the end of the entry.
        return valueOffset(buffer, entryOffset, numValues(buffer, entryOffset)) - entryOffset;
    }

    private static boolean isPointer(byte[] buffer, int entryOffset)
    {
        return (buffer[entryOffset] & SECONDARY_POINTER) != 0;
    }

    private static byte[] readValue(byte[] buffer, int entryOffset, int i, byte[] pool)
    {
        int offset = valueOffset(buffer, entryOffset, i);
        int length = getU16(buffer, offset);
        if (length == NULL_VALUE_LENGTH)
            return null;
        // The pool is used only when its length equals the value's. Otherwise a new array comes
        // back, so callers use the returned array.
        byte[] value = (pool != null && pool.length == length) ? pool : new byte[length];
        System.arraycopy(buffer, offset + 2, value, 0, length);
        return value;
    }

    private static byte[][] readValues(byte[] buffer, int entryOffset)
    {
        int count = numValues(buffer, entryOffset);
        byte[][] values = new byte[count][];
        for (int i = 0; i < count; i++)
            values[i] = readValue(buffer, entryOffset, i, null);
        return values;
    }

    private static int entrySize(BufferKey key, byte[][] values)
    {
        // Example: a 3-byte key with one 8-byte value takes 3 + 3 + 2 + 2 + 8 = 18 bytes. Null and
        // infinite keys store no key bytes.
        int size = 3 + (key.m_isNull || key.m_isInfinite ? 0 : key.m_length) + 2;
        for (int i = 0; i < values.length; i++)
            size += 2 + (values[i] == null ? 0 : values[i].length);
        return size;
    }

    private static byte[] buildEntry(BufferKey key, byte[][] values, boolean pointer)
    {
        byte[] bytes = new byte[entrySize(key, values)];
        byte flags = 0;
        if (key.m_isNull)
            flags |= KEY_NULL;
        if (key.m_isInfinite)
            flags |= KEY_INFINITE;
        if (pointer)
            flags |= SECONDARY_POINTER;
        bytes[0] = flags;
        int keyLength = (key.m_isNull || key.m_isInfinite) ? 0 : key.m_length;
        putU16(bytes, 1, keyLength);
        if (keyLength > 0)
            System.arraycopy(key.m_buffer, key.m_offset, bytes, 3, keyLength);
        int offset = 3 + keyLength;
        putU16(bytes, offset, values.length);
        offset += 2;
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == null)
            {
                putU16(bytes, offset, NULL_VALUE_LENGTH);
                offset += 2;
            }
            else
            {
                putU16(bytes, offset, values[i].length);
                System.arraycopy(values[i], 0, bytes, offset + 2, values[i].length);
                offset += 2 + values[i].length;
            }
        }
        return bytes;
    }

    private static BufferKey keyAt(byte[] buffer, int entryOffset)
    {
        byte flags = buffer[entryOffset];
        // The returned key points into buffer, so it changes when the entry moves or is rewritten.
        return new BufferKey(buffer, entryOffset + 3, keyLength(buffer, entryOffset),
                             (flags & KEY_INFINITE) != 0, (flags & KEY_NULL) != 0);
    }

    /** @return the key as its own copy, so it stays valid when the node changes. */
    private static BufferKey copyKey(BufferKey key)
    {
        // Null and infinite keys carry no bytes to copy.
        if (key.m_isNull || key.m_isInfinite)
            return new BufferKey(null, 0, 0, key.m_isInfinite, key.m_isNull);
        byte[] bytes = new byte[key.m_length];
        System.arraycopy(key.m_buffer, key.m_offset, bytes, 0, key.m_length);
        return new BufferKey(bytes, 0, bytes.length, false, false);
    }

    //////////////////////////////////////////////////////////////
    //
    // Entries of a multi-value leaf, as logged in secondary tree notes
    //
    //////////////////////////////////////////////////////////////

    /** @return the key of the entry, pointing into the entry bytes. */
    static BufferKey extractKeyFromMultiValEntry(byte[] entry, int offset)
    {
        return keyAt(entry, offset);
    }

    /** @return the secondary tree dbk held by a pointer entry, as 8 bytes. */
    static byte[] extractPointer(byte[] entry, int offset)
    {
        return readValue(entry, offset, 0, null);
    }

    /** @return value i of the entry. */
    static byte[] extractValue(byte[] entry, int offset, int i)
    {
        return readValue(entry, offset, i, null);
    }

    /**
     * @param singleValue the entry belongs to a node with one value per key
     * @param countPointer whether the dbk of a pointer entry counts as a value
     * @return the number of values held in the entry itself.
     */
    static int getNumValues(byte[] entry, boolean singleValue, int offset, boolean countPointer)
    {
        if (singleValue)
            return 1;
        // A pointer entry holds only the secondary tree dbk as its one value.
        if (isPointer(entry, offset) && !countPointer)
            return 0;
        return numValues(entry, offset);
    }

    //////////////////////////////////////////////////////////////
    //
    // Key comparison
    //
    //////////////////////////////////////////////////////////////

    /**
     * @return -2 when key1 sorts before key2, 0 when they are equal, 2 when it sorts after.
     */
    static int compareKeys(BufferKey key1, BufferKey key2)
    {
        if (key1.m_isNull || key2.m_isNull)
            return (key1.m_isNull && key2.m_isNull) ? EQUAL : (key1.m_isNull ? LESS : GREATER);
        if (key1.m_isInfinite || key2.m_isInfinite)
            return (key1.m_isInfinite && key2.m_isInfinite) ? EQUAL : (key1.m_isInfinite ? GREATER : LESS);
        return compareBytes(key1.m_buffer, key1.m_offset, key1.m_length, key2.m_buffer, key2.m_offset, key2.m_length);
    }

    /**
     * Compares two keys or values given as arrays; null sorts first.
     * @return -2, 0 or 2 as for compareKeys(BufferKey, BufferKey).
     */
    static int compareKeys(byte[] key1, byte[] key2)
    {
        if (key1 == null || key2 == null)
            return (key1 == null && key2 == null) ? EQUAL : (key1 == null ? LESS : GREATER);
        return compareBytes(key1, 0, key1.length, key2, 0, key2.length);
    }

    private static int compareBytes(byte[] b1, int o1, int l1, byte[] b2, int o2, int l2)
    {
        // Bytes compare unsigned, so 0x80 sorts after 0x7F. When one key starts the other, the
        // shorter comes first, so ab sorts before abc.
        int n = Math.min(l1, l2);
        for (int i = 0; i < n; i++)
        {
            int c1 = b1[o1 + i] & 0xFF;
            int c2 = b2[o2 + i] & 0xFF;
            if (c1 != c2)
                return c1 < c2 ? LESS : GREATER;
        }
        if (l1 == l2)
            return EQUAL;
        return l1 < l2 ? LESS : GREATER;
    }

    static boolean keysEqual(byte[] key1, byte[] key2)
    {
        return compareKeys(key1, key2) == EQUAL;
    }

    private static BufferKey toBufferKey(byte[] key)
    {
        // A null array becomes the null key with length 0.
        return new BufferKey(key, 0, (key != null ? key.length : 0), false, (key == null));
    }

    /**
     * Complains on the console when two keys that follow one another are out of order.
     */
    static void keyOrderSanityDEBUG(BufferKey prevKey, BufferKey key)
    {
        // Equal neighbours are reported as well. Only strictly rising keys pass.
        if (compareKeys(prevKey, key) != LESS)
            System.out.println("B-tree key order broken: " + prevKey + " is not before " + key);
    }

    //////////////////////////////////////////////////////////////
    //
    // Search
    //
    //////////////////////////////////////////////////////////////

    private int compareEntry(int entry, BufferKey key)
    {
        return compareKeys(keyAt(m_buffer, entryOffset(entry)), key);
    }

    /** @return the first entry whose key is not before the key, or the number of entries. */
    private int lowerBound(BufferKey key)
    {
        // With keys b, d and f, key d gives lowerBound 1 and upperBound 2, and key a gives 0 for
        // both.
        int low = 0;
        int high = getNumEntries();
        while (low < high)
        {
            // The unsigned shift keeps the midpoint right even if low + high overflows int.
            int mid = (low + high) >>> 1;
            if (compareEntry(mid, key) == LESS)
                low = mid + 1;
            else
                high = mid;
        }
        return low;
    }

    /** @return the first entry whose key is after the key, or the number of entries. */
    private int upperBound(BufferKey key)
    {
        int low = 0;
        int high = getNumEntries();
        while (low < high)
        {
            int mid = (low + high) >>> 1;
            if (compareEntry(mid, key) != GREATER)
                low = mid + 1;
            else
                high = mid;
        }
        return low;
    }

    /** @return the entry with the key, or -1. */
    int find(BufferKey key)
    {
        int entry = lowerBound(key);
        // lowerBound can equal the entry count, so that is checked before the slot is read.
        if (entry < getNumEntries() && compareEntry(entry, key) == EQUAL)
            return entry;
        return -1;
    }

    int find(byte[] key)
    {
        return find(toBufferKey(key));
    }

    /** @return the first entry whose key is equal to or after the key, or -1. */
    int findGreaterEqual(BufferKey key)
    {
        int entry = lowerBound(key);
        return entry < getNumEntries() ? entry : -1;
    }

    int findGreaterEqual(byte[] key)
    {
        return findGreaterEqual(toBufferKey(key));
    }

    /** @return the first entry whose key is after the key, or -1. */
    int findGreater(BufferKey key)
    {
        int entry = upperBound(key);
        return entry < getNumEntries() ? entry : -1;
    }

    /** @return the last entry whose key is equal to or before the key, or -1. */
    int findSmallerEqual(BufferKey key)
    {
        // An upperBound of 0 gives -1 here, as for key a against b, d and f.
        return upperBound(key) - 1;
    }

    /** @return the last entry whose key is before the key, or -1. */
    int findSmaller(BufferKey key)
    {
        // With keys b, d and f, key d gives 0 and key b gives -1.
        return lowerBound(key) - 1;
    }

    //////////////////////////////////////////////////////////////
    //
    // Keys and values
    //
    //////////////////////////////////////////////////////////////

    /** @return the key of the entry, pointing into the node buffer. */
    BufferKey getKey(int entry)
    {
        return keyAt(m_buffer, entryOffset(entry));
    }

    BufferKey getFirstKey()
    {
        return getKey(0);
    }

    BufferKey getLastKey()
    {
        // Expects at least one entry.
        return getKey(getNumEntries() - 1);
    }

    BufferKey getKeyDEBUG(int entry)
    {
        return getKey(entry);
    }

    byte[] getValueDEBUG(int entry) throws IOException
    {
        int offset = entryOffset(entry);
        // For a pointer entry this is the secondary tree dbk, not a value from that tree.
        if (numValues(m_buffer, offset) == 0)
            return null;
        return readValue(m_buffer, offset, 0, null);
    }

    /**
     * @param pool returned holding the value when its length fits, else a new array is returned
     * @return the value of the entry; the first one of a key with several values.
     */
    byte[] getValue(int entry, byte[] pool) throws IOException
    {
        return getFirstValue(entry, pool);
    }

    /** @return the child dbk held by an entry of an inner node. */
    long getNodeDbk(int entry)
    {
        int offset = valueOffset(m_buffer, entryOffset(entry), 0);
        // This reads the 8 bytes after the length field of the first value, so that value must be
        // at least 8 bytes long.
        return BitUtil.getLong(m_buffer, offset + 2);
    }

    byte[] getFirstValue(int entry, byte[] scratchBuffer) throws IOException
    {
        int offset = entryOffset(entry);
        // A pointer entry keeps its values in the secondary tree, so that tree is asked instead.
        if (isPointer(m_buffer, offset))
            return m_secondary.first(pointerDbk(offset));
        return readValue(m_buffer, offset, 0, scratchBuffer);
    }

    byte[] getLastValue(int entry, byte[] scratchBuffer) throws IOException
    {
        int offset = entryOffset(entry);
        if (isPointer(m_buffer, offset))
            return m_secondary.last(pointerDbk(offset));
        return readValue(m_buffer, offset, numValues(m_buffer, offset) - 1, scratchBuffer);
    }

    /**
     * @return the first value of the entry after val.
     * @throws BTreeValueNotFoundException when no value follows val
     */
    byte[] getNextValue(int entry, byte[] val, byte[] scratchBuffer) throws BTreeValueNotFoundException, IOException
    {
        int offset = entryOffset(entry);
        if (isPointer(m_buffer, offset))
            return m_secondary.next(pointerDbk(offset), val);
        int count = numValues(m_buffer, offset);
        for (int i = 0; i < count; i++)
        {
            byte[] value = readValue(m_buffer, offset, i, null);
            // Values are kept in ascending order, so the first greater one is the next. A null val
            // sorts before every non-null value.
            if (compareKeys(value, val) == GREATER)
                return value;
        }
        throw new BTreeValueNotFoundException();
    }

    /**
     * @return the last value of the entry before val.
     * @throws BTreeValueNotFoundException when no value precedes val
     */
    byte[] getPrevValue(int entry, byte[] val, byte[] scratchBuffer) throws BTreeValueNotFoundException, IOException
    {
        int offset = entryOffset(entry);
        if (isPointer(m_buffer, offset))
            return m_secondary.prev(pointerDbk(offset), val);
        for (int i = numValues(m_buffer, offset) - 1; i >= 0; i--)
        {
            byte[] value = readValue(m_buffer, offset, i, null);
            // Walking down from the end, the first smaller value is the one just before val.
            if (compareKeys(value, val) == LESS)
                return value;
        }
        throw new BTreeValueNotFoundException();
    }

    boolean containsValue(int entry, byte[] value) throws IOException
    {
        int offset = entryOffset(entry);
        if (isPointer(m_buffer, offset))
            return m_secondary.contains(pointerDbk(offset), value);
        return indexOfValue(offset, value) >= 0;
    }

    private int indexOfValue(int entryOffset, byte[] value)
    {
        int count = numValues(m_buffer, entryOffset);
        for (int i = 0; i < count; i++)
        {
            // A null value matches a stored null value.
            if (keysEqual(readValue(m_buffer, entryOffset, i, null), value))
                return i;
        }
        return -1;
    }

    //////////////////////////////////////////////////////////////
    //
    // Changes
    //
    //////////////////////////////////////////////////////////////

    /**
     * @param reservedSpace bytes that must stay free after the insert
     * @return true when a new entry for key and value fits into the node.
     */
    boolean canInsert(int entry, BufferKey key, byte[] value, int reservedSpace)
    {
        // The entry position does not change the space needed.
        int size = entrySize(key, new byte[][] {value});
        return getFreeSpace() >= size + SLOT_SIZE + reservedSpace;
    }

    /**
     * Puts a new entry for key with its one value at the given position.
     * @return true; a node without the room for it is an Error.
     */
    boolean insert(int entry, BufferKey key, byte[] value)
    {
        insertEntry(entry, buildEntry(key, new byte[][] {value}, false));
        return true;
    }

    /**
     * Sets the one value of the entry; a null value is stored as null.
     * @return the value replaced.
     */
    byte[] replace(int entry, byte[] value, int valueOffset, int valueLength)
    {
        int offset = entryOffset(entry);
        byte[] oldValue = readValue(m_buffer, offset, 0, null);
        byte[] newValue = null;
        if (value != null)
        {
            newValue = new byte[valueLength];
            System.arraycopy(value, valueOffset, newValue, 0, valueLength);
        }
        BufferKey key = copyKey(keyAt(m_buffer, offset));
        // The entry is rebuilt with the new value as its only value.
        byte[] bytes = buildEntry(key, new byte[][] {newValue}, false);
        // The old entry's bytes count as free, so a value no larger than the old one always fits.
        if (!canRewriteEntry(entry, bytes.length))
            throw new Error("B-tree node full: the replaced value does not fit");
        rewriteEntry(entry, bytes);
        return oldValue;
    }

    /**
     * Takes the whole entry out of the node; any secondary tree it points to is left alone.
     * @param mayBeMissing a position of -1 (key not found) is then ignored
     */
    void delete(boolean mayBeMissing, int entry)
    {
        if (entry == -1 && mayBeMissing)
            return;
        removeEntry(entry);
    }

    /**
     * Removes one value of the entry, and the entry with its last value.
     * @return FALSE when a value was taken from the entry, TRUE when the entry pointed to a
     * secondary tree holding only this value and was removed (the tree is to be deleted), null when
     * the value is to be removed from the secondary tree and this node does not change.
     */
    Boolean delete(int entry, byte[] value) throws IOException
    {
        int offset = entryOffset(entry);
        if (isPointer(m_buffer, offset))
        {
            long treeDbk = pointerDbk(offset);
            // The tree and the entry go only when the tree holds just this value. Otherwise only
            // the value leaves the tree.
            if (m_secondary.containsSingleValue(treeDbk) && m_secondary.contains(treeDbk, value))
            {
                m_secondary.delete(treeDbk);
                removeEntry(entry);
                return Boolean.TRUE;
            }
            m_secondary.remove(treeDbk, value);
            return null;
        }
        int index = indexOfValue(offset, value);
        // A value the entry does not hold also gives null, and the node stays unchanged.
        if (index < 0)
            return null;
        removeValue(entry, index);
        return Boolean.FALSE;
    }

    /**
     * Removes any one value of the entry, and the entry with its last value.
     * @param secondaryDbkUsedRef set as delete(int, byte[]) returns
     * @return the value removed.
     */
    byte[] deleteAny(int entry, Boolean[] secondaryDbkUsedRef) throws IOException
    {
        // secondaryDbkUsedRef must hold at least one element.
        int offset = entryOffset(entry);
        if (isPointer(m_buffer, offset))
        {
            long treeDbk = pointerDbk(offset);
            byte[] value = m_secondary.first(treeDbk);
            // The smallest value of the tree is removed through the same path as delete.
            secondaryDbkUsedRef[0] = delete(entry, value);
            return value;
        }
        // Values are kept in order, so value 0 is the smallest.
        byte[] value = readValue(m_buffer, offset, 0, null);
        removeValue(entry, 0);
        secondaryDbkUsedRef[0] = Boolean.FALSE;
        return value;
    }

    private void removeValue(int entry, int index)
    {
        int offset = entryOffset(entry);
        byte[][] values = readValues(m_buffer, offset);
        if (values.length <= 1)
        {
            removeEntry(entry);
            return;
        }
        byte[][] remaining = new byte[values.length - 1][];
        // Example: values 2, 5 and 9 with index 1 leave 2 and 9.
        for (int i = 0, j = 0; i < values.length; i++)
        {
            if (i != index)
                remaining[j++] = values[i];
        }
        rewriteEntry(entry, buildEntry(copyKey(keyAt(m_buffer, offset)), remaining, false));
    }

    /**
     * Checks whether value can be added to the entry without splitting the node.
     * @param alreadyExists receives the entry's secondary tree dbk, or the value, when the value is
     * already there; may be null
     */
    boolean canAddValue(int entry, byte[] value, ArrayList alreadyExists) throws IOException
    {
        int offset = entryOffset(entry);
        if (isPointer(m_buffer, offset))
        {
            long treeDbk = pointerDbk(offset);
            if (alreadyExists != null && m_secondary.contains(treeDbk, value))
                alreadyExists.add(new Long(treeDbk));
            // A pointer entry always accepts, since the value goes to the secondary tree, not this
            // node.
            return true;
        }
        if (indexOfValue(offset, value) >= 0)
        {
            if (alreadyExists != null)
                alreadyExists.add(value);
            // An existing value needs no room, since addValue skips it.
            return true;
        }
        // A pointer entry with one 8-byte value is smaller than an entry of 16 values, so no room
        // check is needed.
        if (movesToSecondary(offset))
            return true;
        // Growth is the new value plus its 2-byte length. The rewrite reuses the old entry's bytes
        // and slot.
        return getFreeSpace() >= 2 + (value == null ? 0 : value.length);
    }

    private boolean movesToSecondary(int entryOffset)
    {
        // True once the entry already holds MAX_VALUES_IN_ENTRY values, that is when the 17th is
        // added. Never true without a secondary tree.
        return m_secondary != null && numValues(m_buffer, entryOffset) + 1 > MAX_VALUES_IN_ENTRY;
    }

    /**
     * Adds value to the entry in value order. When the entry would hold too many values and doLog is
     * set, the entry becomes a pointer entry and a secondary tree holding all the values is
     * requested from the BTreeSecondary; its dbk is set later with setSecondaryTreeDBK. A value the
     * entry holds already is not added again.
     * @param dbk the node's page, for the note
     * @return the note describing the change when doLog is set and the node changed, else null.
     */
    INote addValue(long dbk, BufferKey key, int entry, byte[] value, boolean doLog) throws IOException
    {
        int offset = entryOffset(entry);
        if (isPointer(m_buffer, offset))
        {
            m_secondary.add(pointerDbk(offset), value);
            return null;
        }
        if (indexOfValue(offset, value) >= 0)
            return null;
        byte[][] values = readValues(m_buffer, offset);
        byte[][] newValues = new byte[values.length + 1][];
        int j = 0;
        for (int i = 0; i < values.length; i++)
        {
            // Worked numbers: values 2, 5 and 9 plus 6 give 2, 5, 6 and 9. The j == i test places
            // the new value once, before the first greater value.
            if (j == i && compareKeys(value, values[i]) == LESS)
                newValues[j++] = value;
            newValues[j++] = values[i];
        }
        // No greater value was found, so the new one goes last.
        if (j == values.length)
            newValues[j] = value;
        BufferKey entryKey = copyKey(keyAt(m_buffer, offset));

        // Only a logged add moves the values to a secondary tree.
        if (doLog && movesToSecondary(offset))
        {
            // The old bytes are copied out before the rewrite, for the note.
            byte[] oldEntry = entryBytes(entry);
            ArrayList valueList = new ArrayList();
            for (int i = 0; i < newValues.length; i++)
                valueList.add(newValues[i]);
            // All values, the new one included, are passed along with the entry position.
            m_secondary.create(valueList, entry);
            // The 8 zero bytes hold the place of the secondary tree dbk until setSecondaryTreeDBK
            // writes it.
            byte[] newEntry = buildEntry(entryKey, new byte[][] {new byte[8]}, true);
            BTreeSecondaryCreateNote note = new BTreeSecondaryCreateNote();
            note.initNote(dbk, oldEntry, 0, oldEntry.length);
            note.setNewEntry(newEntry, 0, newEntry.length);
            rewriteEntry(entry, newEntry);
            return note;
        }

        rewriteEntry(entry, buildEntry(entryKey, newValues, false));
        if (!doLog)
            return null;
        BTreeAddValueNote note = new BTreeAddValueNote();
        // The note gets its own copy of key, so it does not follow later changes to the bytes key
        // points into.
        BufferKey noteKey = copyKey(key);
        note.initNote(dbk, noteKey.m_buffer, noteKey.m_offset, noteKey.m_length, noteKey.m_isNull, noteKey.m_isInfinite, value);
        return note;
    }

    private long pointerDbk(int entryOffset)
    {
        return BitUtil.getLong(m_buffer, valueOffset(m_buffer, entryOffset, 0) + 2);
    }

    /** @return the secondary tree dbk of a pointer entry as 8 bytes, or null for other entries. */
    byte[] getSecondaryTreeDBK(int entry)
    {
        int offset = entryOffset(entry);
        if (!isPointer(m_buffer, offset))
            return null;
        return readValue(m_buffer, offset, 0, null);
    }

    void setSecondaryTreeDBK(int entry, long treeDbk)
    {
        int offset = entryOffset(entry);
        // The dbk is written in place. Value 0 must already be 8 bytes long, so the entry keeps
        // its size and does not move.
        BitUtil.putLong(m_buffer, valueOffset(m_buffer, offset, 0) + 2, treeDbk);
    }

    /**
     * Turns an entry whose one value is a secondary tree dbk into a pointer entry.
     */
    void markSecondaryBTreeEntry(int entry)
    {
        // Only the flag byte changes, so value 0 must already hold the dbk.
        m_buffer[entryOffset(entry)] |= SECONDARY_POINTER;
    }

    /**
     * Moves the entries of the lower half of the bytes into newBuffer, which must be empty; this
     * node keeps the upper half. Both keep at least one entry.
     */
    void split(BTreeKeyBuffer newBuffer)
    {
        int numEntries = getNumEntries();
        // Every entry is copied out first, since clear and the inserts overwrite the heap they
        // live in.
        byte[][] entries = new byte[numEntries][];
        int total = 0;
        for (int i = 0; i < numEntries; i++)
        {
            entries[i] = entryBytes(i);
            total += entries[i].length;
        }
        int moved = 0;
        int lowerSize = 0;
        // Entries are taken until the lower part plus half the next entry reaches half the total.
        // Example: four 10-byte entries make 40; after one, 10 + 5 < 20 takes a second, and 20 + 5
        // stops, so two move. With two or more entries at least one moves and one stays.
        while (moved < numEntries - 1 && (moved == 0 || lowerSize + entries[moved].length / 2 < total / 2))
        {
            lowerSize += entries[moved].length;
            moved++;
        }
        // The lower keys go in at positions 0 onward, keeping their order.
        for (int i = 0; i < moved; i++)
            newBuffer.insertEntry(i, entries[i]);
        // Re-inserting the kept entries after clear packs them at the region end and frees the
        // space of the moved ones.
        clear();
        for (int i = moved; i < numEntries; i++)
            insertEntry(i - moved, entries[i]);
    }
}
