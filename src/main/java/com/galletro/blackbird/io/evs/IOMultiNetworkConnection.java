/*
 * Presents one IIOConnection facade over a multi-network connection that plays either the client
 * (active) or the server (passive) role, fixed at construction. Each operation tests the active
 * flag and forwards to the matching delegate: an IOMultiNetworkConnectionActive for connect,
 * receive, read, write, flush and the other stream operations, or an
 * IOMultiNetworkConnectionPassive for accept. Most operations that don't fit the role throw
 * IllegalStateException; close and isClosed work in both roles, and getStatistics returns null
 * when passive. A passive accept wraps each active delegate it yields in a new instance that
 * copies this connection's threaded setting. The nested Parameters class holds tuning values and
 * fills sentinel arguments from system properties.
 */
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.io.EIOConnectionAlreadyConnectedException;
import com.galletro.blackbird.io.EIOConnectionClosedException;
import com.galletro.blackbird.io.EIOConnectionFailedException;
import com.galletro.blackbird.io.EIOConnectionNotConnectedException;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOFlushPendingException;
import com.galletro.blackbird.io.EIOInboundStreamClosedException;
import com.galletro.blackbird.io.EIOInboundStreamOpenException;
import com.galletro.blackbird.io.EIOTimeoutException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOConnectionEventHandler;
import com.galletro.blackbird.io.IIOConnectionPacketHandler;
import com.galletro.blackbird.io.IIOConnectionStatistics;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;
import com.galletro.blackbird.io.multi.IIOMultiConnectionFlowBalancer;
import com.galletro.blackbird.io.multi.IIOMultiConnectionPacketManager;
import com.galletro.blackbird.io.multi.IOMultiConnection;
import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysListHead;

import java.util.List;

/**
 * Multi-network connection class that can be used in an active or passive role.  
 * An active connection delegates to an IOMultiNetworkConnectionActive, a passive 
 * one to an IOMultiNetworkConnectionPassive whose accepted connections are 
 * wrapped as active connections.
 */
public final class IOMultiNetworkConnection extends IOObject implements IIOConnection
{
  /**
   * Fixed at construction; it selects which delegate every interface method forwards to, and it is
   * always true for instances built by accept().
   */
  private boolean                     active;
  /**
   * Assigned only in the active role, by the main constructor or by the wrapper built in accept();
   * it receives every active-only operation.
   */
  private IOMultiNetworkConnectionActive  activeConnection;
  /**
   * Assigned only when constructed in the passive role; only accept, close and isClosed use it.
   */
  private IOMultiNetworkConnectionPassive passiveConnection;

  /**
   * Immutable tuning values, built through create() so that sentinel arguments are resolved from
   * system properties in the constructor.
   */
  public static class Parameters extends IOObject
  {
    private final String  name;
    private final int     connectRetryInterval;
    private final int     maxAcceptBacklog;
    private final int     handshakeTimeout;
    private final IOMultiConnection.Parameters multiParameters;
    
    /**
     * Resolves sentinels: a connectRetryInterval of 0, a maxAcceptBacklog of -1 and a
     * handshakeTimeout of 0 are each replaced by the int cast of SysConfig.getConfigValue on the
     * matching bb.io.multi.nwconn property, passing 5.0, 0.0 and 5.0 respectively. Any other value
     * is kept, so create(n, 10, 3, 2, p) keeps 10, 3 and 2 with no lookup.
     */
    private Parameters(String name,
                 int connectRetryInterval, 
                 int maxAcceptBacklog,
                 int handshakeTimeout,
                 IOMultiConnection.Parameters multiParameters)
    {
      this.name                = name;
      this.connectRetryInterval = connectRetryInterval == 0  
        ? (int)SysConfig.getConfigValue(System.getProperties(), "bb.io.multi.nwconn.connectRetryInterval", 5.0)
        : connectRetryInterval; 
      // The sentinel here is -1 rather than 0, so an explicit backlog of 0 is kept, whereas the
      // retry interval and handshake timeout cannot be set explicitly to 0.
      this.maxAcceptBacklog = maxAcceptBacklog == -1 
        ? (int)SysConfig.getConfigValue(System.getProperties(), "bb.io.multi.nwconn.maxAcceptBacklog", 0.0)
        : maxAcceptBacklog; 
      this.handshakeTimeout = handshakeTimeout == 0 
        ? (int)SysConfig.getConfigValue(System.getProperties(), "bb.io.multi.nwconn.handshakeTimeout", 5.0)
        : handshakeTimeout;    
      this.multiParameters = multiParameters;
    }
    
