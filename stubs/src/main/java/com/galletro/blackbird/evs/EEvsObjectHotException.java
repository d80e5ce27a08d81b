// Stand-in for the network library's event service exception com.galletro.blackbird.evs.EEvsObjectHotException: the object is already started.
package com.galletro.blackbird.evs;

public class EEvsObjectHotException extends EEvsException
{
  public EEvsObjectHotException()
  {
    super("object hot");
  }

  public EEvsObjectHotException(String message)
  {
    super(message);
  }

  public EEvsObjectHotException(Throwable cause)
  {
    super(cause);
  }
}
