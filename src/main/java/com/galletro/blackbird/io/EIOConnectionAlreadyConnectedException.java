package com.galletro.blackbird.io;

/**
 * Encapsulates the condition where IIOConnection.connect() is called on an already
 * connected connection.
 */
public class EIOConnectionAlreadyConnectedException extends EIOException
{
  public EIOConnectionAlreadyConnectedException()
  {
    // Thrown by connect() when it is called on a connection that is already connected; the message
    // is fixed.
    super("Connection is already connected");
  }
}
