package com.galletro.blackbird.io;

/**
 * Encapsulates the condition where an operational method is called on an IO 
 * connection in a closed inbound stream state.
 */
public class EIOInboundStreamClosedException extends EIOException
{
  public EIOInboundStreamClosedException()
  {
    // Thrown when an operation needs the inbound stream open but it has been closed.
    super("Inbound stream closed");
  }
}
