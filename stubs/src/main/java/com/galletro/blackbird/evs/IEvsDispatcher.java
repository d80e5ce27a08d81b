// Stand-in for the network library's event dispatcher interface (com.galletro.blackbird.evs.IEvsDispatcher):
// a dispatcher delivers the completions of the I/O operations and the timers posted on it, on the
// thread that owns it (the thread that created or last acquired it).
package com.galletro.blackbird.evs;

public interface IEvsDispatcher
{
  /**
   * Makes the calling thread the owner.
   */
  void acquire() throws EEvsObjectHotException, EEvsObjectBusyException;

  /**
   * Delivers the ready events of the highest priority, waiting for some up to timeout
   * milliseconds (-1: no limit, 0: no wait).
   */
  void dispatch(int timeout) throws EEvsTimeoutException, EEvsNotOwnerException;

  void close() throws EEvsNotOwnerException, EEvsIOException;

  Thread getOwner();
}
