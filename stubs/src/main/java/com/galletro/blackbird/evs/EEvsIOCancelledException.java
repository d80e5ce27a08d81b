// Stand-in for the network library's event service exception com.galletro.blackbird.evs.EEvsIOCancelledException: a posted I/O operation was cancelled.
package com.galletro.blackbird.evs;

public class EEvsIOCancelledException extends EEvsIOException
{
  public EEvsIOCancelledException()
  {
    super("I/O operation cancelled");
  }

  public EEvsIOCancelledException(String message)
  {
    super(message);
  }

  public EEvsIOCancelledException(Throwable cause)
  {
    super(cause);
  }
}
