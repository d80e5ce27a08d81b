package com.zenvenix.util.query;

import com.zenvenix.util.TypedMap;

import java.io.Serializable;

/** A FreeVariables object maps from String free variable name to Class,
  * its type. */
public class FreeVariables extends TypedMap implements Cloneable, Serializable {
  /**
   * Keep this value fixed so that serialized instances stay readable.
   */
  static final long serialVersionUID = 925620480430380852L;
  
  /**
   *  Construct an empty FreeVariables object with
   *  the specified initial capacity.
   */
  public FreeVariables(int capacity) {
    // Keys must be Strings and values must be Class objects naming each variable's type.
    super(capacity, String.class, Class.class, false, false);
  }

  /** Construct an empty FreeVariables object with a capacity
    * of 5 */
  public FreeVariables() {
    super(5, String.class, Class.class, false, false);
  }
}
