// Stand-in for the object store's 4-byte B-tree key type (com.zenvenix.util.Key4Byte), written from
// KeyType and its 8-byte sibling Key8Byte.
package com.zenvenix.util;

public class Key4Byte extends KeyFixedSizeType {

    private static final int SIZE = 4;

    protected Key4Byte(int enumVal) {
        super(enumVal);
    }

    public int size() {
        return SIZE;
    }
}
