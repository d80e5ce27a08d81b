// Stand-in for the object store's variable-size key type with 4-byte references
// (com.zenvenix.util.KeyVariable4ByteRef), written from KeyType and its 8-byte sibling
// KeyVariable8ByteRef: with the 4-byte reference the slot keeps 4 more key bytes inline, so both
// slot sizes agree (28 bytes for 4 KB pages, 60 for 8 KB).
package com.zenvenix.util;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ReferenceType;

public class KeyVariable4ByteRef extends KeyVariableSizeType {

    private static int computeFixedSize() {
        switch (BTreeImpl.PAGE_SIZE) {
        case 4096:
            return 23;
        case 8192:
            return 55;
        default:
            throw new FatalInternalException("Illegal page size " + BTreeImpl.PAGE_SIZE);
        }
    }

    private static final int FIXED_SIZE = computeFixedSize();

    public KeyVariable4ByteRef(int enumVal) {
        super(enumVal);
    }

    public ReferenceType REFTYPE() {
        return ReferenceType.REF_4BYTE_LOCAL;
    }

    public int fixedSize() {
        return FIXED_SIZE;
    }
}
