/*
 * Keeps the client end of a replication channel open over several weighted network URLs and passes
 * inbound messages and connection events to an IChannelListener. The public open builds one
 * multi-network connection from the connection maps (unless one already exists), connects it, then
 * starts a daemon thread that registers this object as packet handler on its own event dispatcher.
 * Inbound packets reach handlePacket and connection events reach handleEvent, while send writes
 * and flushes one packet at a time. m_closing, m_dispatchRunning and this object's monitor tie the
 * pieces together: closing stops the dispatch loop, and doClose waits for that thread to finish
 * before closing the connection.
 */
package com.bradetec.mtstorage.replication.ftchannel.blackbird;

import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.EEvsNotOwnerException;
import com.galletro.blackbird.evs.EEvsTimeoutException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.nio.EvsDispatcher;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOConnectionEventHandler;
import com.galletro.blackbird.io.IIOConnectionPacketHandler;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.evs.IOMultiNetworkConnection;
import com.galletro.blackbird.io.evs.IOMultiNetworkConnectionEvents;
import com.galletro.blackbird.io.evs.IONetworkConnection;
import com.galletro.blackbird.io.multi.IOMultiConnection;
import com.galletro.blackbird.io.multi.IOMultiConnectionWeightedFlowBalancer;
import com.galletro.blackbird.pdu.PDUPacketData;
import com.galletro.blackbird.pdu.PDUPacketMultiConnectionPacketManager;
import com.galletro.blackbird.pdu.PDUPacketNetworkConnectionPingPacketManager;
import com.galletro.blackbird.pdu.PDUPacketSerializer;
import com.bradetec.mtstorage.replication.ftchannel.ChannelConstants;
import com.bradetec.mtstorage.replication.ftchannel.IActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.PermanentException;
import com.bradetec.mtstorage.replication.util.BitUtil;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Client connection
 * 
 */
public class ActiveChannel implements IActiveChannel, ChannelConstants, IIOConnectionPacketHandler, IIOConnectionEventHandler {

    /**
     * Shared by send, the dispatch thread and doClose; doClose sets it to null in a finally block,
     * so a second doClose returns at once.
     */
    private IIOConnection m_connection;
    private IChannelListener m_listener;
    private String[] m_urls = null;
    /**
     * Indices into m_urls ordered by weight, as returned by PassiveChannel.sortByWeight;
     * testStopConnection maps a weight rank to a URL through it.
     */
    private int[] m_connectionsByWeights = null;
    private IONetworkConnection.Parameters[] m_urlConnectionParameters = null;
    private boolean m_connOpen = false;
    /**
     * Once true, send refuses to write, the dispatch loop leaves its bounded-wait loop, and both
     * handlers ignore whatever they receive.
     */
    private boolean m_closing = false;
    /**
     * Read and written under this object's monitor by waitForDisptachTermination and
     * dispatchTerminated, which together form a wait/notifyAll handshake.
     */
    private boolean m_dispatchRunning = false;
    private HashMap m_parameters = null;
    private boolean m_isPrimary;
    /**
     * When false, connectionDropped receives null instead of a message and handleEvent reports
     * nothing.
     */
    private boolean m_reportConnFailuers = true;

    public synchronized void open(HashMap connections[], HashMap parameters, IChannelListener listener, boolean alwaysRetry,
    							  boolean isPrimary, boolean reportConnFailuers) throws IOException, PermanentException {
    	// These fields must be set before createConnection runs, because mapToURL and the
    	// parameter builders read m_parameters and m_isPrimary.
    	m_reportConnFailuers = reportConnFailuers;
    	m_isPrimary = isPrimary;
        m_parameters = parameters;
        // order the connections by weight
    	m_connectionsByWeights = PassiveChannel.sortByWeight(connections);
        // A connection is built only on the first open; a later open reuses the existing
        // m_connection and m_urls and only calls connect again.
        if (m_connection == null) {
        	createConnection(connections, listener, alwaysRetry);
        }

		// Failures are sorted by kind: EIOException becomes a retryable IOException,
		// RuntimeException becomes PermanentException unless alwaysRetry is set, and any other
		// Throwable is always PermanentException.
		try {
			// Indexing m_urls[0] requires at least one connection map.
			Tracer.VERBOSE_TRACE("ActiveChannel trying to connect to " + m_urls[0] + " (showing one of the urls)");
			m_connection.connect();
			m_connOpen = true;
			Tracer.TRACE("ActiveChannel Connected to " + m_urls[0] + " (showing one of the urls)");
		}
		catch (EIOException ioe) {
			Tracer.TRACE(ioe);
			IOException ex = new IOException(ioe.toString(), ioe);
			throw ex;
		}
		catch (RuntimeException re) {
			Tracer.TRACE(re);
			if (!alwaysRetry) {
				PermanentException ex = new PermanentException(re.toString());
				ex.initCause(re);
				throw ex;
			}
			IOException ex = new IOException(re.toString(), re);
			throw ex;
		}
		catch (Throwable t) {
			Tracer.TRACE(t);
			PermanentException ex = new PermanentException(t.toString());
			ex.initCause(t);
			throw ex;
		}
		
        // The dispatcher thread starts only after connect succeeded; any exception above leaves no
        // thread running.
        disptachInboundData();
        
        //For Testing ONLY
        String testFile = System.getProperty("_TEST_PSEReplication_CommFailure");
        // The system property names a file that testCommunication polls for a forced failure
        // request.
        if (testFile != null) {
        	testCommunication(testFile);
        }
    }
    
