// Stand-in for the passive side of a multi-network connection (com.galletro.blackbird.io.evs.IOMultiNetworkConnectionPassive):
// listens on every descriptor, each with its own accepting thread. An accepted connection must
// open with the handshake of a session (within handshakeTimeout seconds); it then joins the
// multi-network connection of that session, or starts a new one that accept() hands out. At most
// maxAcceptBacklog new ones (when positive) wait to be accepted; others are refused.
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.io.EIOConnectionClosedException;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOTimeoutException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOConnectionEventHandler;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;
import com.galletro.blackbird.io.multi.IIOMultiConnectionFlowBalancer;
import com.galletro.blackbird.io.multi.IIOMultiConnectionPacketManager;
import com.galletro.blackbird.sys.SysListElement;
import com.galletro.blackbird.sys.SysListHead;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

final class IOMultiNetworkConnectionPassive extends IOObject
{
  private final String[]                              descriptors;
  private final IONetworkConnection[]                 listeners;
  private final Thread[]                              acceptors;
  private final IIOPacketSerializer                   serializer;
  private final IIONetworkConnectionPingPacketManager pingPacketManager;
  private final IIOConnectionEventHandler             eventHandler;
  private final IIOMultiConnectionPacketManager       multiPacketManager;
  private final IIOMultiConnectionFlowBalancer        flowBalancer;
  private final IOMultiNetworkConnection.Parameters   parameters;
  private final HashMap                               sessions = new HashMap();
  private final LinkedList                            acceptQueue = new LinkedList();
  private boolean                                     closed;

  IOMultiNetworkConnectionPassive(String[] descriptors, boolean threaded, IONetworkConnection.Parameters[] networkParameters,
                                  IIOPacketSerializer serializer, IIONetworkConnectionPingPacketManager pingPacketManager,
                                  IIOConnectionEventHandler eventHandler, IIOMultiConnectionPacketManager multiPacketManager,
                                  IIOMultiConnectionFlowBalancer flowBalancer, IOMultiNetworkConnection.Parameters parameters)
    throws EIOException
  {
    super(threaded);
    this.descriptors = descriptors;
    this.serializer = serializer;
    this.pingPacketManager = pingPacketManager;
    this.eventHandler = eventHandler;
    this.multiPacketManager = multiPacketManager;
    this.flowBalancer = flowBalancer;
    this.parameters = parameters;
    this.listeners = new IONetworkConnection[descriptors.length];
    this.acceptors = new Thread[descriptors.length];
    try {
      for (int i = 0; i < descriptors.length; i++) {
        listeners[i] = (IONetworkConnection)IONetworkConnection.create
          (false, descriptors[i], threaded, serializer, pingPacketManager,
           networkParameters == null ? null : networkParameters[i]);
      }
    } catch (EIOException e) {
      for (int i = 0; i < listeners.length; i++) {
        if (listeners[i] != null) {
          try {
            listeners[i].close();
          } catch (EIOException closeFailure) {
            // giving up anyway
          }
        }
      }
      throw e;
    }
    for (int i = 0; i < descriptors.length; i++) {
      final int index = i;
      acceptors[i] = new Thread("multi-network connection acceptor " + i) {
        public void run()
        {
          acceptLoop(index);
        }
      };
      acceptors[i].setDaemon(true);
      acceptors[i].start();
    }
  }

  private synchronized boolean isClosedInternal()
  {
    return closed;
  }

