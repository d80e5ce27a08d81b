package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;

/** A Methods object evaluates the predicates, field accesses and
 * expressions of a query, each identified by an integer index.
 */
public abstract class Methods implements Cloneable {

  /**
   *  Performs a predicate test on an Object
   * @param index the integer index of the predicate
   * @param element the Object to by tested
   * @return the boolean result of the test
   */
  public abstract boolean predicate(int index, Object element);

  /**
   *  Gets a Field value
   * @param index the integer index of the Field
   * @param element the Object containing the field value
   * @return the field value
   */
  public abstract Object  getField(int index, Object element);

  /**
   *  Gets an Expression value
   * @param index the integer index of the Expression
   * @return the expression value
   */
  public abstract Object  expression(int index);

  /**
   *  Binds free variables.
   *
   * @param bindings the bindings specified
   */
  public abstract void bind(FreeVariableBindings bindings);

  /**
   * This always throws, so callers can use it as the fallthrough for an unrecognized index.
   */
  protected static void noSuchIndex(int index) {
    throw new FatalInternalException("Method index " + index + " was not found.");
  }

  /**
   * Object.clone makes a shallow copy, so field references are shared with the original. Since the
   * class is Cloneable, the catch should never run and is turned into a fatal internal error.
   */
  public synchronized Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new FatalInternalException("Attempt to clone Methods failed");
    }
  }
}
