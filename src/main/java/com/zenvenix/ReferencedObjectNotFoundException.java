package com.zenvenix;

/**
* Thrown when a referenced object cannot be found.
*/

public final class ReferencedObjectNotFoundException extends ObjectNotFoundException {
  /**
   * Constructor.
   * @param ROString  String identification of the RO
   * @see ObjectNotFoundException
   */
  public ReferencedObjectNotFoundException(String ROString) {
    // ROString is passed unchanged to the ObjectNotFoundException constructor.
    super(ROString);
  }
}
