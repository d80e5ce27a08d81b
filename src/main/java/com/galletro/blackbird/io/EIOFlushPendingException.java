package com.galletro.blackbird.io;

/**
 * Encapsulates the condition where an attempt is made to flush data while 
 * already in the process of flushing data.
 */
public class EIOFlushPendingException extends EIOException
{
  public EIOFlushPendingException()
  {
    // Thrown when a second flush is started on a non-blocking flush context while the first has
    // not completed.
    super("flush on connection is still pending completion");
  }
}
