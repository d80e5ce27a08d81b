/*
 * Links this replication node to its peer over a framed message channel and reports link status to
 * registered listeners. Outgoing property maps, with optional data bytes, are packed by send into
 * one length-prefixed frame. Incoming frames reach ChannelListener, which picks the replication or
 * peer-state handler by the frame's type byte, and submitMessage decodes them. doConnect builds a
 * PrimaryConnection or BackupConnection with a fresh ConnectionHandler, which turns connect
 * success, failure and timeout into events, and a dropped link triggers a reconnect. open must run
 * before send or close, since both use m_peer.
 */
package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.PermanentException;
import com.bradetec.mtstorage.replication.util.BitUtil;
import com.bradetec.mtstorage.replication.util.Serializer;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

final class BlackbirdCommunicationManager extends AbstractCommunicationManager
{
    
    /**
     * Names a system property holding a file path; on the backup, creating that file triggers a
     * simulated 60-second link failure.
     */
    private static final String COMM_TEST_PROPERTY = "_TEST_PSEReplication_TotalCommFailure";
    
    /**
     * Starting size of the reusable frame buffer; send replaces it with a larger array when a
     * frame needs more room, and it never shrinks.
     */
    private static final int ARBITRARY_INITIAL_SEND_BUFFER_LENGTH = 10000;
    
    /**
     * Values of the type byte that follows the length field in each frame; messageReceived
     * dispatches on them.
     */
    private static final byte REPLICATION_MESSAGE_TYPE = 1;
    private static final byte STATE_MESSAGE_TYPE = 2;
    
    /**
     * Defaults used when no timeout property is set or its value is negative; the active default
     * applies when wasActiveOrStartActive is true.
     */
    private static final long ACTIVE_CONN_TIMEOUT_DEFAULT = 40; // in seconds
    private static final long STANDBY_CONN_TIMEOUT_DEFAULT = 90;  // in seconds
    
    private boolean m_primary;
    private boolean m_closing = false;
    private ChannelListener m_channelListener;
    private HashMap m_commParams;
    private HashMap[] m_connsConfigs;
    private PeerConnection m_peer;
    private byte[] m_sendBuffer;
    private IMessageHandler m_peerStateHandler;
    private IMessageHandler m_replicationHandler;
    private ArrayList m_listeners;          // all instances of ICommunicationStatusHandler
    private StateReporter m_stateReporter;
    private boolean m_temporaryConnection = false;
    private long m_connTimeout;  // connection timeout value in milliseconds
    private String m_peerRole;
    
    BlackbirdCommunicationManager(IMessageHandler peerStateHandler, IMessageHandler replicationHandler, boolean primary, boolean wasActiveOrStartActive)
    {
        m_listeners = new ArrayList();
        m_sendBuffer = new byte[ARBITRARY_INITIAL_SEND_BUFFER_LENGTH];    // will be enlarged if needed
        m_channelListener = new ChannelListener();
        
        m_primary = primary;
        m_peerStateHandler = peerStateHandler;
        m_replicationHandler = replicationHandler;
        
        // obtain connection timeout value
        String tmp = System.getProperty("bradetec.pse.replication.connection.timeout"); // secs
        if (tmp == null)
            tmp = System.getProperty("bradetec.ds.replication.connection.timeout"); // fallback property
        m_connTimeout = wasActiveOrStartActive ? ACTIVE_CONN_TIMEOUT_DEFAULT : STANDBY_CONN_TIMEOUT_DEFAULT;
        // The pse property wins and the ds one is a fallback; a non-numeric value makes new Long
        // throw NumberFormatException. Example: no property and a standby start give 90 * 1000 =
        // 90000 ms, "30" gives 30000 ms, "-1" keeps the default, and "0" gives 0, which wait(0) in
        // waitUntilConnected treats as no time limit.
        long propTimeout = tmp != null ? new Long(tmp).longValue() : -1;
        m_connTimeout = (propTimeout >=0 ? propTimeout : m_connTimeout) * 1000; // convert to millisecs
        
        // Label of the other side, used only in connection event texts.
        m_peerRole = m_primary ? "BACKUP" : "PRIMARY";
        
        String testFile = System.getProperty(COMM_TEST_PROPERTY);
        // The failure test thread runs only on the backup.
        if (!m_primary && testFile != null)
            testCommunication(testFile);
    }
    
    /**
     * Each call starts a new reporter thread and keeps only the latest one in m_stateReporter,
     * which close() shuts down.
     */
    IStateListener getStateReporter()
    {
        m_stateReporter = new StateReporter();
        return m_stateReporter;
    }
    
    void addListener(ICommunicationStatusHandler listener)
    {
        m_listeners.add(listener);
    }
    
