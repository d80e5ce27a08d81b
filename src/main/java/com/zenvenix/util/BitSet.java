package com.zenvenix.util;

import java.io.Serializable;
import java.util.Objects;

/***********************************************************************************************************************
 * Wrapper around java.util.BitSet that additionally tracks a logical size.
 */

public class BitSet implements Cloneable, Serializable {
    static final long serialVersionUID = 2791362315121771548L;

    private int logicalSize;
    private java.util.BitSet bitSet;

    public BitSet() {
        this.bitSet = new java.util.BitSet();
        logicalSize = 0;
    }

    public BitSet(int size) { // initial size hint in bits
        this.bitSet = new java.util.BitSet(size);
        logicalSize = 0;
    }

    public void set(int bit) { // Sets the bit at the specified index to true.
        bitSet.set(bit);
        // The logical size tracks the highest index ever passed to set or clear. After set(5) then
        // set(2), length() is 5. It starts at 0, so set(0) leaves length() at 0.
        if (bit > logicalSize) {
            logicalSize = bit;
        }
    }

    public void clear(int bit) { // Sets the bit at the specified index to false.
        bitSet.clear(bit);
        if (bit > logicalSize) {
            logicalSize = bit;
        }
    }

    public boolean get(int bit) { // Returns the value of the bit with the specified index.
        return bitSet.get(bit);
    }

    /***
     * Performs a logical AND of this target bit set with the argument bit set.
     * This bit set is modified so that each bit in it has the value true
     * if and only if it both initially had the value true and the corresponding bit in the bit set argument also had the value true.
     *
     * @param other a bit set
     */
    public void and(BitSet other) {
        // Takes the larger size of the two operands even for AND, so the logical size never
        // shrinks when bits are cleared.
        logicalSize = Math.max(logicalSize, other.logicalSize);
        bitSet.and(other.bitSet);
    }

    // Performs a logical OR of this bit set with the bit set argument.
    // This bit set is modified so that a bit in it has the value true if and only if it either already had the value true or the corresponding bit in the bit set argument has the value true.
    //
    public void or(BitSet other) {
        logicalSize = Math.max(logicalSize, other.logicalSize);
        bitSet.or(other.bitSet);
    }


    // Performs a logical XOR of this bit set with the bit set argument.
    // This bit set is modified so that a bit in it has the value true if and only if one of the following statements holds:
    // 1) The bit initially has the value true, and the corresponding bit in the argument has the value false.
    // 2) The bit initially has the value false, and the corresponding bit in the argument has the value true.
    //
    public void xor(BitSet other) {
        logicalSize = Math.max(logicalSize, other.logicalSize);
        bitSet.xor(other.bitSet);
    }

    // Returns the "logical size" of this BitSet: the highest bit index passed to set or clear
    // Note: this differs from java.util.BitSet.length()
    public int length() {
        return logicalSize;
    }

    public int size() {
        return bitSet.size();
    }

    /**
     * Copies the underlying bit set so that changes to the clone do not affect this set.
     */
    public Object clone() {
        BitSet obj = new BitSet();
        obj.bitSet = (java.util.BitSet)bitSet.clone();
        obj.logicalSize = logicalSize;
        return obj;
    }

    /**
     * Equality and hashCode look only at the bits and ignore logicalSize, so two sets with
     * different lengths can be equal.
     */
    public boolean equals(Object other) {
        return (other instanceof BitSet) ? bitSet.equals(((BitSet)other).bitSet) : false;
    }

    public int hashCode() {
        return Objects.hash(bitSet);
    }
}
