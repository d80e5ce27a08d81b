// Stand-in for the network library's event service exception com.galletro.blackbird.evs.EEvsIOException: an I/O operation of a port failed.
package com.galletro.blackbird.evs;

public class EEvsIOException extends EEvsException
{
  public EEvsIOException()
  {
    super("I/O operation failed");
  }

  public EEvsIOException(String message)
  {
    super(message);
  }

  public EEvsIOException(Throwable cause)
  {
    super(cause);
  }
}
