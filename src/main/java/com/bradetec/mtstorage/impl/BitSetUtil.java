package com.bradetec.mtstorage.impl;

/**
 * A fixed set of bits held in an array of longs, bit n in word n/64 at position n%64. Used for
 * the 128 object slots of a page, which are stored on the page as two longs.
 */
final class BitSetUtil implements Cloneable {

    private long[] m_bits;

    /**
     * The array is used as is, not copied.
     */
    BitSetUtil(long[] bits) {
        m_bits = bits;
    }

    long[] getBitArray() {
        return m_bits;
    }

    boolean get(int bit) {
        // bit >> 6 selects the word and bit & 63 the position in it. For example, bit 70 is word
        // 1, position 6.
        return (m_bits[bit >> 6] & (1L << (bit & 63))) != 0;
    }

    boolean get(byte bit) {
        return get((int)bit);
    }

    void set(byte bit) {
        // A byte holds 0 to 127, which is exactly the 128 slots of two longs. A negative byte
        // gives a negative word index and throws.
        m_bits[bit >> 6] |= (1L << (bit & 63));
    }

    void set(byte bit, boolean value) {
        if (value)
            set(bit);
        else
            clear(bit);
    }

    void clear(byte bit) {
        m_bits[bit >> 6] &= ~(1L << (bit & 63));
    }

    /**
     * @return the number of bits set.
     */
    int cardinality() {
        int count = 0;
        for (int i = 0; i < m_bits.length; i++)
            count += Long.bitCount(m_bits[i]);
        return count;
    }

    /**
     * @return the first clear bit at or after from, or the size of the set when all are set.
     */
    int nextClearBit(int from) {
        int size = m_bits.length * 64;
        for (int i = from; i < size; i++) {
            if (!get(i))
                return i;
        }
        return size;
    }

    void or(BitSetUtil other) {
        // other must have at least as many words as this set, or the loop throws.
        for (int i = 0; i < m_bits.length; i++)
            m_bits[i] |= other.m_bits[i];
    }

    void andNot(BitSetUtil other) {
        for (int i = 0; i < m_bits.length; i++)
            m_bits[i] &= ~other.m_bits[i];
    }

    public Object clone() {
        // Unlike the constructor, clone copies the array, so the clone and the original never
        // share bits.
        return new BitSetUtil(m_bits.clone());
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        int size = m_bits.length * 64;
        for (int i = 0; i < size; i++) {
            if (get(i)) {
                if (sb.length() > 1)
                    sb.append(", ");
                sb.append(i);
            }
        }
        return sb.append('}').toString();
    }
}