    final String getName()
    {
      return name; 
    }
    
    public final int getConnectRetryInterval()
    {
      return connectRetryInterval;
    }
    
    public final int getMaxAcceptBacklog()
    {
      return maxAcceptBacklog;
    } 
    
    public final int getHandshakeTimeout()
    {
      return handshakeTimeout;
    }
   
    public final IOMultiConnection.Parameters getMultiParameters()
    {
      return multiParameters;
    }
    
    /**
     * The only way to build an instance from outside; the arguments pass straight to the resolving
     * constructor, with acceptorName becoming the name.
     */
    public static Parameters create(String acceptorName,
                              int connectRetryInterval,
                              int maxAcceptBacklog,
                              int handshakeTimeout,
                              IOMultiConnection.Parameters multiParameters)
    {
      return new Parameters(acceptorName, connectRetryInterval, maxAcceptBacklog, handshakeTimeout, multiParameters);
    }
    
    /**
     * All-default instance, used by the outer create() when parameters is null: the three
     * sentinels force property lookups, and name and multiParameters stay null.
     */
    public static Parameters create()
    {
      return create(null, 0, -1, 0, null);
    }
    
    /**
     * Rebuilds through create() from the values already resolved, so properties are read again
     * only if a resolved value still equals its sentinel (for example, a retry interval that
     * resolved to 0); multiParameters is cloned on its own, and null stays null.
     */
    public Object clone()
    {
      return Parameters.create(name, connectRetryInterval, maxAcceptBacklog, handshakeTimeout, 
                               (IOMultiConnection.Parameters)(multiParameters == null ? null : multiParameters.clone()));
    }

    /**
     * The multiParameters value is left out of this text.
     */
    public final String toString()
    {
      return "[name=" + getName() + " connectRetryInterval=" + getConnectRetryInterval() + " maxAcceptBacklog=" + getMaxAcceptBacklog() + " handshakeTimeout=" + getHandshakeTimeout() + "]";
    }
  }
  
  /**
   * Construct an active multi-connection wrapping a connection obtained from a
   * passive accept.
   */
  private IOMultiNetworkConnection(IOMultiNetworkConnectionActive activeConnection)
  {
    // Accepted connections are always active; passiveConnection stays null and threaded is set by
    // accept().
    this.active = true;
    this.activeConnection = activeConnection;
  }
  
  /**
   * Builds exactly one delegate, chosen by active, and hands it every argument unchanged; the
   * other delegate field stays null.
   */
  private IOMultiNetworkConnection(boolean active,
                             String[] connectionDescriptors, 
                             boolean threaded,
                             IONetworkConnection.Parameters[] networkParameters,
                             IIOPacketSerializer serializer,
                             IIONetworkConnectionPingPacketManager pingPacketManager,
                             IIOConnectionEventHandler eventHandler,
                             IIOMultiConnectionPacketManager multiPacketManager,
                             IIOMultiConnectionFlowBalancer flowBalancer,
                             Parameters parameters) 
    throws EIOException
  {
    this.active = active;
    // threaded is set here; wrappers made by accept() copy it from the passive connection.
    this.threaded = threaded;
    if (active) {
      activeConnection = new IOMultiNetworkConnectionActive(connectionDescriptors, threaded, networkParameters,
                                                            serializer, pingPacketManager, eventHandler,
                                                            multiPacketManager, flowBalancer, parameters);
    } else {
      passiveConnection = new IOMultiNetworkConnectionPassive(connectionDescriptors, threaded, networkParameters,
                                                              serializer, pingPacketManager, eventHandler,
                                                              multiPacketManager, flowBalancer, parameters);
    }
    // The trace level is read from the bb.io.multi.trace key in SysConfig.getProperties(), and the
    // creation message, including the resolved parameters, is logged at level 4.
    trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.io.multi.trace");
    trace.outln("Created multi-network connection (active=" + active + ") with parameters " + parameters, 4);
  }
  
