// Stand-in for the active side of a multi-network connection (com.galletro.blackbird.io.evs.IOMultiNetworkConnectionActive):
// one logical connection over several network connections, one per descriptor. Each underlying
// connection opens with a handshake naming the session, so that the accepting side joins the
// connections of one peer. Packets go over the live connection the flow balancer picks (by the
// "&weight=" of the descriptors); packets written since the last flush are kept and written again
// on another connection when theirs fails. Lost connections are reported as events and, on the
// connecting side, connected again every connectRetryInterval seconds; when the last one is lost,
// the reader gets the failure and the connection is failed.
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPort;
import com.galletro.blackbird.evs.nio.EvsTimerPort;
import com.galletro.blackbird.io.EIOConnectionAlreadyConnectedException;
import com.galletro.blackbird.io.EIOConnectionClosedException;
import com.galletro.blackbird.io.EIOConnectionFailedException;
import com.galletro.blackbird.io.EIOConnectionNotConnectedException;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInboundStreamClosedException;
import com.galletro.blackbird.io.EIOInboundStreamOpenException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOConnectionEventHandler;
import com.galletro.blackbird.io.IIOConnectionPacketHandler;
import com.galletro.blackbird.io.IIOConnectionStatistics;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;
import com.galletro.blackbird.io.multi.IIOMultiConnectionFlowBalancer;
import com.galletro.blackbird.io.multi.IIOMultiConnectionPacketManager;
import com.galletro.blackbird.sys.SysListElement;
import com.galletro.blackbird.sys.SysListHead;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class IOMultiNetworkConnectionActive extends IOObject implements IEvsPortEventHandler
{
  private final class Link implements IIOConnectionPacketHandler
  {
    final String          descriptor;
    final int             index;
    final int             weight;
    final IONetworkConnection.Parameters parameters;
    IONetworkConnection   connection;
    boolean               up;
    boolean               reading;
    boolean               failReported;
    ArrayList             unflushed = new ArrayList();
    ArrayList             early = new ArrayList();

    Link(String descriptor, int index, IONetworkConnection.Parameters parameters)
    {
      this.descriptor = descriptor;
      this.index = index;
      this.weight = weightOf(descriptor);
      this.parameters = parameters;
    }

    public void handlePacket(EIOException exception, IIOPacket packet)
    {
      linkPacket(this, exception, packet);
    }
  }

  private final ArrayList                             links = new ArrayList();
  private final IIOPacketSerializer                   serializer;
  private final IIONetworkConnectionPingPacketManager pingPacketManager;
  private final IIOConnectionEventHandler             eventHandler;
  private final IIOMultiConnectionPacketManager       multiPacketManager;
  private final IIOMultiConnectionFlowBalancer        flowBalancer;
  private final IOMultiNetworkConnection.Parameters   parameters;
  private final boolean                               accepted;
  private final String                                sessionId;
  private final IEvsTimerPort                         earlyDelivery = EvsTimerPort.create(true);

  private IEvsDispatcher             dispatcher;
  private IIOConnectionPacketHandler packetHandler;
  private boolean                    reading;
  private boolean                    connected;
  private boolean                    failed;
  private boolean                    closed;
  private Thread                     retryThread;

  /**
   * The connecting side, with one underlying connection per descriptor.
   */
  IOMultiNetworkConnectionActive(String[] descriptors, boolean threaded, IONetworkConnection.Parameters[] networkParameters,
                                 IIOPacketSerializer serializer, IIONetworkConnectionPingPacketManager pingPacketManager,
                                 IIOConnectionEventHandler eventHandler, IIOMultiConnectionPacketManager multiPacketManager,
                                 IIOMultiConnectionFlowBalancer flowBalancer, IOMultiNetworkConnection.Parameters parameters)
  {
    super(threaded);
    this.serializer = serializer;
    this.pingPacketManager = pingPacketManager;
    this.eventHandler = eventHandler;
    this.multiPacketManager = multiPacketManager;
    this.flowBalancer = flowBalancer;
    this.parameters = parameters;
    this.accepted = false;
    this.sessionId = UUID.randomUUID().toString();
    for (int i = 0; i < descriptors.length; i++)
      links.add(new Link(descriptors[i], i, networkParameters == null ? null : networkParameters[i]));
  }

  /**
   * The accepting side of session sessionId; its connections come through attach().
   */
  IOMultiNetworkConnectionActive(String sessionId, boolean threaded, IIOPacketSerializer serializer,
                                 IIONetworkConnectionPingPacketManager pingPacketManager,
                                 IIOConnectionEventHandler eventHandler, IIOMultiConnectionPacketManager multiPacketManager,
                                 IIOMultiConnectionFlowBalancer flowBalancer, IOMultiNetworkConnection.Parameters parameters)
  {
    super(threaded);
    this.serializer = serializer;
    this.pingPacketManager = pingPacketManager;
    this.eventHandler = eventHandler;
    this.multiPacketManager = multiPacketManager;
    this.flowBalancer = flowBalancer;
    this.parameters = parameters;
    this.accepted = true;
    this.sessionId = sessionId;
    this.connected = true;
  }

  static int weightOf(String descriptor)
  {
    int at = descriptor.indexOf("&weight=");
    if (at < 0)
      return 1;
    int end = descriptor.indexOf('&', at + 1);
    try {
      return Integer.parseInt(descriptor.substring(at + 8, end < 0 ? descriptor.length() : end).trim());
    } catch (NumberFormatException e) {
      return 1;
    }
  }

  String getSessionId()
  {
    return sessionId;
  }

  /*
   * Connections
   */

  void connect() throws EIOConnectionAlreadyConnectedException, EIOConnectionClosedException, EIOException
  {
    synchronized (this) {
      if (closed)
        throw new EIOConnectionClosedException();
      if (connected)
        throw new EIOConnectionAlreadyConnectedException();
    }
    EIOException lastFailure = null;
    for (int i = 0; i < links.size(); i++) {
      Link link = (Link)links.get(i);
      try {
        connectLink(link);
      } catch (EIOException e) {
        lastFailure = e;
        link.failReported = true;
        fireEvent(IOMultiNetworkConnectionEvents.CONNECTION_CONNECT_FAIL,
                  new IOMultiNetworkConnectionEvents.ConnectionConnectFailEventData(link.descriptor, e));
      }
    }
    synchronized (this) {
      if (countUp() == 0)
        throw lastFailure != null ? lastFailure : new EIOException("no connection could be established");
      connected = true;
      if (parameters.getConnectRetryInterval() > 0) {
        retryThread = new Thread("multi-network connection retry") {
          public void run()
          {
            retryLinks();
          }
        };
        retryThread.setDaemon(true);
        retryThread.start();
      }
    }
  }

  private void connectLink(Link link) throws EIOException
  {
    IONetworkConnection connection = (IONetworkConnection)IONetworkConnection.create
      (true, link.descriptor, threaded, serializer, pingPacketManager, link.parameters);
    ArrayList early = new ArrayList();
    try {
      connection.connect();
      connection.write(multiPacketManager.createHandshake(sessionId, link.index), null, IIOConnection.IOFLAG_FLUSH_FORCE);
      SysListHead reply = connection.receive(parameters.getHandshakeTimeout() * 1000);
      IIOPacket first = (IIOPacket)reply.getNext();
      if (first == null || !multiPacketManager.isHandshakeReply(first))
        throw new EIOException("no handshake reply on " + link.descriptor);
      for (SysListElement e = ((SysListElement)first).getNext(); e != null; e = e.getNext())
        early.add(e);
    } catch (EIOException e) {
      closeQuietly(connection);
      throw e;
    }
    boolean attached;
    synchronized (this) {
      attached = !closed && !failed;
      if (attached) {
        link.connection = connection;
        link.up = true;
        link.failReported = false;
        link.early.addAll(early);
        if (reading)
          startLinkRead(link);
      }
    }
    if (!attached) {
      closeQuietly(connection);
      throw new EIOConnectionClosedException();
    }
    trace.outln("Connection " + link.descriptor + " of session " + sessionId + " up", 3);
    fireEvent(IOMultiNetworkConnectionEvents.CONNECTION_UP, new IOMultiNetworkConnectionEvents.ConnectionUpEventData(link.descriptor));
  }

  /**
   * Adds a connection accepted for this session.
   * @param early packets received with the handshake
   * @return false when this connection is failed or closed and takes no more connections
   */
  boolean attach(String descriptor, IONetworkConnection connection, List early)
  {
    synchronized (this) {
      if (closed || failed)
        return false;
      Link link = new Link(descriptor, links.size(), null);
      link.connection = connection;
      link.up = true;
      link.early.addAll(early);
      links.add(link);
      if (reading)
        startLinkRead(link);
    }
    fireEvent(IOMultiNetworkConnectionEvents.CONNECTION_UP, new IOMultiNetworkConnectionEvents.ConnectionUpEventData(descriptor));
    return true;
  }

  private void retryLinks()
  {
    while (true) {
      try {
        Thread.sleep(parameters.getConnectRetryInterval() * 1000L);
      } catch (InterruptedException e) {
        return;
      }
      for (int i = 0; i < links.size(); i++) {
        Link link = (Link)links.get(i);
        synchronized (this) {
          if (closed || failed)
            return;
          if (link.up || link.connection != null)
            continue;
        }
        try {
          connectLink(link);
        } catch (EIOException e) {
          if (!link.failReported) {
            link.failReported = true;
            fireEvent(IOMultiNetworkConnectionEvents.CONNECTION_CONNECT_FAIL,
                      new IOMultiNetworkConnectionEvents.ConnectionConnectFailEventData(link.descriptor, e));
          }
        }
      }
    }
  }

  private int countUp()
  {
    int up = 0;
    for (int i = 0; i < links.size(); i++) {
      if (((Link)links.get(i)).up)
        up++;
    }
    return up;
  }

  private Link selectLink()
  {
    int[] weights = new int[links.size()];
    boolean[] available = new boolean[links.size()];
    for (int i = 0; i < links.size(); i++) {
      Link link = (Link)links.get(i);
      weights[i] = link.weight;
      available[i] = link.up;
    }
    int selected = flowBalancer.select(weights, available);
    return selected < 0 ? null : (Link)links.get(selected);
  }

  private void fireEvent(int event, Object data)
  {
    if (eventHandler != null)
      eventHandler.handleEvent(event, data);
  }

  private void closeQuietly(IONetworkConnection connection)
  {
    try {
      if (connection.isInboundStreamOpen())
        connection.read(null, null);
    } catch (EIOException e) {
      // closed already
    }
    try {
      connection.close();
    } catch (EIOException e) {
      trace.outln("Closing connection failed [" + e.getMessage() + "]", 3);
    }
  }

  /*
   * Failures
   */

  private void linkPacket(Link link, EIOException exception, IIOPacket packet)
  {
    if (exception == null) {
      IIOConnectionPacketHandler handler;
      synchronized (this) {
        handler = packetHandler;
      }
      if (handler != null && !multiPacketManager.isHandshake(packet) && !multiPacketManager.isHandshakeReply(packet))
        handler.handlePacket(null, packet);
      return;
    }
    linkDown(link, exception);
  }

  /**
   * Takes a connection that failed out of use: its packets not yet flushed go to another one,
   * and the reader hears of it when it was the last.
   */
  private void linkDown(Link link, Exception cause)
  {
    IONetworkConnection connection;
    ArrayList resend;
    boolean lastLost;
    IIOConnectionPacketHandler handler;
    synchronized (this) {
      connection = link.connection;
      if (connection == null)
        return;
      link.connection = null;
      link.up = false;
      link.reading = false;
      link.early.clear();
      resend = link.unflushed;
      link.unflushed = new ArrayList();
      lastLost = countUp() == 0 && !closed;
      if (lastLost)
        failed = true;
      handler = reading ? packetHandler : null;
    }
    trace.outln("Connection " + link.descriptor + " of session " + sessionId + " lost [" + cause.getMessage() + "]", 3);
    closeQuietly(connection);
    fireEvent(IOMultiNetworkConnectionEvents.CONNECTION_DOWN, new IOMultiNetworkConnectionEvents.ConnectionDownEventData(link.descriptor, cause));
    if (lastLost) {
      if (handler != null)
        handler.handlePacket(cause instanceof EIOException ? (EIOException)cause : new EIOException(cause), null);
    } else if (!resend.isEmpty()) {
      try {
        for (int i = 0; i < resend.size(); i++)
          writeInternal((IIOPacket)resend.get(i), null, 0);
        flush(null);
      } catch (EIOException e) {
        trace.outln("Writing again the packets of a lost connection failed [" + e.getMessage() + "]", 3);
      }
    }
  }

  /**
   * A write or flush on link failed: the reader of the link ends it, or it is ended here when
   * nobody reads it.
   */
  private void linkBroken(Link link, EIOException cause)
  {
    IONetworkConnection connection;
    boolean linkReading;
    synchronized (this) {
      connection = link.connection;
      link.up = false;
      linkReading = link.reading;
    }
    if (connection == null)
      return;
    if (linkReading) {
      ArrayList resend;
      synchronized (this) {
        resend = link.unflushed;
        link.unflushed = new ArrayList();
      }
      try {
        connection.fail(cause);
      } catch (EIOException e) {
        // failed or closed already
      }
      for (int i = 0; i < resend.size(); i++) {
        try {
          writeInternal((IIOPacket)resend.get(i), null, 0);
        } catch (EIOException e) {
          break;
        }
      }
    } else {
      linkDown(link, cause);
    }
  }

  /*
   * IIOConnection
   */

  synchronized IIOConnectionStatistics getStatistics()
  {
    Link link = selectLink();
    return link == null ? null : link.connection.getStatistics();
  }

  synchronized boolean isConnected() throws EIOConnectionClosedException, EIOException
  {
    if (closed)
      throw new EIOConnectionClosedException();
    return connected && !failed && countUp() > 0;
  }

  SysListHead receive(int timeout) throws EIOException
  {
    Link link;
    synchronized (this) {
      checkUsable();
      if (reading)
        throw new EIOInboundStreamOpenException();
      link = selectLink();
    }
    if (link == null)
      throw new EIOConnectionFailedException();
    return link.connection.receive(timeout);
  }

  void read(IEvsDispatcher dispatcher, IIOConnectionPacketHandler handler) throws EIOException
  {
    ArrayList stop = new ArrayList();
    synchronized (this) {
      if (handler != null) {
        checkUsable();
        if (reading)
          throw new EIOInboundStreamOpenException();
        this.dispatcher = dispatcher;
        this.packetHandler = handler;
        this.reading = true;
        for (int i = 0; i < links.size(); i++) {
          Link link = (Link)links.get(i);
          if (link.up)
            startLinkRead(link);
        }
        return;
      }
      if (closed)
        throw new EIOConnectionClosedException();
      reading = false;
      packetHandler = null;
      for (int i = 0; i < links.size(); i++) {
        Link link = (Link)links.get(i);
        if (link.reading && link.connection != null)
          stop.add(link.connection);
        link.reading = false;
      }
    }
    for (int i = 0; i < stop.size(); i++) {
      IONetworkConnection connection = (IONetworkConnection)stop.get(i);
      if (connection.isInboundStreamOpen())
        connection.read(null, null);
    }
  }

  private void startLinkRead(Link link)
  {
    try {
      link.connection.read(dispatcher, link);
      link.reading = true;
      if (!link.early.isEmpty())
        earlyDelivery.start(dispatcher, (byte)15, 0, this, null);
    } catch (EEvsObjectHotException e) {
      // a delivery is on its way
    } catch (EIOException e) {
      link.up = false;
      trace.outln("Reading " + link.descriptor + " failed [" + e.getMessage() + "]", 3);
    }
  }

  /**
   * Delivers, on the reader's dispatcher, the packets that came with the handshakes.
   */
  public void handleEvent(IEvsPortEvent event)
  {
    earlyDelivery.stop();
    while (true) {
      IIOConnectionPacketHandler handler;
      IIOPacket packet = null;
      synchronized (this) {
        handler = packetHandler;
        for (int i = 0; i < links.size() && packet == null; i++) {
          Link link = (Link)links.get(i);
          if (link.reading && !link.early.isEmpty())
            packet = (IIOPacket)link.early.remove(0);
        }
      }
      if (packet == null || handler == null)
        return;
      handler.handlePacket(null, packet);
    }
  }

  synchronized IIOConnectionPacketHandler setPacketHandler(IIOConnectionPacketHandler handler) throws EIOException
  {
    checkUsable();
    if (!reading)
      throw new EIOInboundStreamClosedException();
    IIOConnectionPacketHandler previous = packetHandler;
    packetHandler = handler;
    return previous;
  }

  boolean write(IIOPacket packet, IIOConnection.FlushContext flushContext, int flags) throws EIOException
  {
    synchronized (this) {
      checkUsable();
    }
    return writeInternal(packet, flushContext, flags);
  }

  private boolean writeInternal(IIOPacket packet, IIOConnection.FlushContext flushContext, int flags) throws EIOException
  {
    int attempts = parameters.getMultiParameters() == null ? links.size() : parameters.getMultiParameters().getWriteAttempts();
    int delay = parameters.getMultiParameters() == null ? 0 : parameters.getMultiParameters().getWriteRetryDelay();
    EIOException lastFailure = null;
    for (int attempt = 0; attempt < attempts; attempt++) {
      Link link;
      IONetworkConnection connection;
      synchronized (this) {
        link = selectLink();
        if (link == null)
          break;
        connection = link.connection;
      }
      try {
        boolean flushed = connection.write(packet, flushContext, flags);
        synchronized (this) {
          if (flushed)
            link.unflushed.clear();
          else
            link.unflushed.add(packet);
        }
        return flushed;
      } catch (EIOException e) {
        lastFailure = e;
        linkBroken(link, e);
        if (delay > 0) {
          try {
            Thread.sleep(delay);
          } catch (InterruptedException ie) {
            break;
          }
        }
      }
    }
    throw lastFailure != null ? lastFailure : new EIOConnectionFailedException();
  }

  void flush(IIOConnection.FlushContext flushContext) throws EIOException
  {
    while (true) {
      Link dirty = null;
      Link any;
      synchronized (this) {
        if (closed)
          throw new EIOConnectionClosedException();
        for (int i = 0; i < links.size() && dirty == null; i++) {
          Link link = (Link)links.get(i);
          if (link.up && !link.unflushed.isEmpty())
            dirty = link;
        }
        any = selectLink();
      }
      Link target = dirty != null ? dirty : any;
      if (target == null)
        throw new EIOConnectionFailedException();
      try {
        target.connection.flush(flushContext);
        synchronized (this) {
          target.unflushed.clear();
        }
        if (dirty == null)
          return;
      } catch (EIOException e) {
        linkBroken(target, e);
      }
    }
  }

  synchronized List getInDoubtPackets()
  {
    ArrayList packets = new ArrayList();
    for (int i = 0; i < links.size(); i++)
      packets.addAll(((Link)links.get(i)).unflushed);
    return packets;
  }

  synchronized boolean isInboundStreamOpen() throws EIOConnectionClosedException, EIOException
  {
    if (closed)
      throw new EIOConnectionClosedException();
    for (int i = 0; i < links.size(); i++) {
      Link link = (Link)links.get(i);
      if (link.connection != null && link.connection.isInboundStreamOpen())
        return true;
    }
    return false;
  }

  int getOutboundStreamBufferSize() throws EIOException
  {
    int size = 0;
    synchronized (this) {
      checkUsable();
      for (int i = 0; i < links.size(); i++) {
        Link link = (Link)links.get(i);
        if (link.up)
          size += link.connection.getOutboundStreamBufferSize();
      }
    }
    return size;
  }

  void fail(Exception cause) throws EIOException
  {
    ArrayList up = new ArrayList();
    synchronized (this) {
      checkUsable();
      for (int i = 0; i < links.size(); i++) {
        Link link = (Link)links.get(i);
        if (link.connection != null)
          up.add(link);
      }
    }
    EIOException failure = cause instanceof EIOException ? (EIOException)cause : new EIOException(cause);
    for (int i = 0; i < up.size(); i++)
      linkBroken((Link)up.get(i), failure);
  }

  void close() throws EIOInboundStreamOpenException, EIOException
  {
    ArrayList connections = new ArrayList();
    synchronized (this) {
      if (closed)
        return;
      if (reading)
        throw new EIOInboundStreamOpenException();
      closed = true;
      if (retryThread != null)
        retryThread.interrupt();
      for (int i = 0; i < links.size(); i++) {
        Link link = (Link)links.get(i);
        if (link.connection != null)
          connections.add(link.connection);
        link.connection = null;
        link.up = false;
      }
    }
    EIOException failure = null;
    for (int i = 0; i < connections.size(); i++) {
      try {
        ((IONetworkConnection)connections.get(i)).close();
      } catch (EIOException e) {
        if (failure == null)
          failure = e;
      }
    }
    if (failure != null)
      throw failure;
  }

  synchronized boolean isClosed()
  {
    return closed;
  }

  synchronized boolean isFailed() throws EIOConnectionClosedException
  {
    if (closed)
      throw new EIOConnectionClosedException();
    return failed;
  }

  IONetworkConnection getUnderlyingConnection(String descriptor) throws EIOException
  {
    synchronized (this) {
      for (int i = 0; i < links.size(); i++) {
        Link link = (Link)links.get(i);
        if (link.descriptor.equals(descriptor)) {
          if (link.connection == null)
            throw new EIOConnectionNotConnectedException();
          return link.connection;
        }
      }
    }
    throw new EIOException("no connection " + descriptor);
  }

  private void checkUsable() throws EIOException
  {
    if (closed)
      throw new EIOConnectionClosedException();
    if (failed)
      throw new EIOConnectionFailedException();
    if (!connected)
      throw new EIOConnectionNotConnectedException();
  }
}
