package com.galletro.blackbird.io;

/**
 * Encapsulates the condition where an operational method is called on an IO 
 * connection in an open inbound stream state.
 */
public class EIOInboundStreamOpenException extends EIOException
{
  public EIOInboundStreamOpenException()
  {
    // Thrown when an operation needs the inbound stream closed, as receive() and read() do, but it
    // is still open.
    super("Inbound stream is open");
  }
}
