// Stand-in for the network library's port event interface (com.galletro.blackbird.evs.IEvsPortEvent).
package com.galletro.blackbird.evs;

public interface IEvsPortEvent
{
  int getType();

  Object getData();

  IEvsPort getPort();

  IEvsDispatcher getDispatcher();

  byte getPriority();
}
