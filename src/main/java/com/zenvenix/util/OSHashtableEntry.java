package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.Persistent;

/**
 * <b>NOTE: THIS CLASS SHOULD BE TREATED AS PRIVATE/PROTECTED TO THIS PACKAGE
 * AND ITS SUBCLASSES</b>.<p>
 * 
 * OSHashtableEntry is a class to provide a hash bucket list entry for {@link OSHashtable}.
 * There should not be a reason to reference objects of this class directly.
 */

public class OSHashtableEntry extends Persistent implements Cloneable {

	/**
	 * Each clone gets its own copy of the rest of the chain, cloned recursively, so recursion
	 * depth grows with chain length.
	 */
	public synchronized Object clone() throws CloneNotSupportedException {
		fetch(this);
		try {
			OSHashtableEntry newEntry = (OSHashtableEntry) super.clone();
			if (next != null) {
				newEntry.next = (OSHashtableEntry) next.clone();
			}
			return newEntry;
		} catch (CloneNotSupportedException e) {
			// Should never get here since class implements Cloneable
			throw new FatalInternalException(
				"Attempt to clone OSHashtableEntry failed");
		}
	}

	/** @undocumented */
	public void initializeContents(GenericObject go) {
		// Field indices 1 to 4 must stay in step with flushContents, or fields are read back into
		// the wrong members.
		key     =              go.getClassField(1, OSHEI);
		element =              go.getClassField(2, OSHEI);
		next    = (OSHashtableEntry) go.getClassField(3, OSHEI);
		hash    =              go.getIntField  (4, OSHEI);
	}
	/** @undocumented */
	public void flushContents(GenericObject go) {
		// Same index order as initializeContents: key, element, next, then hash.
		go.setClassField(1, key,     OSHEI);
		go.setClassField(2, element, OSHEI);
		go.setClassField(3, next,    OSHEI);
		go.setIntField  (4, hash,    OSHEI);
	}
	/** @undocumented */
	public void clearContents() {
		key = null;
		element = null;
		next = null;
		hash = 0;
	}

	/** @undocumented */
	public OSHashtableEntry(ClassInfo ci) {
	}
	private static final ClassInfo OSHEI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashtableEntry"));

	/*-------------------------------------------------------*/

	//Data Members
	Object key;
	Object element;

	// Points to a list of entries in the same hash chain
	OSHashtableEntry next;


	// Saved hash value of the key
	int hash;

	//Methods

	OSHashtableEntry(Object key, Object element, int hash) {
		this.key = key;
		this.element = element;
		this.hash = hash;
		next = null;
	}

	/**
	 * The entry is marked dirty before the link changes so the new next is written back.
	 */
	void setNext(OSHashtableEntry next) {
		dirty(this);
		this.next = next;
	}

	OSHashtableEntry getNext() {
		fetch(this);
		return next;
	}

	/**
	 * Recomputes the saved hash from the key. A null key, or an entry whose fetch finds no object,
	 * keeps its old hash.
	 */
	void rehash() {
		try {
			com.zenvenix.ObjectStore.fetch(this);
			if (key != null)
				hash = key.hashCode();
		} catch (com.zenvenix.ObjectNotFoundException e) {
			// Skip those whose key is deleted
		}
	}

	/**
	 * Successors are destroyed first because next can only be read from this entry before it is
	 * gone.
	 */
	void destroyChain() {
		fetch(this);
		if (next != null)
			next.destroyChain();
		com.zenvenix.ObjectStore.destroy(this);
	}

    /**
     * The hash does not come from key, element or the saved hash field.
     */
    public int hashCode() {
		return super.transientHashCode();
	}

    public boolean equals(Object o) {
		return super.equals(o);
	}

}
