// Stand-in for the network library's event service exception com.galletro.blackbird.evs.EEvsIOPendingException: an I/O operation is still posted on the port.
package com.galletro.blackbird.evs;

public class EEvsIOPendingException extends EEvsIOException
{
  public EEvsIOPendingException()
  {
    super("I/O operation pending");
  }

  public EEvsIOPendingException(String message)
  {
    super(message);
  }

  public EEvsIOPendingException(Throwable cause)
  {
    super(cause);
  }
}
