// Stand-in for the network library's data event interface (com.galletro.blackbird.evs.IEvsNetworkPortDataEvent).
package com.galletro.blackbird.evs;

public interface IEvsNetworkPortDataEvent extends IEvsPortEvent
{
  /**
   * @return null when the operation succeeded
   */
  EEvsIOException getStatus();

  int getBytesTransferred();

  /**
   * @return the buffer of the operation
   */
  Object getDataObject();
}