    void open(HashMap[] connsConfigs, HashMap commParams) throws IOException
    {
        Boolean tmp = (Boolean)commParams.get("_TEMPORARY_CONNECTION");
        // Absent or false means a normal connection; StateReporter writes this flag into every
        // outgoing state message.
        m_temporaryConnection = tmp != null && tmp.booleanValue() ? true : false;
        
        m_connsConfigs = connsConfigs;
        m_commParams = commParams;
        
        // The first attempt blocks in waitUntilConnected for up to m_connTimeout; a permanent
        // failure comes out here as an IOException, while a plain timeout does not throw.
        try {
            doConnect(true, false);  // first attempt; if successful, will not be reported as an established connection
        } catch (InterruptedException e) {
            throw new IOException(e.toString());
        }
    }
    
    void sendReplicationMessage(HashMap msgProperties) throws IOException
    {
        send(REPLICATION_MESSAGE_TYPE, msgProperties, new byte[0], 0, 0);
    }
    
    void sendReplicationMessage(HashMap msgProperties, byte[] data, int dataOffset, int dataLength) throws IOException
    {
        send(REPLICATION_MESSAGE_TYPE, msgProperties, data, dataOffset, dataLength);
    }
    
    void sendStateMessage(HashMap msgProperties) throws IOException
    {
        send(STATE_MESSAGE_TYPE, msgProperties, new byte[0], 0, 0);
    }   
    
    /**
     * Synchronized because every call writes into the shared m_sendBuffer before handing it to
     * m_peer.
     */
    private synchronized void send(byte type, HashMap msgProperties, byte[] data, int dataOffset, int dataLength)  throws IOException
    {
        byte[] serializedProps = Serializer.serialize(msgProperties);
        int totalLength = 9 + serializedProps.length + dataLength;  // 4: length of length; 1: message type; 4: length of properties
        // Example: 20 property bytes and 100 data bytes give totalLength 129, a length field of
        // 125, properties at offset 9 and data at offset 29.
        if (m_sendBuffer.length < totalLength) // allocate new buffer if length insufficient
            m_sendBuffer = new byte[totalLength];
        
        int currentOffset = 0;
        
        BitUtil.putInt(m_sendBuffer,currentOffset, totalLength - 4); // 4: length of length
        currentOffset += 4;
        
        m_sendBuffer[currentOffset] = type;
        currentOffset += 1;
        
        BitUtil.putInt(m_sendBuffer,currentOffset, serializedProps.length);
        currentOffset += 4;
        
        System.arraycopy(serializedProps,0,m_sendBuffer,currentOffset,serializedProps.length);
        currentOffset += serializedProps.length;
        
        System.arraycopy(data,dataOffset,m_sendBuffer,currentOffset,dataLength);
        
        // Only the first totalLength bytes are sent; bytes past that may be left over from an
        // earlier, longer frame.
        m_peer.send(m_sendBuffer,0,totalLength);
    }
    
    /**
     * The array starts at the type byte, with no length field, so the property length sits at
     * offset 1 and the properties at offset 5, and everything after them is the data slice.
     * Example: a 130-byte message with 20 property bytes has data at offset 25 with length 105.
     */
    private void submitMessage(byte[] message, IMessageHandler handler)
    {
        int currentOffset = 1;  // skip message type byte
        
        int propLength = BitUtil.getInt(message,currentOffset);
        currentOffset += 4;
        
        HashMap msgProperties = (HashMap)Serializer.unserialize(message, currentOffset);
        
        // to stop reporting remote connection failed
        Boolean tmp = (Boolean)msgProperties.get("TEMPORARY_CONNECTION");
        // A peer that marks its properties with TEMPORARY_CONNECTION makes this side stop
        // reporting the link's failure; errors from that call are ignored.
        if (tmp != null && tmp.booleanValue() && m_peer != null)
            try { m_peer.doNotReportFailure(); } catch (Exception e) { /* ignore */}
        
        currentOffset += propLength;
        int dataOffset = currentOffset;
        int dataLength = message.length - dataOffset;
        
        // An empty data slice is delivered through the properties-only handleMessage overload.
        if (dataLength > 0)
            handler.handleMessage(msgProperties, message, dataOffset, dataLength);
        else
            handler.handleMessage(msgProperties);
    }
    
    /**
     * firstConnect decides whether the caller blocks for the result and whether a later success is
     * reported to listeners; alwaysRetry is passed on to the connection's open.
     */
    private void doConnect(boolean firstConnect, boolean alwaysRetry) throws IOException, InterruptedException
    {
        if (!m_primary)
            try { Thread.sleep(3000); } catch (Exception e) { /* ignore */} // the backup pauses before connecting
        
        if (m_peer != null)
            m_peer.close(true);
        m_peer = m_primary ?
                new PrimaryConnection() : new BackupConnection();
        
        // Passing !firstConnect marks a reconnect's grace period as already over, so its eventual
        // success reaches listeners through reportConnected(true).
        ConnectionHandler connHandler = new ConnectionHandler(!firstConnect);
        
        m_peer.open(m_connsConfigs, m_commParams, m_channelListener, connHandler, alwaysRetry);
        
        // Reconnects return at once; their outcome arrives later through the ConnectionHandler
        // callbacks.
        if (firstConnect)
            connHandler.waitUntilConnected();
    }
    
