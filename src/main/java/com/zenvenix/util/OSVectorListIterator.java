/*
 * Wraps the index-based iterator over an OSVectorList with a staleness check. Every call first
 * compares the modification tick recorded by this iterator with the list's current tick and throws
 * ConcurrentModificationException on a mismatch. Its own add, remove and set change the list
 * through its tick-raising methods, so each re-reads the tick afterwards.
 */
package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.ListIterator;

class OSVectorListIterator extends OSVectorIterator implements Enumeration, ListIterator {

  private OSVectorList vl;

  OSVectorListIterator(OSVectorList v) {
    super(v);
	vl = v;
	// Snapshot taken at creation; getTick fetches the list before reading its tick.
	modificationTick = vl.getTick();
  }

  OSVectorListIterator(OSVectorList v,int index) {
    super(v,index);
	vl = v;
	modificationTick = vl.getTick();
  }

  private int modificationTick;
  
  public boolean hasMoreElements() {
    checkStale();
    return super.hasMoreElements();
  }

  public Object nextElement() {
    checkStale();
    return super.nextElement();
  }

  public void add(Object obj) {
    checkStale();
    super.add(obj);
	// insertElementAt just raised the list's tick, so refreshing keeps this iterator usable while
	// other iterators on the list become stale.
	modificationTick = vl.getTick();
  }

    public boolean hasNext() {
	checkStale();
	return super.hasNext();
    }

    public boolean hasPrevious() {
	checkStale();
	return super.hasPrevious();
    }

    public Object next () {
	checkStale();
	return super.next();
    }

    public Object previous () {
	checkStale();
	return super.previous();
    }

    public int nextIndex (){
	checkStale();
	return super.nextIndex();
    }

    public int previousIndex() {
	checkStale();
	return super.previousIndex();
    }

 public void remove(){ 
  checkStale();
  super.remove();
  modificationTick = vl.getTick();
 }

  public void set(Object obj) {
    checkStale();
    super.set(obj);
    modificationTick = vl.getTick();
  }
 
  private void checkStale() 
  {
    // Example: the snapshot is 3 and another caller inserts an element, raising the tick to 4, so
    // the next call here throws.
    if(modificationTick != vl.getTick())
	  throw new ConcurrentModificationException("OSVectorList modified while iterating");
  }

}
