package com.zenvenix.util;

import java.util.Enumeration;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * An OSVectorIterator provides index based iteration
 *  over an OSVector
 **/
class OSVectorIterator implements Enumeration, ListIterator {

  /**
   * Tests if this enumeration contains more elements.
   *
   * @return  <code>true</code> if this enumeration contains more elements;
   *          <code>false</code> otherwise.
   */
  public boolean hasMoreElements() {
    return hasNext();
  }

  /**
   * Returns the next element of this enumeration if this enumeration
   * has at least one more element to provide.
   *
   * @return     the next element of this enumeration.
   * @exception  NoSuchElementException  if no more elements exist.
   */
  public Object nextElement() {
    return next();
  }

    /**
     * lastindex of -1 means no element has been returned yet, so remove and set are rejected until
     * next or previous is called.
     */
    OSVectorIterator(OSVector v) {
	vector = v;
	nextindex = 0;
	lastindex = -1;
    }
    OSVectorIterator(OSVector v,int index) {
	vector = v;
	nextindex = index;
	lastindex = -1;
    }

  private int nextindex;
  private int lastindex;
  private OSVector vector;
  
  /**
   * Inserts before the cursor and advances nextindex past the new element, as ListIterator does.
   */
  public void add(Object obj) {
    vector.insertElementAt(obj,nextindex);
    if(lastindex==nextindex) lastindex++;
    nextindex++;
  }

    public boolean hasNext() {
	return nextindex < vector.size();
    }

    public boolean hasPrevious() {
	return nextindex > 0;
    }

    public Object next () {
	// lastindex is set before the bounds check, so a failed next still allows a later remove or
	// set on that index.
	lastindex = nextindex;
	try{
	    return vector.elementAt(nextindex++);
	}catch(IndexOutOfBoundsException ex){
	    throw new NoSuchElementException("OSVectorIterator");
	}
    }

    public Object previous () {
	// The cursor is decremented even when the access fails, so a failing previous at index 0
	// leaves nextindex at -1.
	lastindex = --nextindex;
	try{
	    return vector.elementAt(nextindex);
	}catch(IndexOutOfBoundsException ex){
	    throw new NoSuchElementException("OSVectorIterator");
	}
    }

    public int nextIndex (){
	return nextindex;
    }

    public int previousIndex() {
	return nextindex -1;
    }

 /**
  * After removing the last returned element the cursor moves back one when that element was
  * before the cursor, as after a preceding next.
  */
 public void remove(){ 
   if(lastindex == -1)
     throw new IllegalStateException("OSVectorIterator");
   vector.removeElementAt(lastindex);
   if(lastindex < nextindex) nextindex--;
   lastindex = -1;
 }

  public void set(Object obj) {
    if(lastindex == -1)
      throw new IllegalStateException("OSVectorIterator");
    vector.setElementAt(obj, lastindex);
  }
 

}
