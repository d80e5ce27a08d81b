package com.zenvenix.util.query;

import com.zenvenix.util.TypedMap;

import java.io.Serializable;

/**
 *  A class to map free variables to their bindings.
 *  <P>
 *  A FreeVariableBindings is a map from String to Object.
 */
public class FreeVariableBindings extends TypedMap implements Cloneable, Serializable {
  /**
   * Keep this value fixed so that serialized bindings stay readable.
   */
  static final long serialVersionUID = 1145252266728744666L;
  
  /**
   *  Construct an empty FreeVariableBindings object with
   *  the specified initial capacity.
   */
  public FreeVariableBindings(int capacity) {
    // Keys must be Strings and values may be any Object. The last flag is true here but false in
    // FreeVariables.
    super(capacity, String.class, Object.class, false, true);
  }

  /** Construct an empty FreeVariableBindings object with a capacity
    * of 5 */
  public FreeVariableBindings() {
    super(5, String.class, Object.class, false, true);
  }
}
