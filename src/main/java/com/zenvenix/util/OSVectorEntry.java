package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;

import java.io.Serializable;

/**
* An OSVectorEntry defines a chunk in an OSVector.
**/
public class OSVectorEntry
  extends Persistent  implements Cloneable,Serializable {

  /** serial version
   */
  static final long serialVersionUID = 1113010541121785281L;
  /** The entries in the bucket: */
  protected Object[] elementData;

  // OSVectorEntry dynamic class info
  private static final ClassInfo OSVEI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVectorEntry"));
  
  /**
   * Field slot 1 of the OSVEI class info holds the element array; flushContents must write the
   * same slot so a fetch reads back what was flushed.
   */
  public void initializeContents(GenericObject go) {
    elementData = (Object[])go.getArrayField(1, OSVEI);
  }

  public void flushContents(GenericObject go) {
    go.setArrayField(1, elementData, OSVEI);
  }

  public void clearContents() {
    elementData = null;
  }

  // Clone this object
  public synchronized Object clone() throws CloneNotSupportedException {
	// Both this entry and its element array must be fetched before the copy, or elementData may be
	// unloaded when its length is read.
	Persistent.fetch(this);
	
	// load the element array before copying it
	Persistent.fetch(elementData);
     
    try {
      OSVectorEntry vectorEntry = (OSVectorEntry)super.clone();
	  // The copy is shallow: the clone gets its own array, but the elements are shared with the
	  // original entry.
	  Object[] eData = new Object[elementData.length];
      System.arraycopy(elementData, 0, eData, 0, elementData.length);
      vectorEntry.elementData = eData;
      return vectorEntry;
    } catch (CloneNotSupportedException ex) {
      /* This shouldn't ever happen */
      throw new FatalInternalException("Attempt to clone OSVectorEntry failed");
    }
  }
  
  /**
  * Constructor taking the class info of this <i>persistence capable</i> class.
  *
  * @param classid Ignored.
  */
  public OSVectorEntry(ClassInfo classid) {
    // empty constructor - super() inherited
  }

  /**
  * OSVectorEntry constructor for internal use only.
  */
  OSVectorEntry() {
    // empty constructor - super() inherited
  }

  /**
   * Every slot starts out null; size must be non-negative or array creation throws.
   */
  public OSVectorEntry(int size) {
    elementData = new Object[size];
  }

  /**
   * The entry is fetched first so elementData is loaded; the array is destroyed before the entry
   * that references it, and the elements themselves are left alone.
   */
  public void destroy() {
    Persistent.fetch(this);
    ObjectStore.destroy(elementData);
    ObjectStore.destroy(this);
  }

  /**
   * Hash function implementation.
   *
   * Hash based on transient hash code.
   *
   * @return A suitable hash code for this object.
   */
  public int hashCode()
  {
	// The hash does not depend on contents, so changing elements never moves an entry within a
	// hash-based collection.
	return super.transientHashCode();
  }

  /**
   * Equality test
   *
   * Delegates to the superclass implementation.
   *
   * @param o The object to test equality with.
   * @return Is the input object equal to this object?
   */
  public boolean equals(Object o)
  {
    return super.equals(o);
  }
}
