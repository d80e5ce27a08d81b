// Stand-in for the inbound stream of a network connection (com.galletro.blackbird.io.evs.IONetworkConnectionInputStream):
// while open, a read is kept posted on the port with the reader's dispatcher; the bytes read are
// cut into packets by the serializer, ping packets go to the ping manager and the others to the
// connection, one at a time, on the dispatcher's thread. Bytes of a packet not yet complete, and
// packets left when the stream is closed in the middle of a batch, wait for the next open. A
// failure (of the socket or forced by fail()) is delivered once and ends the stream.
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.evs.EEvsIOCancelledException;
import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsIOBuf;
import com.galletro.blackbird.evs.IEvsNetworkPort;
import com.galletro.blackbird.evs.IEvsNetworkPortDataEvent;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPort;
import com.galletro.blackbird.evs.nio.EvsIOBuf;
import com.galletro.blackbird.evs.nio.EvsTimerPort;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInsufficientDataException;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;
import com.galletro.blackbird.sys.SysTrace;

import java.io.ByteArrayInputStream;

final class IONetworkConnectionInputStream implements IEvsPortEventHandler
{
  private static final int  READ_BUFFER_SIZE = 16384;
  private static final byte PRIORITY = 15;

  private final IONetworkConnection            connection;
  private final IEvsNetworkPort                port;
  private final IIOPacketSerializer            serializer;
  private final IONetworkConnectionPingManager pingManager;
  private final SysTrace                       trace;
  private final SysTrace                       packetTrace;
  private final IEvsIOBuf                      readBuffer = EvsIOBuf.create(READ_BUFFER_SIZE);
  private final IEvsTimerPort                  kick = EvsTimerPort.create(true);

  private byte[]          pending = new byte[READ_BUFFER_SIZE];
  private int             pendingLength;
  private IEvsDispatcher  dispatcher;
  private boolean         open;
  private boolean         readPosted;
  private boolean         processing;
  private EIOException    failure;
  private boolean         failureDelivered;
  private long            bytesRead;
  private long            packetsRead;

  IONetworkConnectionInputStream(IONetworkConnection connection, IEvsNetworkPort port, IIOPacketSerializer serializer,
                                 IONetworkConnectionPingManager pingManager, SysTrace trace, SysTrace packetTrace)
  {
    this.connection = connection;
    this.port = port;
    this.serializer = serializer;
    this.pingManager = pingManager;
    this.trace = trace;
    this.packetTrace = packetTrace;
  }

  /**
   * Starts delivering packets on dispatcher. Packets already read, or a failure not yet delivered,
   * are delivered from the dispatcher's next dispatch.
   */
  void open(IEvsDispatcher dispatcher) throws EIOException
  {
    synchronized (this) {
      if (failureDelivered)
        throw new EIOException("inbound stream failed");
      this.dispatcher = dispatcher;
      this.open = true;
    }
    try {
      kick.start(dispatcher, PRIORITY, 0, this, null);
    } catch (EEvsObjectHotException e) {
      // already kicked
    }
  }

  /**
   * Stops delivering; the posted read is taken back at once.
   */
  void cloze()
  {
    synchronized (this) {
      open = false;
      readPosted = false;
    }
    port.readCancel();
  }

  synchronized boolean isOpen()
  {
    return open;
  }

  /**
   * Ends the stream with cause, delivered to the connection on the reader's dispatcher.
   */
  void fail(Exception cause)
  {
    boolean posted;
    synchronized (this) {
      if (failure == null)
        failure = cause instanceof EIOException ? (EIOException)cause : new EIOException(cause);
      posted = readPosted;
    }
    if (posted)
      port.readFail(new EEvsIOException(cause));
  }

  synchronized String getStatisticsString()
  {
    return " In{bytes=" + bytesRead + " packets=" + packetsRead + " buffered=" + pendingLength + "}";
  }

