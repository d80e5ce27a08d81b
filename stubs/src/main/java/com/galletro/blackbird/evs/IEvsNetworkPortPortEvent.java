// Stand-in for the network library's connect/accept event interface
// (com.galletro.blackbird.evs.IEvsNetworkPortPortEvent).
package com.galletro.blackbird.evs;

public interface IEvsNetworkPortPortEvent extends IEvsPortEvent
{
  /**
   * @return null when the operation succeeded
   */
  EEvsIOException getStatus();

  /**
   * @return the port of the accepted connection
   */
  IEvsNetworkPort getNetworkPort();
}