    private void reportConnected(boolean connStatus)
    {
        for (int i=0; i < m_listeners.size(); i++)
        {
            ICommunicationStatusHandler handler = (ICommunicationStatusHandler)m_listeners.get(i);
            handler.connected(connStatus);
            
        }
    }
    
    private void permanentCommFailure(Exception e)
    {
        for (int i=0; i < m_listeners.size(); i++)
        {
            ICommunicationStatusHandler handler = (ICommunicationStatusHandler)m_listeners.get(i);
            handler.permanentCommFailure(e);
            
        }
    }
    
    private void doReportEvent(String event, boolean warning)
    {
        // Null events, such as a drop without a message, notify no one.
        if (event == null)
            return;
        
        for (int i=0; i < m_listeners.size(); i++)
        {
            ICommunicationStatusHandler handler = (ICommunicationStatusHandler)m_listeners.get(i);
            handler.reportEvent(event, warning);
            
        }
    }
    
    void close()
    {
        // m_closing is set first so the reporter thread, the drop listener and the test thread all
        // see the shutdown before the peer closes.
        m_closing = true;
        if (m_stateReporter != null)
        {
            m_stateReporter.close();
            m_stateReporter = null;
        }
        m_peer.close(true);
    }
    
    /**
     * Polls once a second for the file until it appears or the manager closes; the daemon flag
     * keeps this thread from holding the JVM open.
     */
    private void testCommunication(final String testFile)
    {
        System.out.println(COMM_TEST_PROPERTY + " is set: Communication Test Thread is ON; test file " + testFile);
        Thread testThread = new Thread("Test Communication")
        {
            public void run()
            {
                while (!m_closing)
                {
                    try { Thread.sleep(1000); } catch (Exception e) { /*ignore*/ }
                    File f = new File(testFile);
                    if (f.exists())
                    {
                        testCommFailure(f);
                        return;
                    }
                }
            }
        };
        testThread.setDaemon(true);
        testThread.start();
    }
    
    /**
     * Deletes the trigger so the test fires once, closes the peer with false, tells listeners the
     * link is down, waits 60 seconds and then reconnects as a non-first attempt.
     */
    private void testCommFailure(File f)
    {
        f.delete();
        m_peer.close(false);
        doReportEvent("Test: Communication 60 seconds failure!",true);
        reportConnected(false); // report connection lost
        try { Thread.sleep(60000); } catch (Exception e) { /*ignore*/ }
        try {
            doConnect(false, false);
        } catch (Exception e)
        {
            doReportEvent(e.toString(),true);
        }
        doReportEvent("Test: doConnect() called ",true);      
    }
    
    /**
     * Callbacks from the channel layer, applied to the manager's shared state and listeners.
     */
    private class ChannelListener implements IChannelListener
    {
        
        public void connectionDropped(String errorMessage)
        {
            // Drops that happen during close are expected and ignored.
            if (m_closing)
                return;
            
            doReportEvent(errorMessage, true);
            reportConnected(false); // report connection lost
            // alwaysRetry is true here; any exception from doConnect is passed to listeners as a
            // permanent failure.
            try
            {
                doConnect(false, true); // re-connect
            } catch (Exception e)
            {
                permanentCommFailure(e);
            }
        }
        
        public void reportEvent(String eventMessage, boolean warning)
        {
            doReportEvent(eventMessage, warning);
        }
        
        public void messageReceived(byte[] data)
        {
            IMessageHandler handler = null;
            byte messageType = data[0];
            // The first byte picks the handler; any other value throws an Error to the channel's
            // calling thread.
            switch(messageType)
            {
            case REPLICATION_MESSAGE_TYPE:
                handler = m_replicationHandler;
                break;
            case STATE_MESSAGE_TYPE:
                handler = m_peerStateHandler;
                break;
            default:
                throw new Error("CommunicationManager: Unknown message type " + messageType);
            }
            
            submitMessage(data,handler);
        }
    }
    
    /**
     * Sends states to the peer from its own thread, so newState callers do not block on the
     * network; only the latest unsent state is kept, so rapid changes overwrite each other.
     */
    private class StateReporter extends Thread implements IStateListener
    {
        
        StateManager.State m_stateToSend = null;
        
        StateReporter()
        {
            super("CommunicationManager.StateReporter Thread");
            setDaemon(true);
            start();
        }
        
        public synchronized void preShutdown() {}
        
        public synchronized void stateComment(String comment) {}
        