  public void handleEvent(IEvsPortEvent event)
  {
    if (event.getPort() == kick) {
      kick.stop();
    } else {
      IEvsNetworkPortDataEvent dataEvent = (IEvsNetworkPortDataEvent)event;
      synchronized (this) {
        readPosted = false;
        EEvsIOException status = dataEvent.getStatus();
        if (status instanceof EEvsIOCancelledException)
          return;
        if (status != null) {
          if (failure == null)
            failure = status.getCause() instanceof EIOException ? (EIOException)status.getCause() : new EIOException(status);
        } else {
          takeBytes(dataEvent.getBytesTransferred());
        }
      }
    }
    process();
  }

  private void takeBytes(int count)
  {
    readBuffer.flip();
    if (pendingLength + count > pending.length) {
      byte[] larger = new byte[Math.max(pending.length * 2, pendingLength + count)];
      System.arraycopy(pending, 0, larger, 0, pendingLength);
      pending = larger;
    }
    pendingLength += readBuffer.read(pending, pendingLength, count);
    readBuffer.reset();
    bytesRead += count;
    IONetworkConnection.Statistics statistics = (IONetworkConnection.Statistics)connection.getStatistics();
    if (statistics != null)
      statistics.numBytesRead += count;
  }

  /**
   * Delivers the complete packets while the stream is open, then posts the next read.
   */
  private void process()
  {
    synchronized (this) {
      if (processing)
        return;
      processing = true;
    }
    try {
      while (true) {
        IIOPacket packet = null;
        EIOException error = null;
        synchronized (this) {
          if (!open)
            return;
          if (failure != null) {
            if (failureDelivered)
              return;
            error = failure;
            failureDelivered = true;
            open = false;
          } else {
            packet = nextPacket();
            if (packet == null) {
              if (!readPosted) {
                readPosted = true;
                try {
                  port.readPost(dispatcher, PRIORITY, readBuffer, this, null);
                  IONetworkConnection.Statistics statistics = (IONetworkConnection.Statistics)connection.getStatistics();
                  if (statistics != null)
                    statistics.numReadsPosted++;
                } catch (EEvsIOException e) {
                  readPosted = false;
                  failure = new EIOException(e);
                  continue;
                }
              }
              return;
            }
          }
        }
        if (error != null) {
          trace.outln("Inbound stream failed [" + error.getMessage() + "]", 3);
          connection.handlePacket(error, null);
          return;
        }
        deliver(packet);
      }
    } finally {
      synchronized (this) {
        processing = false;
      }
    }
  }

  /**
   * @return the next complete packet of the bytes read, or null
   */
  private IIOPacket nextPacket()
  {
    ByteArrayInputStream in = new ByteArrayInputStream(pending, 0, pendingLength);
    IIOPacket packet;
    try {
      packet = serializer.deserialize(in);
    } catch (EIOInsufficientDataException e) {
      return null;
    } catch (EIOException e) {
      failure = e;
      return null;
    }
    int consumed = pendingLength - in.available();
    System.arraycopy(pending, consumed, pending, 0, pendingLength - consumed);
    pendingLength -= consumed;
    packetsRead++;
    IONetworkConnection.Statistics statistics = (IONetworkConnection.Statistics)connection.getStatistics();
    if (statistics != null)
      statistics.numPacketsRead++;
    return packet;
  }

  private void deliver(IIOPacket packet)
  {
    if (packetTrace.getLevel() > 0)
      packetTrace.outln("Received " + packet, 1);
    pingManager.packetReceived();
    if (pingManager.getPingPacketManager() != null && pingManager.getPingPacketManager().isPingRequest(packet))
      pingManager.handlePingRequest(packet);
    else if (pingManager.getPingPacketManager() != null && pingManager.getPingPacketManager().isPingReply(packet))
      pingManager.handlePingReply(packet);
    else
      connection.handlePacket(null, packet);
  }
}
