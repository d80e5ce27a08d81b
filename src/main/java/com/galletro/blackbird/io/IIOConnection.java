package com.galletro.blackbird.io;

import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.sys.SysListHead;

/**
 * Provides an interface to perform network IO operations in a query/response or
 * unsolicited consumer mode.  An IO connection object encapsulates an underlying
 * network connection and provides functionality to accept (when in server role) 
 * or connect (when in client role), read inbound packets, and write outbound
 * packets according to a predefined protocol.  The underlying connection object 
 * may be transient, or may be replaced during the lifetime of the IO connection
 * (such as in the case of a single high-level connection multiplexed over a 
 * number of low-level physical connections for redundancy or workload 
 * balancing).  Inbound data can be viewed in a query/response fashion by 
 * polling, typically performed in a dedicated acceptor thread (server role) or 
 * in the context of a client application's thread (in client role).  Typically 
 * only a subset of the functionality will apply depending upon the user of the 
 * connection.  It does not provide a streaming interface nor byte-by-byte IO.
 */
public interface IIOConnection
{
  /** flag bit accepted by write() */
  final int IOFLAG_PACKET_ABDICATE     = 0x01;
  /** flag bit accepted by write() */
  final int IOFLAG_FLUSH_SUPPRESS      = 0x02;
  /** flag bit accepted by write() */
  final int IOFLAG_FLUSH_FORCE         = 0x04;
  
  /**
   * Class to maintain an operational context for that represents the state of a 
   * flush operation in progress.
   */
  public abstract class FlushContext
  {
    /** blocking synchronous flush, calling thread waits for flush completion */
    public static final int FLUSH_MODE_SYNC_BLOCKING      = 0;
    /** non-blocking synchronous flush, calling thread may optionally wait for flush completion */
    public static final int FLUSH_MODE_SYNC_NON_BLOCKING  = 1;
    /** asynchronous flush, completion is notified by callback and not by return from initiating call */
    public static final int FLUSH_MODE_ASYNC              = 2;
    
    /** the flush mode - one of the FLUSH_MODE constants */
    public final int flushMode;
    
    /**
     * Package-private, so only the nested subclasses set the mode; the mode is final for the life
     * of the context.
     */
    FlushContext(int flushMode) {
      this.flushMode = flushMode;
    }
    
    /** reset flush context to empty state */
    public abstract void reset();
  }

  /**
   * Class to represent a blocking synchronous flush.
   * Implementation is dependent upon use by only a single-thread (typically the 
   * acceptor thread for an inbound lightweight server connection).
   */
  public final class SyncBlockingFlushContext extends FlushContext
  {
    /** set to true when flush is completed */
    public boolean complete;
    
    public SyncBlockingFlushContext() {
      // The caller waits inside flush() itself, so a plain boolean is enough to signal completion.
      super(FlushContext.FLUSH_MODE_SYNC_BLOCKING);
    }
    
    public final void reset()
    {
      // Call this before reusing the context for another flush, otherwise an old true value would
      // report completion at once.
      complete = false;
    }
    
    public final String toString()
    {
      return "[complete=" + complete + "]"; 
    }
  }
  
  /**
   * Class to represent a non-blocking synchronous flush.
   * Implementation is dependent upon use by only a single-thread (typically the 
   * acceptor thread for an inbound lightweight server connection).
   */
  public final class SyncNonBlockingFlushContext extends FlushContext
  {
    /** set to true when flush is completed */
    public boolean complete;
    
    public SyncNonBlockingFlushContext() {
      // The caller may return immediately and check complete later instead of blocking.
      super(FlushContext.FLUSH_MODE_SYNC_NON_BLOCKING);
    }
    
    public final void reset()
    {
      // Must be cleared before reuse so that a completed earlier flush is not mistaken for the
      // current one.
      complete = false;
    }
    
    public final String toString()
    {
      return "[complete=" + complete + "]"; 
    }
  }

