// Stand-in for the network library's timer port interface (com.galletro.blackbird.evs.IEvsTimerPort):
// once started, the timer raises an event every interval milliseconds until stopped.
package com.galletro.blackbird.evs;

public interface IEvsTimerPort extends IEvsPort
{
  void start(IEvsDispatcher dispatcher, byte priority, int interval, IEvsPortEventHandler eventHandler, Object data)
    throws EEvsObjectHotException;

  void reset(long timeMillis);

  void stop();
}
