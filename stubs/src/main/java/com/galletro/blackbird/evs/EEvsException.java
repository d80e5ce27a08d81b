// Stand-in for the network library's event service exception com.galletro.blackbird.evs.EEvsException: base of the event service errors.
package com.galletro.blackbird.evs;

public class EEvsException extends com.galletro.blackbird.sys.ESysException
{
  public EEvsException()
  {
    super("event service error");
  }

  public EEvsException(String message)
  {
    super(message);
  }

  public EEvsException(Throwable cause)
  {
    super(cause);
  }
}
