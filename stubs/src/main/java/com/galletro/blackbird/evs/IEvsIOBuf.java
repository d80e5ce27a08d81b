// Stand-in for the network library's I/O buffer interface (com.galletro.blackbird.evs.IEvsIOBuf): a
// buffer with a position and a limit, as java.nio.ByteBuffer.
package com.galletro.blackbird.evs;

public interface IEvsIOBuf
{
  int write(byte[] buf, int off, int len);

  int read(byte[] buf, int off, int len);

  int getPos();

  int getLimit();

  IEvsIOBuf reset();

  IEvsIOBuf flip();
}
