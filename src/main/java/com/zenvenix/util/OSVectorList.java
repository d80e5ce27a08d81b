package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class OSVectorList extends OSVector implements List {

  /** serial version
   */
  static final long serialVersionUID = 4544854216707710375L;

  // OSVectorList class info
  private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVectorList"));

  // modification "tick"
  int modificationTick;
  /**
   * Slot 1 of this class's info holds the tick; the superclass reads its own fields first, and
   * flushContents writes them in the same order.
   */
  public void initializeContents(GenericObject go) {
    super.initializeContents(go);
    modificationTick = go.getIntField(1, classinfo);
  }
  public void flushContents(GenericObject go) {
    super.flushContents(go);
    go.setIntField(1, modificationTick, classinfo);
  }

  public void clearContents() {
    super.clearContents();
	modificationTick = 0;
  }
  
  /**
  * Constructor taking the class info of this <i>persistence capable</i> class.
  *
  * @param classid Ignored.
  */
  public OSVectorList(ClassInfo classid) {
    // empty constructor - super() inherited
  }

  /**
  * Construct an OSVectorList with the given capacity and capacity increment.
  * @param capacity Initial capacity of the OSVectorList.
  * @param capacityIncrement How much to increase the Vector by when resizing.
  */
  public OSVectorList(int capacity, int capacityIncrement) {
    // Each constructor zeroes the tick explicitly, so a fresh list always starts at zero.
    super(capacity, capacityIncrement);
	modificationTick = 0;
  }

 /**
  * Construct an OSVectorList with the given capacity.
  * @param capacity Initial capacity of the OSVectorList.
  */
  public OSVectorList(int capacity) {
    super(capacity);
	modificationTick = 0;
  }
  
 /**
  * Construct an empty OSVectorList.
  */
  public OSVectorList() {
    super();
	modificationTick = 0;
  }

  /**
    * Adds the component as the last element of this OSVector.  Increase the
    *   modification tick.
    *
    * This is a synchronized version of the normal addElement method.
    *
    * @see OSVector#addElement
    * @param component The component to add to the OSVector.
    */
   public synchronized void addElement(Object component) {
     super.addElement(component);
	 // The tick is raised only after the superclass call returns, so a mutation that throws leaves
	 // open iterators valid.
	 modificationTick++;
   }

  /**
   * Sets the size of the vector to <code>newSize</code>.  Increase the
   *   modification tick.
   *
   * This is a synchronized version of the normal setSize method.
   *
   * @see OSVector#setSize
   * @param newSize The new size for the OSVector
   */
  public synchronized void setSize(int newSize) {
    super.setSize(newSize);
	modificationTick++;
  }

  /**
   * Sets the component at the position <i>index</i> in this
   * Vector to be the specified <i>object</i>.
   * Marks this object as dirty.
   *
   * This is a synchronized version of the normal setElementAt method.
   *
   * @see OSVector#setElementAt
   * @param object The new component value.
   * @param index The position within this OSVector to put the new component.
   */
  public synchronized void setElementAt(Object object, int index) {
    super.setElementAt(object, index);
    // Unlike the other mutators this one dirties the list explicitly, so the tick change is also
    // flushed when only an element is replaced.
    ObjectStore.dirty(this);
    modificationTick++;
  }

  /**
   * Remove the element at <i>index</i> from this Vector.  Increase the
   *   modification tick.
   *
   * This is a synchronized version of the normal removeElementAt method.
   *
   * @param index Position of the element to remove.
   * @see OSVector#removeElementAt
   */
  public synchronized void removeElementAt(int index) {
    super.removeElementAt(index);
	modificationTick++;
  }

  /**
   * Inserts the specified object as a component in this Vector at the
   * specified <i>index</i>.  Increase the
   *   modification tick.
   *
   * This is a synchronized version of the normal insertElementAt method.
   *
   * @see OSVector#insertElementAt
   * @param object The component to insert.
   * @param index Where to insert the component.
   */
  public synchronized void insertElementAt(Object object, int index) {
    super.insertElementAt(object, index);
	modificationTick++;
  }

  /**
   * Removes all components from this Vector and sets its size to zero.  Increase
   *   the modification tick.
   *
   * This is a synchronized version of the normal removeAllElements method.
   *
   * @see OSVector#removeAllElements
   */
  public synchronized void removeAllElements() {
    super.removeAllElements();
	modificationTick++;
  }


  /**                                                                              
   * Perform an element-wise equality test between this and the given object.
   *
   * @return Boolean, whether the objects are equal.
   * @param obj The object to test equality on.
   */
  public boolean equals(Object obj) {
	// Any List with equal elements in the same order compares equal, not only another
	// OSVectorList, as the List contract requires.
	if(obj == this) return true;
    if (!(obj instanceof List))
	{
	  // not an instanceof the right class so return false
      return false;
	}
	// cast to the right class
	List li = (List)obj;

	// if we are different lengths then we return false
	if(size() != li.size()) return false;

	// loop over each element in the list
    for(int i=0; i<size(); i++)
	{
	  // get the object from this list
      Object o1 = get(i);
	  // get the object from the passed in list
	  Object o2 = li.get(i);
	  // Nulls match only nulls; otherwise the element's own equals decides.
	  if(o1 == null)
	  {
	    // if the passed in object is also null then we continue to the next element
	    if(o2 == null) continue;
		// else we return false
	    else return false;
	  }
	  else
	  {
	    // if the element's equality test fails - return false
	    if(!o1.equals(o2))
		  return false;
	  }
	}
	// all are equal so return true
    return true;
  }

  /**                                                                              
   * Returns the hash code of the vector based on all the objects in the vector.
   *
   * If there is no session and the system property "com.zenvenix.debugHashCodes"
   * is set, the hash of the elements read so far is returned instead of
   * rethrowing the NoSessionException.
   */
   public int hashCode() {
    // Uses the List hash formula; for elements with hashes 2 and 3, the result is (31*1+2)*31+3 =
    // 1026.
    int hash = 1;
    try {
      for (Iterator i = iterator(); i.hasNext(); ) {
        Object obj = i.next();
        // recursive calculation
        hash = 31 * hash + (null == obj ? 0 : obj.hashCode());
      }
    } catch (NoSessionException ex) {
      // check for System property setting that means just ignore
      if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
        // Without the debug property a missing session is an error; with it, the partial hash so
        // far is returned.
        throw ex;
      }
    }
    return hash;
  }


  public synchronized ListIterator listIterator() {
	  return new OSVectorListIterator(this);
  }

  public synchronized ListIterator listIterator(int index) {
    // index may equal size(), which places the cursor after the last element.
    if(index<0 || index>this.size())
      throw new IndexOutOfBoundsException("listIterator("+index+")");
    return new OSVectorListIterator(this,index);
  }



  int getTick() {
    // The list is fetched first so the tick reflects its stored state, not a cleared one.
    ObjectStore.fetch(this);
    return this.modificationTick;
  }

}
