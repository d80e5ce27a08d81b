// Stand-in for the network library's event service exception com.galletro.blackbird.evs.EEvsNotOwnerException: the calling thread does not own the dispatcher.
package com.galletro.blackbird.evs;

public class EEvsNotOwnerException extends EEvsException
{
  public EEvsNotOwnerException()
  {
    super("calling thread is not the dispatcher owner");
  }

  public EEvsNotOwnerException(String message)
  {
    super(message);
  }

  public EEvsNotOwnerException(Throwable cause)
  {
    super(cause);
  }
}