        public synchronized void newState(StateManager.State state, boolean toPeerOnly)
        {
            // States are dropped while no peer is connected; otherwise the pending slot is
            // overwritten and the reporter is woken. toPeerOnly is not used.
            if (m_peer == null || !m_peer.isConnected())
                return;
            
            m_stateToSend = state;
            notifyAll();
        }
        
        private synchronized void waitForNewState()
        {
            // Loops to guard against spurious wakeups; close() depends on m_closing being set
            // before its notifyAll.
            while (m_stateToSend == null && !m_closing)
            {
                try { wait(); }
                catch (InterruptedException e) { Tracer.TRACE(e); }
            }
        }
        
        private synchronized void close()
        {
            // Only wakes the thread; the exit itself depends on the outer m_closing flag set in
            // BlackbirdCommunicationManager.close().
            notifyAll();
        }
        
        public void run()
        {
            while (true)
            {
                waitForNewState();
                
                if (m_closing)
                    return;
                
                // The state is read, then newState(null) clears the slot while the peer is
                // connected, so the next wait blocks until a new state arrives; send failures are
                // traced and the loop goes on.
                StateManager.State state = m_stateToSend;
                newState(null, false);
                try {
                    sendStateMessage(state.toHashmap(m_temporaryConnection));
                } catch (IOException e) { Tracer.TRACE(e); }
            }
        }
    }
    
    /**
     * Collects the connection's callbacks for one connect attempt and lets the first attempt wait
     * for them. m_gracePeriodOver separates a first attempt, whose success is only logged, from
     * reconnects and late successes, which listeners learn about through reportConnected(true).
     */
    class ConnectionHandler 
    {
        private boolean m_connected = false;
        private Exception m_exception = null;
        private boolean m_connectFailedCalled = false;
        private boolean m_gracePeriodOver = false;
        
        ConnectionHandler(boolean firstAttemptDone) 
        {
        	m_gracePeriodOver = firstAttemptDone;
        }
        
        /**
         * Waits once, not in a loop: it resumes on connected(), on a recorded exception, or after
         * m_connTimeout ms. Only a PermanentException throws; a timeout or any other failure is
         * reported as a retrying warning plus connected(false).
         */
        synchronized void waitUntilConnected() throws IOException, InterruptedException
        {
            doReportEvent("Connecting to " + m_peerRole + " with a " + (m_connTimeout/1000) + " seconds timeout", false);
            
            if (!m_connected && m_exception == null)
                wait(m_connTimeout);
            if (m_connected)
            {
                // the connection status reported in doReportEvent is independent of
                // permanentCommFailure and reportConnected calls
                doReportEvent("Connected successfully to " + m_peerRole, false);
                return;
            }
            // From here on, a later connected() counts as a reconnect and reaches listeners.
            m_gracePeriodOver = true;
            if (m_exception == null) // just a timeout
            {
                doReportEvent("Failed to connect to " + m_peerRole + " (retrying)", true);
                reportConnected(false);
            }
            else
            {
                if (m_exception instanceof PermanentException)
                {
                    // prefer a SocketException further down the cause chain
                    Throwable cause = m_exception.getCause();
                    Throwable nextCause = cause;
                    while ((nextCause = nextCause.getCause()) != null) {
                        if (nextCause instanceof SocketException) {
                            cause = nextCause;
                            break;
                        }
                    }
                    cause.printStackTrace();
                    // Non-IO causes are rewrapped, keeping only their toString text.
                    IOException ioe = (cause instanceof IOException) ? (IOException)cause : new IOException(cause.toString()); 
                    // always throwing an exception if getting a permanent communication failure
                    throw ioe;
                }
                else
                {
                    doReportEvent("Failed to connect to " + m_peerRole + " (retrying): " + m_exception.toString(), true);
                    reportConnected(false);
                }
            }
        }
        
        synchronized void connected()
        {
            // Setting the flag after notifyAll still works because the waiter cannot resume until
            // this synchronized method returns.
            notifyAll();
            m_connected = true;
            if (m_gracePeriodOver) // it's a reconnect
                reportConnected(true);
            else
                m_gracePeriodOver = true;
        }
        
        synchronized void connectFailed(Exception e)
        {
            // Non-permanent failures get one pass: the first is only noted, and the second wakes
            // the waiter with its exception, so two IOExceptions in a row make a still-waiting
            // waitUntilConnected report the second one as a retrying warning.
            if (e instanceof PermanentException)
            {
                // a permanent failure is reported right away
                m_gracePeriodOver = true;
                m_exception = e;
                m_connectFailedCalled = true;
                notifyAll();
                return;
            }          
            if (!m_connectFailedCalled)
            {
                m_connectFailedCalled = true;
                return;
            }
            notifyAll();
            m_gracePeriodOver = true;
            m_exception = e;
        }
    }
}
