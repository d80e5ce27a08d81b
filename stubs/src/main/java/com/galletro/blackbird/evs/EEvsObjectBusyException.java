// Stand-in for the network library's event service exception com.galletro.blackbird.evs.EEvsObjectBusyException: another thread is dispatching on the dispatcher.
package com.galletro.blackbird.evs;

public class EEvsObjectBusyException extends EEvsException
{
  public EEvsObjectBusyException()
  {
    super("object busy");
  }

  public EEvsObjectBusyException(String message)
  {
    super(message);
  }

  public EEvsObjectBusyException(Throwable cause)
  {
    super(cause);
  }
}