  private void acceptLoop(int index)
  {
    while (!isClosedInternal()) {
      IIOConnection accepted;
      try {
        accepted = listeners[index].accept(1000);
      } catch (EIOTimeoutException e) {
        continue;
      } catch (EIOException e) {
        if (isClosedInternal())
          return;
        trace.outln("Accept on " + descriptors[index] + " failed [" + e.getMessage() + "]", 2);
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ie) {
          return;
        }
        continue;
      }
      join(descriptors[index], (IONetworkConnection)accepted);
    }
  }

  /**
   * Reads the handshake of an accepted connection and adds the connection to its session.
   */
  private void join(String descriptor, IONetworkConnection connection)
  {
    String sessionId;
    ArrayList early = new ArrayList();
    try {
      SysListHead received = connection.receive(parameters.getHandshakeTimeout() * 1000);
      IIOPacket handshake = (IIOPacket)received.getNext();
      if (handshake == null || !multiPacketManager.isHandshake(handshake))
        throw new EIOException("no handshake on connection accepted on " + descriptor);
      for (SysListElement e = ((SysListElement)handshake).getNext(); e != null; e = e.getNext())
        early.add(e);
      sessionId = multiPacketManager.getSessionId(handshake);
      connection.write(multiPacketManager.createHandshakeReply(handshake), null, IIOConnection.IOFLAG_FLUSH_FORCE);
    } catch (EIOException e) {
      trace.outln("Refused connection [" + e.getMessage() + "]", 2);
      closeQuietly(connection);
      return;
    }
    IOMultiNetworkConnectionActive multi;
    synchronized (this) {
      if (closed) {
        closeQuietly(connection);
        return;
      }
      for (Iterator i = sessions.values().iterator(); i.hasNext(); ) {
        IOMultiNetworkConnectionActive old = (IOMultiNetworkConnectionActive)i.next();
        if (old.isClosed())
          i.remove();
      }
      multi = (IOMultiNetworkConnectionActive)sessions.get(sessionId);
    }
    if (multi != null && multi.attach(descriptor, connection, early))
      return;
    synchronized (this) {
      if (parameters.getMaxAcceptBacklog() > 0 && acceptQueue.size() >= parameters.getMaxAcceptBacklog()) {
        trace.outln("Refused connection of session " + sessionId + ": accept backlog full", 2);
        closeQuietly(connection);
        return;
      }
      multi = new IOMultiNetworkConnectionActive(sessionId, threaded, serializer, pingPacketManager, eventHandler,
                                                 multiPacketManager, flowBalancer, parameters);
      sessions.put(sessionId, multi);
      acceptQueue.add(multi);
      notifyAll();
    }
    multi.attach(descriptor, connection, early);
  }

  private void closeQuietly(IONetworkConnection connection)
  {
    try {
      connection.close();
    } catch (EIOException e) {
      // refusing it anyway
    }
  }

  /**
   * @return the next new multi-network connection, waiting up to timeout milliseconds
   */
  synchronized IOMultiNetworkConnectionActive accept(int timeout) throws EIOConnectionClosedException, EIOTimeoutException
  {
    long deadline = System.currentTimeMillis() + timeout;
    while (acceptQueue.isEmpty()) {
      if (closed)
        throw new EIOConnectionClosedException();
      long remaining = deadline - System.currentTimeMillis();
      if (remaining <= 0)
        throw new EIOTimeoutException("timed out on accept");
      try {
        wait(remaining);
      } catch (InterruptedException e) {
        throw new EIOTimeoutException("accept interrupted");
      }
    }
    return (IOMultiNetworkConnectionActive)acceptQueue.removeFirst();
  }

  void close() throws EIOException
  {
    ArrayList unclaimed;
    synchronized (this) {
      if (closed)
        return;
      closed = true;
      notifyAll();
      unclaimed = new ArrayList(acceptQueue);
      acceptQueue.clear();
    }
    for (int i = 0; i < acceptors.length; i++) {
      try {
        acceptors[i].join(5000);
      } catch (InterruptedException e) {
        break;
      }
    }
    EIOException failure = null;
    for (int i = 0; i < listeners.length; i++) {
      try {
        listeners[i].close();
      } catch (EIOException e) {
        if (failure == null)
          failure = e;
      }
    }
    for (int i = 0; i < unclaimed.size(); i++) {
      try {
        ((IOMultiNetworkConnectionActive)unclaimed.get(i)).close();
      } catch (EIOException e) {
        // not claimed by anyone
      }
    }
    if (failure != null)
      throw failure;
  }

  synchronized boolean isClosed()
  {
    return closed;
  }
}
