/*
 * Stateless index iterator that never yields anything: the two element tests return false, and
 * every other method throws NoSuchElementException or IllegalStateException.
 */
package com.zenvenix.util;

import java.util.NoSuchElementException;

class EmptyIterator implements IndexIterator
{
  /**
   * Single shared instance; since it holds no state, it can be handed out wherever an empty
   * iterator is needed.
   */
  static EmptyIterator theEmptyIterator = new EmptyIterator ();

  public boolean hasMoreElements () {return (false);}

  public Object nextElement () {throw new NoSuchElementException ("OSHashtableIterator");}

  public boolean hasNext () {return (false);}

  public Object next () {throw new NoSuchElementException ("OSHashtableIterator");}

  public void remove () {throw new IllegalStateException ("OSHashtableIterator");}

  public Object currentKey () {throw new IllegalStateException ("OSHashtableIterator");}

  public int compareKey (Object compareTo) {throw new IllegalStateException ("OSHashtableIterator");}

  public CharIterator currentStringKeyCharIterator() 
    {throw new IllegalStateException("OSHashtableIterator");}

  public Object currentValue () {throw new IllegalStateException ("OSHashtableIterator");}

  public void advance () {throw new NoSuchElementException ("OSHashtableIterator");}

  public boolean advanceToSubstringMatch (String substring,
                                          boolean indexIsCaseInsensitive)
    {throw new IllegalStateException ("OSHashtableIterator");}
}
