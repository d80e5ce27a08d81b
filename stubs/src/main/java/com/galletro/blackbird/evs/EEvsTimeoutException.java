// Stand-in for the network library's event service exception com.galletro.blackbird.evs.EEvsTimeoutException: a dispatch ended without an event.
package com.galletro.blackbird.evs;

public class EEvsTimeoutException extends EEvsException
{
  public EEvsTimeoutException()
  {
    super("timed out");
  }

  public EEvsTimeoutException(String message)
  {
    super(message);
  }

  public EEvsTimeoutException(Throwable cause)
  {
    super(cause);
  }
}
