/*
 * Declares the operations an object reference offers: equality and hashing, its placement,
 * location, type code and array shape, a short of flag bits with a transaction index, and saving
 * or restoring a first element. The nested constants give the flag bit masks and shared limits.
 */
package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 * This defines the methods made available to friend ObjectReference classes.
 */
public interface ObjectReference {

	public static interface Constants {
		/**
		 * Each mask occupies a distinct bit, so several combine with bitwise or into the short
		 * from getFlags; for example NEW_BIT | RB_BIT is 0x11, the value the factory gives fresh
		 * mutating references.
		 */
		public static final int RB_BIT=0x1;
		public static final int WB_BIT=0x2;
		public static final int STALE_BIT=0x4;
		public static final int DESTROYED_BIT=0x8;
		public static final int NEW_BIT = 0x10;
		public static final int NEWLY_EXPORTED_BIT = 0x20;
		public static final int HAS_EXPORTED_FORM_BIT = 0x40;
		public static final int CACHED_BIT = 0x80;

		public static final short MAX_TXN_INDEX = 255;
	
		public static final int SINGLETON_ARRAY_COUNT = -1;
	
		public static final String nullOIDString = "<null>";
	}

	public int hashCode();

	public boolean equals(Object rhs);
	
	public boolean isEqual(Placement placement, long location, int AFTypeCode);
	
	public int getAFTypeCode();
	
	public int getArrayDimensions();
	
	public int getArrayElementCount();

	public Placement getPlacement();
	
	public long getLocation();

	public short getFlags();
	
	public void setFlags(short flags);
	
	public short getTxnIndex();
	
	public void setTxnIndex(short txnIndex);
	
	public void saveElement0(Object element0);
	public void restoreElement0(Object element0);
}