  /**
   * Class to represent an asynchronous flush.
   * Implementation is dependent upon use by only a single-thread (typically the 
   * acceptor thread for an inbound lightweight server connection).
   */
  public final class AsyncFlushContext extends FlushContext
  {
    /** the event dispatcher to use for the flush operation */
    public IEvsDispatcher dispatcher;
    /** the callback handler for the completion of the flush */
    public IIOConnectionFlushCompletionHandler completionHandler;
    
    /** for use by IO implementation - indicates flush operation in progress */
    public boolean inProgress;
    /** for use by IO implementation - indicates synchronous completion */
    public boolean syncCompletion;
    /** for use by IO implementation - indicates flush status after completion */
    public EIOException status;
    
    /** sets the dispatcher only, keeping the current completion handler */
    public final void init(IEvsDispatcher dispatcher)
    {
      // Only the dispatcher is replaced; the completion handler from a previous init stays in
      // place.
      this.dispatcher = dispatcher;
    }
    
    /** creates an asynchronous flush context with the given dispatcher and completion handler */
    public AsyncFlushContext(IEvsDispatcher dispatcher, IIOConnectionFlushCompletionHandler completionHandler) {
      super(FlushContext.FLUSH_MODE_ASYNC);
      // The flag fields start as false and status starts as null, which means no flush in progress
      // and a clean status.
      init(dispatcher, completionHandler);
    }
    
    public final void init(IEvsDispatcher dispatcher, IIOConnectionFlushCompletionHandler completionHandler)
    {
      this.dispatcher = dispatcher;
      // Both fields may be reassigned later to reuse one context across flushes.
      this.completionHandler = completionHandler;
    }
    
    public final void reset()
    {
      // Only the implementation-owned state is cleared; dispatcher and completionHandler are kept
      // so the context can be reused.
      inProgress = false;
      syncCompletion = false;
      // A null status means success; toString reports it as "ok".
      status = null;
    }
    
    public final String toString()
    {
      // A status that is not null is shown only by its message, so the exception type is not
      // printed.
      return "[inProgress=" + inProgress + ", syncCompletion=" + syncCompletion + ", status=" + (status == null ? "ok" : status.getMessage()) + "]"; 
    }
  }
  
  /**
   * Return true if this connection context is to be processed on a dedicated 
   * service thread that is independent of other connections, and association
   * pool context that may be associated with this connection.  In non threaded
   * mode, the service thread is likely to be derived from a pool and not 
   * effectively dedicated to the processing of this connection.
   */
  boolean isThreaded();

  IIOConnectionStatistics getStatistics();

  /**
   * Connect an uninitialized connection.
   * A connection must be connected before it can be used.  As part of the 
   * connection process, the associated service thread is started.
   * 
   * @throws EIOConnectionAlreadyConnectedException if connection is already connected.
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOException if the connection cannot be opened.
   */
  void connect() throws EIOConnectionAlreadyConnectedException, EIOConnectionClosedException, EIOException;

  /**
   * Check if this connection is connected.
   * @return true if connected, otherwise false if disconnected.
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOException if connection status cannot be determined.
   */
  boolean isConnected() throws EIOConnectionClosedException, EIOException;
  
  /**
   * Accept an inbound connection, returning a connection that is ready to
   * read and write.  This method may only be called on a connection that has 
   * not been connected, and will bind the local resources required for the
   * connection to become active.  The returned connection is initially in
   * a connected state.
   * 
   * The semantics of servicing a connection request from a remote client is
   * transport specific.  Multi-threaded and single threaded transports are
   * disambiguated by the connection acceptors type over which the connection
   * is accepted.
   * 
   * @param timeout time in milliseconds to wait for an inbound connection - 0 to wait indefinitely.
   * @return inbound connection.
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOTimeoutException if timeout expires before an inbound connection is provided.
   * @throws EIOException if an exception occurs attempting to accept an inbound connection.
   */
 	IIOConnection accept(int timeout) throws EIOConnectionClosedException, 
 	                                        EIOTimeoutException, 
 	                                        EIOException;

