/*
 * Defines the B-tree key encodings as four shared instances numbered 1 to 4. getKeyType maps a
 * stored number back to its shared instance, and toString names it. Subclasses supply the size,
 * comparison, storage and byte iteration of keys, and each of these methods is given the BTreeImpl
 * whose data it reads.
 */
package com.zenvenix.util;

public abstract class KeyType {

    public static final KeyType KEY_4BYTE = new Key4Byte(1);
    public static final KeyType KEY_8BYTE = new Key8Byte(2);
    public static final KeyType VARKEY_4BYTEREF = new KeyVariable4ByteRef(3);
    public static final KeyType VARKEY_8BYTEREF = new KeyVariable8ByteRef(4);

    /**
     * The 0 default is always overwritten by the constructor. Only 1 to 4 are recognised by
     * getKeyType and toString.
     */
    private int enumVal = 0;

    protected static KeyType getKeyType(int enumeration)
    {
	// Values outside 1 to 4 throw UnsupportedOperationException rather than returning null.
	switch (enumeration) {
	case 1:	
	    return KEY_4BYTE;
	    
	case 2:	
	    return KEY_8BYTE;
	    
	case 3:	
	    return VARKEY_4BYTEREF;
	    
	case 4:	
	    return VARKEY_8BYTEREF;
	    
	default:
	    throw new UnsupportedOperationException("not yet implemented");
	}

    }
    
    /**
     * Final, so every subclass is named from this one mapping. An instance built with any other
     * value throws here.
     */
    public final String toString() {
	int enumVal = getEnumeratedValue();
	switch (enumVal) {
	case 1:	
	    return "KEY_4BYTE";
	    
	case 2:	
	    return "KEY_8BYTE";
	    
	case 3:	
	    return "VARKEY_4BYTEREF";
	    
	case 4:	
	    return "VARKEY_8BYTEREF";
	    
	default:
	    throw new UnsupportedOperationException("not yet implemented");
	}

    }

    protected KeyType(int enumVal) {
	this.enumVal = enumVal;
    }
    
    public int getEnumeratedValue() { 
	return enumVal; 
    }

    /**
     * Package-private and abstract, so concrete subclasses have to be declared in this package.
     */
    abstract void destroy(byte[] data, int offset, boolean freeRefs, BTreeImpl btree);

    public abstract int size();

    public abstract int compare(byte[] entryKey1, byte[] entryKey2, int offset, BTreeImpl btree);

    public abstract int compare(byte[] entryKey1, int offset1, byte[] entryKey2, int offset2, BTreeImpl btree);

    public abstract void setKey(byte[] data, byte[] key, int offset, BTreeImpl btree);

    public abstract byte[] getKey(byte[] data, int offset, byte[] key, BTreeImpl btree);

    public abstract boolean substringMatch(byte[] oidBytes, int entryKeyLength, byte[] key, boolean primitive, BTreeImpl btree);



    /**
     * Iterates over a given key in arbitrary ("native") order.
     */
    public static interface ByteIterator {
	public boolean hasNext();
	public byte next();
	public void reset();
    }

    // Returns an iterator over the bytes of the key at the given offset.
    public abstract ByteIterator getByteIterator(byte[] key, int offset, BTreeImpl btree);
}
