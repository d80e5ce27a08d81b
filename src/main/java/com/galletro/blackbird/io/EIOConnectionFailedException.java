package com.galletro.blackbird.io;

/**
 * Encapsulates the condition where an operational method is called on a failed 
 * connection.
 */
public class EIOConnectionFailedException extends EIOException
{
  public EIOConnectionFailedException()
  {
    // Thrown when an operation is attempted on a failed connection; the message is fixed.
    super("Connection has failed");
  }
}