  /**
   * Read an inbound packet.  This method uses a polling approach, otherwise known
   * as query/response.  This method may only be called when not in threaded IO
   * mode.  This method may only be called by the thread allocated to the link
   * as part of the connection process.
   * This method is NOT valid for connections in half-duplex communication mode.
   * 
   * @param timeout time in milliseconds to wait for an inbound packet - 0 to wait indefinitely.
   * @return list of packets read from inbound network stream (may be empty).
   * @throws EIOConnectionNotConnectedException if connection is not connected.
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOConnectionFailedException if connection has failed.
   * @throws EIOInboundStreamOpenException if inbound stream is open (either never closed or half-duplex).
   * @throws EIOTimeoutException if timeout expires before a packet is read.
   * @throws EIOException if an exception occurs attempting to read input or the connection cannot be serviced.
   */
  SysListHead receive(int timeout) throws EIOConnectionNotConnectedException, 
  										    													EIOConnectionClosedException, 
  										    													EIOConnectionFailedException, 
  										    													EIOTimeoutException,
  										    													EIOInboundStreamOpenException, 
  										    													EIOException;
  
  /**
   * Multi-thread variant of receive().  This method uses a callback notification
   * approach rather than a query/response method as is typically the case.  This
   * method can only be called when operating in threaded IO mode.
   * This method is NOT valid for connections in half-duplex communication mode.
   * 
   * @param dispatcher the event dispatcher used to deliver the callback.
   * @param handler to receive the read callback.
   * @throws EIOConnectionNotConnectedException if connection is not connected.
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOConnectionFailedException if connection has failed.
   * @throws EIOInboundStreamOpenException if inbound stream is open (either never closed or half-duplex).
   * @throws EIOInboundStreamClosedException if inbound stream is closed (by graceful closure or inbound connection failure).
   * @throws EIOException if an exception occurs attempting to register the read.
   */
  void read(IEvsDispatcher dispatcher, 
            IIOConnectionPacketHandler handler) throws EIOConnectionNotConnectedException, 
  										                           EIOConnectionClosedException, 
  										                           EIOConnectionFailedException,
  										                           EIOInboundStreamOpenException, 
  										                           EIOInboundStreamClosedException, 
  										                           EIOException;
  
  /**
   * Associate a callback handler to be invoked for inbound connection events.
   * The method can only be used when the inbound stream is open (otherwise a
   * EIOInboundStreamClosedException is thrown), which is typically only when
   * an asynchronous consumption mode is in use.
   * @param handler non-null reference to handler or null to disable callback notifications for inbound stream. 
   *  
   * @throws EIOConnectionNotConnectedException if connection is not connected.
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOConnectionFailedException if connection has failed.
   * @throws EIOInboundStreamClosedException if inbound stream is closed.
   * @throws EIOException if an exception occurs attempting to register the read.
   */
  IIOConnectionPacketHandler setPacketHandler(IIOConnectionPacketHandler handler)
    throws EIOConnectionNotConnectedException,
           EIOConnectionClosedException,
           EIOConnectionFailedException,
           EIOInboundStreamClosedException,
           EIOException;
  
  /**
   * Write an outbound packet.  On return from this method, it may be possible 
   * for the underlying communication stream to have sent some data, but it is 
   * not guaranteed and should not be assumed by doing so.  This method can be 
   * called while in a half-duplex connection, and is usually used to handle a 
   * request/reply situation where the connection moves to half duplex only after 
   * the request is written.  This method can be called from either the thread
   * associated with the connection, or another thread.
   * 
   * @param packet
   * @param flushContext <i>optional</i> 
   * @param flags a bitset of zero or more of the IOFLAG consts
   * @return true if the packet was <code>written</code>, however this does not 
   * guarantee transmission as transmission may be delayed by outbound buffering, 
   * incomplete flush or aggregation.
   * 
   * @throws EIOConnectionNotConnectedException if connection is not connected.
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOConnectionFailedException if connection has failed.
   * @throws EIOFlushPendingException if an attempt is made to flush data on a non-blocking flush that has already been initiated.
   * @throws EIOException if an exception occurs attempting to write output.  
   */
  boolean write(IIOPacket packet, FlushContext flushContext, int flags) 
    throws EIOConnectionNotConnectedException, 
     EIOConnectionClosedException, 
     EIOConnectionFailedException,
     EIOFlushPendingException,
     EIOException;

  
  /**
   * Flush any pending output to the underlying network connection.  After
   * returning from this method it is guaranteed that any packets written prior
   * to flush will have been written to the underlying network connection/OS 
   * send queue.
   * 
   * The method can take a flush context that will either:
   * <ul>
   * <li>perform a blocking synchronous flush</li>
   * <li>return immediately for the caller to sleep and wakeup on completion</li>
   * <li><b>asynchronously</b> notify an <i>event listener</i> of flush completion (the event 
   * dispatcher executes the callback).</li>
   * </ul>
   * 
   * @param flushContext
   * @throws EIOConnectionNotConnectedException if connection is not connected.
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOConnectionFailedException if connection has failed.
   * @throws EIOFlushPendingException if an attempt is made to flush data on a non-blocking flush that has already been initiated.
   * @throws EIOException if an exception occurs attempting to flush output.
   */
  void flush(FlushContext flushContext)
    throws EIOConnectionNotConnectedException,
           EIOConnectionClosedException,
           EIOConnectionFailedException,
           EIOFlushPendingException,
           EIOException;
  
