package com.zenvenix.util;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ReferenceType;

public class KeyVariable8ByteRef extends KeyVariableSizeType
{
    // The fixed part of the key size depends on the B-tree page size.
    private static int computeFixedSize() {
	switch (BTreeImpl.PAGE_SIZE) {
	case 4096:
	    return 19;

	case 8192:
	    return 51;

	default:
	    throw new FatalInternalException("Illegal page size " + BTreeImpl.PAGE_SIZE);
	}
    }
    /**
     * Worked out once when the class loads; if BTreeImpl.PAGE_SIZE is not 4096 or 8192, loading
     * this class fails.
     */
    private static final int FIXED_SIZE = computeFixedSize();

    public KeyVariable8ByteRef(int enumVal) {
	super(enumVal);
    }

    // The ReferenceType used for keys of this type.
    public ReferenceType REFTYPE() {
	return ReferenceType.REF_8BYTE_LOCAL;
    }

    public int fixedSize() {
	return FIXED_SIZE;
    }
}
