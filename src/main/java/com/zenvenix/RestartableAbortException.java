package com.zenvenix;

/**
 * Thrown when an abort has occured which may succeed if the operations leading
 * up to the abort are tried again.
 */
public abstract class RestartableAbortException extends AbortException {
  /**
  * Constructor.
  */
  public RestartableAbortException(String msg) {
      // The class is abstract, so only subclasses such as ServerRestartedException are ever
      // thrown.
      super(msg);
  }
}