  /**
   * The inbound stream can be closed in one of three ways...
   *  1. An explicit close by invoking the close on the connection or receiving a EIOFIN
   *  2. By the receipt of a EIOFIN request/reply
   *  3. By the detection of a failure or disconnection of the underlying network 
   *     connection
   *     
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOException if attempt to determine stream status fails.
   */
  boolean isInboundStreamOpen() throws EIOConnectionClosedException, EIOException;
  
  /**
   * The buffer size used for outbound stream consolidation (for socket pool
   *  connections) is determined by the smallest buffer size among the used 
   * underlying connections.  The user of an IO connection can perform
   * appropriate buffering to improve performance.
   * 
   * @return size of the connection outbound stream buffer
   * @throws EIOConnectionNotConnectedException if connection is not connected.
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOConnectionFailedException if connection has failed.
   * @throws EIOException if attempt to determine outbound stream buffer size fails.
   */
  int getOutboundStreamBufferSize() throws EIOConnectionNotConnectedException, 
										    				 EIOConnectionClosedException, 
										    				 EIOConnectionFailedException, 
										    				 EIOException;
  
  /**
   * Fail the connection.
   * This method is used to clean up failed connections where the failure has 
   * been detected externally (for example, an EIOFIN sequence has completed 
   * unsuccessfully).  This method may take any cleanup action necessary for the 
   * proper disposal of the connection.  On return it is guaranteed that the 
   * connection will be in the closed state.
   * 
   * @throws EIOConnectionNotConnectedException if connection is not connected.
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOConnectionFailedException if connection has failed.
   * @throws EIOException if attempt to fail the connection fails.
   */
  void fail(Exception failureCause) 
    throws EIOConnectionNotConnectedException, 
     EIOConnectionClosedException, 
     EIOConnectionFailedException, 
     EIOInboundStreamClosedException,
     EIOException;

  
  
  
  /**
   * Close a connection.
   * This method is used to clean up relinquish resources associated with an a 
   * connected connection, regardless of the disposition of the connection.  The 
   * method gracefully closes the connection by signalling to the remote peer 
   * that this connection is no longer in use.  This must be done while maintaining
   * the integrity of the outbound packet stream.  On return from this method the
   * connection will be in the closed state.
   * 
   * @throws EIOInboundStreamOpenException
   * @throws EIOFlushPendingException
   * @throws EIOException if attempt to close the connection fails.
   */
  void close() throws EIOInboundStreamOpenException,
                      EIOFlushPendingException,
                      EIOException; 
  
  /**
   * Check if this connection is closed.
   * @return true if closed, otherwise false.
   * @throws EIOException if connection status cannot be determined.
   */
  boolean isClosed() throws EIOException;
  
  /**
   * Check if this connection has failed.
   * @return true if failed, otherwise false.
   * @throws EIOConnectionClosedException if connection is closed.
   * @throws EIOException if connection status cannot be determined.
   */
  boolean isFailed() throws EIOConnectionClosedException, EIOException;
}
