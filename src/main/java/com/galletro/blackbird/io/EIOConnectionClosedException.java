package com.galletro.blackbird.io;

/**
 * Encapsulates the condition where an operational method is called on a closed 
 * connection.
 */
public class EIOConnectionClosedException extends EIOException
{
  public EIOConnectionClosedException()
  {
    // Thrown when an operation is attempted on a connection that is already closed; the message is
    // fixed.
    super("Connection is closed");
  }
}
