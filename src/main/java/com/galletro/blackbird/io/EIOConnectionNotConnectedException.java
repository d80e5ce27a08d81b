package com.galletro.blackbird.io;

/**
 * Encapsulates the condition where an operational method is called on an 
 * unconnected connection.
 */
public class EIOConnectionNotConnectedException extends EIOException
{
  public EIOConnectionNotConnectedException()
  {
    // Thrown when an operation needs a connected connection and this one is not connected.
    super("Connection is not connected");
  }
}
