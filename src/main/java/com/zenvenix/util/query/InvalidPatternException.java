/*
 * A query exception that also keeps the integer error offset passed at construction.
 */
package com.zenvenix.util.query;

public class InvalidPatternException extends QueryException {
  int errorOffset;

  InvalidPatternException(String message, int errorOffset) {
    super(message);
    this.errorOffset = errorOffset;
  }

}
