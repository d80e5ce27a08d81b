// Stand-in for the network library's network port interface (com.galletro.blackbird.evs.IEvsNetworkPort):
// a TCP socket, active (type 1: connects, reads, writes) or passive (type 0: accepts). Connect,
// accept and read are posted on a dispatcher and complete through events: 2 connect, 3 accept,
// 4 read; writes are done at once.
package com.galletro.blackbird.evs;

public interface IEvsNetworkPort extends IEvsPort
{
  int EVENT_CONNECT = 2;
  int EVENT_ACCEPT  = 3;
  int EVENT_READ    = 4;

  int getNetworkPortType();

  void connectPost(IEvsDispatcher dispatcher, byte priority, IEvsPortEventHandler eventHandler, Object data, int timeout)
    throws EEvsIOException;

  void acceptPost(IEvsDispatcher dispatcher, byte priority, IEvsPortEventHandler eventHandler, Object data, int timeout)
    throws EEvsIOException;

  /**
   * Cancels a posted accept; its event then carries an EEvsIOCancelledException.
   */
  void acceptCancel() throws EEvsIOException;

  /**
   * Posts a read into buffer; the data event gives the number of bytes read.
   */
  void readPost(IEvsDispatcher dispatcher, byte priority, IEvsIOBuf buffer, IEvsPortEventHandler eventHandler, Object data)
    throws EEvsIOException;

  /**
   * Takes back a posted read without raising its event.
   */
  void readCancel();

  /**
   * Ends a posted read with the given failure, delivered through its event.
   */
  void readFail(EEvsIOException status);

  /**
   * Writes all the bytes, waiting while the socket buffer is full.
   */
  void write(byte[] data, int offset, int length) throws EEvsIOException;

  /**
   * Ends the sending direction of the connection.
   */
  void shutdownOutput() throws EEvsIOException;

  void close() throws EEvsIOPendingException, EEvsIOException;
}