    /**
     * Not synchronized; it only affects later drop and event reports.
     */
    public void doNotReportFailure() {
    	m_reportConnFailuers = false;
    }

    // opens the channel over an already created connection
    synchronized void open(IIOConnection connection, String[] urls, int[] connectionsByWeights, 
    					   HashMap parameters, IChannelListener listener, boolean alwaysRetryUnused, 
    					   boolean isPrimary, boolean reportConnFailuers) throws IOException {;
    	// Adopts a connection that is already connected, so connect is not called, m_connOpen is
    	// set directly and m_urlConnectionParameters stays untouched.
    	m_reportConnFailuers = reportConnFailuers;
    	m_isPrimary = isPrimary;
        m_parameters = parameters;
        m_connection = connection;
        m_urls = urls;
        m_connectionsByWeights = connectionsByWeights;
        m_connOpen = true;
        m_listener = listener;
        disptachInboundData();
    }

    /**
     * Builds one URL and one per-URL parameter object for each connection map, then creates a
     * single multi-network connection with this object as event handler; an EIOException is
     * retryable only when alwaysRetry is set.
     */
    private void createConnection(HashMap connections[], IChannelListener listener, boolean alwaysRetry) throws IOException, PermanentException {
        m_listener = listener;        
        m_urls = new String[connections.length];
        m_urlConnectionParameters = new IONetworkConnection.Parameters[connections.length];
        for (int i = 0; i < m_urls.length; i++) {
            m_urls[i] = PassiveChannel.mapToURL(connections[i], m_parameters, m_isPrimary, true);
            // Every URL gets its own Parameters object built from the same map; it is null when
            // m_parameters is null.
            m_urlConnectionParameters[i] = createUrlConnectionParameters(m_parameters);
            Tracer.TRACE("ActiveChannel Connect to replication connection " + m_urls[i]);
        }
        try {
	        m_connection = IOMultiNetworkConnection.create(
	                        true,
	                        m_urls,
	                        true,  // initialUrlConnect
	                        m_urlConnectionParameters,
	                        PDUPacketSerializer.create(),
	                        PDUPacketNetworkConnectionPingPacketManager.create(),
	                        this,  // handleConnectionEvent
	                        PDUPacketMultiConnectionPacketManager.create(),
	                        IOMultiConnectionWeightedFlowBalancer.create(),
	                        createParameters(m_parameters));
        }
		catch (EIOException ioe) {
			Tracer.TRACE(ioe);
			if (alwaysRetry) {
				throw new IOException(ioe.toString());
			}
			throw new PermanentException(ioe);
		}
    }

    /**
     * Synchronized with close and doClose, so the connection cannot be torn down between write and
     * flush; flushing on every call sends each message at once rather than batching it.
     */
    public synchronized void send(byte[] data, int offset, int length) throws IOException {
        if (!m_connOpen || m_closing) {
            throw new IOException("The connection is down");
        }

        IIOPacket packet = PDUPacketData.create(data, offset, length);
        try {
            m_connection.write(packet, null, 1);
            m_connection.flush(null);
        }
        catch (EIOException ioEx) {
        	Tracer.TRACE(ioEx);
            throw new IOException(ioEx.toString(), ioEx);
        }
    }