  /**
   * Public factory: it rejects a null or empty descriptor array with IllegalArgumentException
   * before any delegate is built, and it substitutes Parameters.create() defaults when parameters
   * is null; the other arguments are not checked here.
   */
  public static IIOConnection create(boolean active, 
                               String[] connectionDescriptors, 
                               boolean threaded,
                               IONetworkConnection.Parameters[] networkParameters,
                               IIOPacketSerializer serializer,
                               IIONetworkConnectionPingPacketManager pingPacketManager,
                               IIOConnectionEventHandler eventHandler,
                               IIOMultiConnectionPacketManager multiPacketManager,
                               IIOMultiConnectionFlowBalancer flowBalancer,
                               Parameters parameters) 
    throws EIOException
  { 
    if (connectionDescriptors == null)
      throw new IllegalArgumentException("connection descriptor list cannot be null");
    
    if (connectionDescriptors.length == 0)
      throw new IllegalArgumentException("descriptor list cannot be empty");
    
    return new IOMultiNetworkConnection(active, connectionDescriptors, threaded, networkParameters,
                                        serializer, pingPacketManager, eventHandler,
                                        multiPacketManager, flowBalancer, 
                                        parameters == null ? Parameters.create() : parameters);
  }
  
  /**
   * Active-only; the IllegalStateException thrown for a passive connection is unchecked, so it is
   * not listed in the throws clause, and the same holds for the role checks below.
   */
  public final List getInDoubtPackets()
    throws EIOException
  {
    if (active) {
      return activeConnection.getInDoubtPackets();
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  /**
   * Looks up the member network connection for a single descriptor through the active delegate.
   */
  public final IONetworkConnection getUnderlyingConnection(String connectionDescriptor)
    throws EIOException
  {
    if (active) {
      return activeConnection.getUnderlyingConnection(connectionDescriptor);
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  
  /*
   * ****************************************************************************
   * IIOCONNECTION INTERFACE
   * ****************************************************************************
   */
  
  public final boolean isThreaded()
  {
    // For wrappers built by accept(), this value was copied from the passive connection that
    // accepted them.
    return threaded;
  }
  
  public final IIOConnectionStatistics getStatistics()
  {
    // A passive connection returns null here instead of throwing, so callers must check for null.
    if (active)
      return activeConnection.getStatistics();
    else
      return null;
  }
  
  /**
   * Client role only; a passive connection obtains its connected instances through accept()
   * instead.
   */
  public final void connect() 
    throws EIOConnectionAlreadyConnectedException, 
           EIOConnectionClosedException, EIOException
  {
    if (active) {
      activeConnection.connect();
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  public final boolean isConnected() 
    throws EIOConnectionClosedException, EIOException
  {
    if (active) {
      return activeConnection.isConnected();
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  /**
   * Server role only: the passive delegate waits up to timeout ms for an inbound connection and
   * yields an active delegate, which is wrapped in a new instance. The wrapper's constructor never
   * sets threaded, so the copy on the next line must stay, or accepted connections would report
   * the default.
   */
  public final IIOConnection accept(int timeout) 
    throws EIOConnectionClosedException, EIOTimeoutException, EIOException
  {
    if (!active) {
      IOMultiNetworkConnection connection = new IOMultiNetworkConnection(passiveConnection.accept(timeout));
      connection.threaded = threaded;
      return connection;
    } else {
      throw new IllegalStateException("operation not permitted on an active connection");
    }
  }
  
  /**
   * Polling receive, forwarded unchanged; the interface limits it to non-threaded mode, which this
   * wrapper does not check itself.
   */
  public final SysListHead receive(int timeout) 
    throws EIOConnectionNotConnectedException, EIOConnectionClosedException, 
           EIOConnectionFailedException, EIOTimeoutException, 
           EIOInboundStreamOpenException, EIOException
  {
    if (active) {
      return activeConnection.receive(timeout);
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  /**
   * Callback variant of receive; the dispatcher and handler pass through to the active delegate.
   */
  public final void read(IEvsDispatcher dispatcher, 
                   IIOConnectionPacketHandler handler) 
    throws EIOConnectionNotConnectedException, EIOConnectionClosedException,
           EIOConnectionFailedException, EIOInboundStreamOpenException, 
           EIOInboundStreamClosedException, EIOException
  {
    // only called from an active connection
    if (active) {
      activeConnection.read(dispatcher, handler);
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  /**
   * Returns whatever the active delegate returns when the handler is replaced.
   */
  public IIOConnectionPacketHandler setPacketHandler(IIOConnectionPacketHandler handler)
    throws EIOConnectionNotConnectedException,
           EIOConnectionClosedException,
           EIOConnectionFailedException,
           EIOInboundStreamClosedException,
           EIOException
  {
    if (active) {
      return activeConnection.setPacketHandler(handler);
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  /**
   * Flags and the optional flushContext pass through untouched, and the boolean result comes
   * straight from the delegate.
   */
  public final boolean write(IIOPacket packet, FlushContext flushContext, int flags) 
    throws EIOConnectionNotConnectedException, EIOConnectionClosedException,
           EIOConnectionFailedException, EIOFlushPendingException, EIOException
  {
    // only write from an active connection
    if (active) {
      return activeConnection.write(packet, flushContext, flags);
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  /**
   * Flush semantics (blocking, non-blocking or async) depend entirely on the flushContext type,
   * which the active delegate interprets.
   */
  public final void flush(FlushContext flushContext) 
    throws EIOConnectionNotConnectedException, EIOConnectionClosedException, 
           EIOConnectionFailedException, EIOFlushPendingException, EIOException
  {
    // only handle flush from an active connection
    if (active) {
      activeConnection.flush(flushContext);
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  public final boolean isInboundStreamOpen() 
    throws  EIOConnectionClosedException, EIOException
  {
    if (active) {
      return activeConnection.isInboundStreamOpen();
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  public final int getOutboundStreamBufferSize() 
    throws EIOConnectionNotConnectedException, EIOConnectionClosedException, 
           EIOConnectionFailedException, EIOException
  {
    if (active) {
      return activeConnection.getOutboundStreamBufferSize();
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  /**
   * Active-only; a passive connection can only be closed.
   */
  public final void fail(Exception failureCause) 
    throws EIOConnectionNotConnectedException, EIOConnectionClosedException, 
           EIOConnectionFailedException, EIOInboundStreamClosedException, EIOException
  {
    if (active) {
      activeConnection.fail(failureCause);
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
  
  /**
   * Works in both roles by closing whichever delegate this instance holds.
   */
  public final void close() 
    throws EIOInboundStreamOpenException, EIOFlushPendingException, EIOException
  {
    if (active) {
      activeConnection.close();
    } else {
      passiveConnection.close();
    }
  }
  
  /**
   * Also valid in both roles, so a passive listener can be tested for closure.
   */
  public final boolean isClosed()
    throws EIOException
  {
    if (active) {
      return activeConnection.isClosed();
    } else {
      return passiveConnection.isClosed();
    }
  }
  
  /**
   * Unlike isClosed, only the active delegate is queried; a passive connection throws.
   */
  public final boolean isFailed() 
    throws EIOConnectionClosedException, EIOException
  {
    if (active) {
      return activeConnection.isFailed();
    } else {
      throw new IllegalStateException("operation not permitted on a passive connection");
    }
  }
}
