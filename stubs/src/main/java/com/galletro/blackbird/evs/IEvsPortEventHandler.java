// Stand-in for the network library's port event handler (com.galletro.blackbird.evs.IEvsPortEventHandler).
package com.galletro.blackbird.evs;

public interface IEvsPortEventHandler
{
  void handleEvent(IEvsPortEvent event);
}
