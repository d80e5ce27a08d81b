// Stand-in for the network library's I/O buffer list interface (com.galletro.blackbird.evs.IEvsIOBufList).
package com.galletro.blackbird.evs;

public interface IEvsIOBufList
{
  void append(IEvsIOBuf buf);

  int getSize();
}