    /**
     * IActiveChannel interface
     */
    public synchronized void close(boolean justMark) {
    	Tracer.TRACE("ActiveChannel close; just mark closing " + justMark);
    	// With justMark the connection stays open; the dispatch loop notices the flag at its next
    	// bounded dispatch and then unregisters and drains.
    	m_closing = true;
    	if (justMark) {
    		return;
    	}
    	doClose();
    }

	/**
	 * Reached from close(false) and from the dispatch thread's error path; in both cases either
	 * m_closing is already true or the running flag is already cleared, so the wait below can end.
	 */
	private synchronized void doClose() {
    	if (m_connection == null) {
    		return;
    	}
		if (m_connOpen) {
        	waitForDisptachTermination(); // with this and close the dispatch thread will terminate
		}

        try {
            // Whether close succeeds or throws, the finally block clears m_connection.
            m_connection.close();
        }
        catch (Exception e) {
        	// ignore - the connection is being closed anyway
        	Tracer.TRACE(e);
            return;
        }
        finally {
        	m_connection = null;
        }
    }
    
    /**
     * wait releases the monitor, which lets the dispatch thread enter the synchronized
     * dispatchTerminated and notify; an interrupt ends the wait without confirming that the thread
     * stopped.
     */
    private synchronized void waitForDisptachTermination() {
    	while (m_dispatchRunning) {
    		try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
    	}
    }
    
    /**
     * Idempotent: the error path calls it from both catch and finally, and only the first call
     * changes the flag and notifies.
     */
    private synchronized void dispatchTerminated() {
    	if (m_dispatchRunning) {
	    	m_dispatchRunning = false;
	    	notifyAll();
    	}
    }

    private void disptachInboundData() {
        Thread dispatchThread = new Thread("PSE ftchannel.blackbird.ActiveChannel dipatcher") {
            public void run() {
            	IEvsDispatcher dispatcher = null;
                try {
                    dispatcher = EvsDispatcher.create("reader", true, null);

                    // Registers this object as packet handler; the running flag is set only after
                    // that succeeds, so a failing read goes straight to the catch block.
                    m_connection.read(dispatcher, ActiveChannel.this);
                    m_dispatchRunning = true;
                    while (!m_closing) {
                    	try {
                        	// The bounded dispatch makes the loop check m_closing again after each
                        	// timeout, which it otherwise ignores.
                        	dispatcher.dispatch(300);
                        } 
                        catch (EEvsTimeoutException timeoutException) {
                        	//ignore - will loop based on m_closing flag
                        }
                    }
                    // After closing is requested the handler is unregistered and the dispatcher
                    // keeps running until the inbound stream reports closed; errors while draining
                    // are only traced.
                    m_connection.read(null, null);
                    try {
                    	while (m_connection.isInboundStreamOpen()) {
                    		dispatcher.dispatch(-1);
                    	}
                    }
                    catch (Throwable t) {
                    	//the stream does not need to be closed normally
                    	Tracer.TRACE(t);
                    }
                }
                catch (Throwable t) {
                	// The flag is cleared before doClose so that doClose, running on this same
                	// thread, does not wait for itself.
                	dispatchTerminated();
                    Tracer.TRACE(t);
                    doClose();
                    // A failure after closing was requested is expected and is not reported as a
                    // drop.
                    if (m_closing) {
                    	return;
                    }
                    if (m_listener != null) {
                        m_listener.connectionDropped(m_reportConnFailuers? t.toString() : null);
                    }
                } finally {
                	// Runs on every exit path, and the dispatcher is closed whether the thread
                	// ended normally or with an error.
                	dispatchTerminated();
                	 try {
                     	dispatcher.close();
                     }
                     catch (EEvsNotOwnerException e) {
                     	Tracer.TRACE(e);
                     }
                     catch (EEvsIOException e) {
                     	Tracer.TRACE(e);
                     }
                }
            }
        };
        // A daemon thread, so an open channel does not keep the JVM alive.
        dispatchThread.setDaemon(true);
        dispatchThread.start();
    }

    /**
     * A non-null ex means the multi-connection lost all its connections; otherwise the first four
     * bytes of the packet data are skipped, so a 10-byte packet gives the listener a 6-byte
     * message, and data shorter than four bytes would make the array size negative.
     */
    public final void handlePacket(EIOException ex, IIOPacket packet) {
        if (m_closing || (m_listener == null)) {
        	return;
        }
        if (ex != null) {
        	Tracer.TRACE("ActiveChannel connection dropped: " + ex.getMessage());
        	String errorMessage = "Lost all replication connections: " + ex.getMessage();
            m_listener.connectionDropped(m_reportConnFailuers? errorMessage : null);
            return;
        }
        byte[] data = ((PDUPacketData) packet).getData();
        byte[] msgBuffer = new byte[data.length - 4];
        System.arraycopy(data, 4, msgBuffer, 0, msgBuffer.length);
        m_listener.messageReceived(msgBuffer);
    }
    
