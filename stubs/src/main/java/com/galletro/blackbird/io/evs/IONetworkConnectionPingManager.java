// Stand-in for the ping manager of a network connection (com.galletro.blackbird.io.evs.IONetworkConnectionPingManager):
// outbound packets pass through it to the outbound stream; while the connection is read and a
// ping interval (seconds) is set, a timer on the reader's dispatcher sends a ping request every
// interval and fails the connection when nothing has been received for three intervals. Ping
// requests of the peer are answered at once.
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPort;
import com.galletro.blackbird.evs.nio.EvsTimerPort;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOPacket;

final class IONetworkConnectionPingManager implements IEvsPortEventHandler
{
  private static final int MISSED_INTERVALS = 3;

  private final IONetworkConnection                   connection;
  private final IIONetworkConnectionPingPacketManager pingPacketManager;
  private final int                                   pingInterval;
  private IONetworkConnectionInputStream              inputStream;
  private IONetworkConnectionOutputStream             outputStream;
  private IEvsTimerPort                               timer;
  private volatile long                               lastReceived;
  private int                                         sno;

  IONetworkConnectionPingManager(IONetworkConnection connection, IIONetworkConnectionPingPacketManager pingPacketManager,
                                 int pingInterval, boolean threaded)
  {
    this.connection = connection;
    this.pingPacketManager = pingPacketManager;
    this.pingInterval = pingInterval;
  }

  void bind(IONetworkConnectionInputStream inputStream, IONetworkConnectionOutputStream outputStream)
  {
    this.inputStream = inputStream;
    this.outputStream = outputStream;
  }

  IIONetworkConnectionPingPacketManager getPingPacketManager()
  {
    return pingPacketManager;
  }

  synchronized void start(IEvsDispatcher dispatcher)
  {
    lastReceived = System.currentTimeMillis();
    if (pingInterval <= 0 || pingPacketManager == null || timer != null)
      return;
    timer = EvsTimerPort.create(true);
    try {
      timer.start(dispatcher, (byte)15, pingInterval * 1000, this, null);
    } catch (EEvsObjectHotException e) {
      // a new timer is never hot
    }
  }

  synchronized void stop()
  {
    if (timer != null) {
      timer.stop();
      timer = null;
    }
  }

  boolean write(IIOPacket packet, IIOConnection.FlushContext ctx, int flags) throws EIOException
  {
    return outputStream.write(packet, ctx, flags);
  }

  void flush(IIOConnection.FlushContext ctx) throws EIOException
  {
    outputStream.flush(ctx);
  }

  void packetReceived()
  {
    lastReceived = System.currentTimeMillis();
  }

  void handlePingRequest(IIOPacket request)
  {
    try {
      outputStream.write(pingPacketManager.createPingReply(request), null, IIOConnection.IOFLAG_FLUSH_FORCE);
    } catch (EIOException e) {
      inputStream.fail(e);
    }
  }

  void handlePingReply(IIOPacket reply)
  {
    // lastReceived is already up to date
  }

  public void handleEvent(IEvsPortEvent event)
  {
    long silence = System.currentTimeMillis() - lastReceived;
    if (silence > (long)MISSED_INTERVALS * pingInterval * 1000) {
      inputStream.fail(new EIOException("no reply from peer for " + (silence / 1000) + " seconds"));
      return;
    }
    try {
      outputStream.write(pingPacketManager.createPingRequest(sno++), null, IIOConnection.IOFLAG_FLUSH_FORCE);
    } catch (EIOException e) {
      inputStream.fail(e);
    }
  }
}
