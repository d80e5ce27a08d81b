// Stand-in for the outbound stream of a network connection (com.galletro.blackbird.io.evs.IONetworkConnectionOutputStream):
// packets are serialized into a buffer that is written to the socket by flush, or as soon as it
// holds autoFlushSize bytes or the write asks for it (IOFLAG_FLUSH_FORCE); IOFLAG_FLUSH_SUPPRESS
// keeps the packet in the buffer. Flushes complete before they return.
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsNetworkPort;
import com.galletro.blackbird.io.EIOConnectionClosedException;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;
import com.galletro.blackbird.sys.SysTrace;

import java.io.ByteArrayOutputStream;

final class IONetworkConnectionOutputStream
{
  private final IONetworkConnection   connection;
  private final IEvsNetworkPort       port;
  private final IIOPacketSerializer   serializer;
  private final SysTrace              trace;
  private final SysTrace              packetTrace;
  private final int                   autoFlushSize;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private boolean                     shutdown;
  private long                        bytesWritten;

  IONetworkConnectionOutputStream(IONetworkConnection connection, IEvsNetworkPort port, IEvsDispatcher dispatcher,
                                  IIOPacketSerializer serializer, SysTrace trace, SysTrace packetTrace, int autoFlushSize)
  {
    this.connection = connection;
    this.port = port;
    this.serializer = serializer;
    this.trace = trace;
    this.packetTrace = packetTrace;
    this.autoFlushSize = autoFlushSize;
  }

  /**
   * @return true when the buffer was flushed
   */
  synchronized boolean write(IIOPacket packet, IIOConnection.FlushContext ctx, int flags) throws EIOException
  {
    if (shutdown)
      throw new EIOConnectionClosedException();
    if (packetTrace.getLevel() > 0)
      packetTrace.outln("Sending " + packet, 1);
    serializer.serialize(packet, buffer);
    if ((flags & IIOConnection.IOFLAG_FLUSH_FORCE) != 0 ||
        ((flags & IIOConnection.IOFLAG_FLUSH_SUPPRESS) == 0 && buffer.size() >= autoFlushSize)) {
      flush(ctx);
      return true;
    }
    return false;
  }

  synchronized void flush(IIOConnection.FlushContext ctx) throws EIOException
  {
    if (shutdown)
      throw new EIOConnectionClosedException();
    if (buffer.size() > 0) {
      byte[] bytes = buffer.toByteArray();
      buffer.reset();
      try {
        port.write(bytes, 0, bytes.length);
      } catch (EEvsIOException e) {
        trace.outln("Write failed [" + e.getMessage() + "]", 3);
        throw new EIOException(e);
      }
      bytesWritten += bytes.length;
    }
    IONetworkConnection.Statistics statistics = (IONetworkConnection.Statistics)connection.getStatistics();
    if (statistics != null) {
      statistics.numFlushes++;
      statistics.numFlushesSync++;
    }
    if (ctx instanceof IIOConnection.SyncBlockingFlushContext) {
      ((IIOConnection.SyncBlockingFlushContext)ctx).complete = true;
    } else if (ctx instanceof IIOConnection.SyncNonBlockingFlushContext) {
      ((IIOConnection.SyncNonBlockingFlushContext)ctx).complete = true;
    } else if (ctx instanceof IIOConnection.AsyncFlushContext) {
      IIOConnection.AsyncFlushContext async = (IIOConnection.AsyncFlushContext)ctx;
      async.inProgress = false;
      async.syncCompletion = true;
      async.status = null;
    }
  }

  /**
   * @return the bytes waiting for a flush
   */
  synchronized int getBufferSize()
  {
    return buffer.size();
  }

  /**
   * Writes what is left and ends the sending direction; a connection that has failed just drops it.
   */
  synchronized void shutdown()
  {
    if (shutdown)
      return;
    try {
      flush(null);
      port.shutdownOutput();
    } catch (Exception e) {
      trace.outln("Outbound stream shut down with error [" + e.getMessage() + "]", 3);
    }
    shutdown = true;
  }

  synchronized String getStatisticsString()
  {
    return " Out{bytes=" + bytesWritten + " buffered=" + buffer.size() + "}";
  }
}