    /**
     * Cuts the descriptor at the first "&weight"; for example "abc&weight=2" becomes "abc", and
     * null passes through unchanged.
     */
    private String cleanDescriptor(String rawDescriptor) {
    	String descriptor = rawDescriptor;
        if (rawDescriptor != null) {
        	// remove parameters
        	int descParamStart = rawDescriptor.indexOf("&weight");
        	if (descParamStart != -1) {
        		descriptor = rawDescriptor.substring(0, descParamStart);
        	}
        }        	
        return descriptor;

    }

    public final void handleEvent(int event, Object data) {
    	
        // Events are dropped silently once closing has been requested, including a mark-only
        // close.
        if (m_closing) {
        	return; // ignore if the channel is being closed
        }

    	String eventInfo = null;
    	String eventString = "Replication connection ";
    
        switch (event) {
            // Failure events carry the cause's message, which is appended after a colon below.
            case IOMultiNetworkConnectionEvents.CONNECTION_CONNECT_FAIL: // connection failed to connect
            	IOMultiNetworkConnectionEvents.ConnectionConnectFailEventData failEventData = (IOMultiNetworkConnectionEvents.ConnectionConnectFailEventData) data;
            	String descriptor = cleanDescriptor(failEventData.descriptor);
            	eventInfo = failEventData.cause.getMessage();
            	Tracer.TRACE(failEventData.cause);
            	eventString += descriptor + " failed to connect";
                break;
            case IOMultiNetworkConnectionEvents.CONNECTION_UP: // connection up
            	IOMultiNetworkConnectionEvents.ConnectionUpEventData upEventData = (IOMultiNetworkConnectionEvents.ConnectionUpEventData) data;
            	descriptor = cleanDescriptor(upEventData.descriptor);
            	eventString += descriptor + " (re)established ";
                break;
            case IOMultiNetworkConnectionEvents.CONNECTION_DOWN: // connection down
            	IOMultiNetworkConnectionEvents.ConnectionDownEventData downEventData = (IOMultiNetworkConnectionEvents.ConnectionDownEventData) data;
            	descriptor = cleanDescriptor(downEventData.descriptor);
            	eventInfo = downEventData.cause.getMessage();
            	Tracer.TRACE(downEventData.cause);
            	eventString += descriptor + " lost";
                break;
            default:
            	// Unknown events replace the whole prefix and carry no descriptor.
            	eventString = "Event " + event + " occured in connection <unknown>";
                break;
        }

       	if (eventInfo != null) {
       		eventString += ": " + eventInfo;
       	}
        if (m_listener == null) {
        	return;
        }
        if (m_reportConnFailuers) {
	        // connection up event is always informational
	        m_listener.reportEvent(eventString, event != IOMultiNetworkConnectionEvents.CONNECTION_UP);
        }
    }

	/**
	 * Sentinel returned when no forced failure was requested.
	 */
	private static final int TEST_FAIL_NONE = -1;

    /**
     * Polls the test file about once a second until the channel starts closing; after the first
     * forced failure the thread ends.
     */
    private void testCommunication(final String testFile) {

        System.out.println("_TEST_PSEReplication_CommFailure is set: Communication Test Thread is ON; test file " + testFile);

        Thread testThread = new Thread("Test Communication") {	

        	public void run() {
	            while (!m_closing) {
	            	try {
	            		Thread.sleep(1000);
	            	}catch (Exception ex) {
	            	}
	            	
	            	int testWeightIndicator = testCommFailure(testFile);
	            	if (testWeightIndicator != TEST_FAIL_NONE) {
	            		testStopConnection(testWeightIndicator);
	            		return;
	            	}
	            }
        	}
        };
        testThread.setDaemon(true);
        testThread.start();
    }

