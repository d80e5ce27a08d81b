// Stand-in for the network library's timer event interface (com.galletro.blackbird.evs.IEvsTimerPortEvent).
package com.galletro.blackbird.evs;

public interface IEvsTimerPortEvent extends IEvsPortEvent
{
  int getElapsedTime();
}