    /**
     * The first byte of the file minus the character '0' selects a weight rank, so '2' gives 2; an
     * empty file reads -1, which ends up clamped to 0. Deleting the file means each request is
     * acted on once, and any exception counts as no request.
     */
    private int testCommFailure(String testFile) {
		int weightIndicator;
		File testConnFile = new File(testFile);
		if (testConnFile.exists()) {
			try {
				InputStream s = new FileInputStream(testConnFile);
				weightIndicator = s.read();
				weightIndicator -= 48 ;//subtract '0' to get weight indicator
				s.close();
				testConnFile.delete();
				
				if (weightIndicator < 0) {
					weightIndicator = 0;
				}
				
				return weightIndicator;
			}
			catch (Exception ex) {
				return TEST_FAIL_NONE;
			}
		}
		return TEST_FAIL_NONE;
    }

    private void testStopConnection(int testWeightIndicator) {
        // Ranks past the end are clamped to the last one; for example rank 5 with three
        // connections becomes 2.
        if (testWeightIndicator >= m_connectionsByWeights.length) {
            testWeightIndicator = m_connectionsByWeights.length - 1;
        }

        int connIndicator = m_connectionsByWeights[testWeightIndicator];
        IONetworkConnection netConn;
        try {
        	System.out.println("Test: Calling Blackbird's FailureGovernor.forceFail() for connection: " + m_urls[connIndicator]);
        	// Assumes m_connection is the multi-network connection built by createConnection;
        	// every exception here is only printed.
        	netConn = ((IOMultiNetworkConnection)m_connection).getUnderlyingConnection(m_urls[connIndicator]);
        	//force the underlying connection to fail
        	netConn.getFailureGovernor().forceFail();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null map must hold REPLICATION_PING_INTERVAL as an Integer, or the cast or unboxing
     * fails; a null map yields null.
     */
    static IONetworkConnection.Parameters createUrlConnectionParameters(HashMap parameters) {
        IONetworkConnection.Parameters networkConnParameters = null;
        if (parameters != null) {
            int connectionPingInterval = ((Integer) parameters.get("REPLICATION_PING_INTERVAL")).intValue();
            networkConnParameters = IONetworkConnection.Parameters.create(connectionPingInterval, 0);
        }
        return networkConnParameters;
    }

    /**
     * Only the retry interval comes from the map (REPLICATION_RETRY_INTERVAL, same Integer rule);
     * minActive and the retry attempt count are fixed, and a null map yields null.
     */
    static IOMultiNetworkConnection.Parameters createParameters(HashMap parameters) {
        IOMultiNetworkConnection.Parameters multiNetworkConnParameters = null;
        if (parameters != null) {
            int connectionRetryInterval = ((Integer) parameters.get("REPLICATION_RETRY_INTERVAL")).intValue();
            IOMultiConnection.Parameters multiConnParameters = IOMultiConnection.Parameters.create(2, 0);
            multiNetworkConnParameters = IOMultiNetworkConnection.Parameters.create(
                            "", // sourceAddress
                            connectionRetryInterval,
                            1, // minActive
                            0, // maxConnRetryAttemptCount
                            multiConnParameters);
        }
        return multiNetworkConnParameters; // default parameters
    }
    
    //FOR TESTING ONLY - sample
    static class TestListener implements IChannelListener {
		public void connectionDropped(String message) {
			System.out.println("connectionDropped: " + message);
		}

		public void reportEvent(String event, boolean warning) {
			System.out.println("reportEvent: " + event);
		}

		public void messageReceived(byte[] message) {
			System.out.println("messageReceived: " + message.length + " bytes ");
		}
    }
    //FOR TESTING ONLY - sample
    public static void main(String[] args) throws Exception {
    	HashMap p = new HashMap();
    	p.put("HOST", args[0]);
    	p.put("PORT", new Integer(args[1]));
    	p.put("PROTOCOL", "tcp");
    	p.put("WEIGHT", new Integer(1));
    	HashMap[] params = new HashMap[1];
    	params[0] = p;
    	ActiveChannel ch = new ActiveChannel();
    	boolean notConnected = true;
    	while (notConnected) {
	    	try {
	    		// A null parameter map gives null connection parameters, and with alwaysRetry
	    		// false a runtime failure becomes PermanentException, which this loop still
	    		// catches and retries.
	    		ch.open(params, null, new TestListener(), false, false, true);
	    		notConnected = false;
	    	}
			catch(Exception e) {
				e.printStackTrace();
				Thread.sleep(5000);
			}
    	}
    	
    	byte[] data = new byte[10];
    	data[9] = (byte)11;
    	BitUtil.putInt(data, 0, 6);
    	for (int i = 0; i < 5; i++) {
    		Thread.sleep(1000);
    		ch.send(data, 0, 10);
    	}
    	
    	Thread.sleep(1000000000);
    }    
}
