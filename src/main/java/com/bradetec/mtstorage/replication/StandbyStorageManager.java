package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.impl.Storage;
import com.bradetec.mtstorage.replication.util.BitUtil;
import com.bradetec.mtstorage.replication.util.Tracer;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;

import java.io.IOException;
import java.util.HashMap;

/**
 * This class is used by ReplicationManager to keep a storage in synchronous 
 * with the ActiveStorage. The class provides method to open/close storage and
 * methods to apply data (log file and/or page file contents) from the Active 
 * to the Standby storage.
 * <p>Inorder to make the sych process asynchronous the class provides the <code>setData</code>
 * method which does not block. The class also provides the <code>handleData</code> method 
 * which write recieved data to the storage.  
 * @see ReplicationManager
 */
final class StandbyStorageManager
{
    private StateManager               m_stateManager;
    private AbstractCommunicationManager       m_commManager;   // for sending requests to Active
    private IReplicatedStorage          m_standbyStorage;  // opened in standby mode
    private long                       m_pendingRequestID; // last sent request
    private DataHandler                m_dataHandler; // handle data async. 
    private IDiagnosticsContext        m_diagnosticsContext;   
    private IDiagnosticsHistoryTracker m_requestHistory;      
    private IDiagnosticsHistoryTracker m_responseHistory;
    
    /**
     * Creates a <code>DataHandler</code> instance.
     */
    StandbyStorageManager(IDiagnosticsContext diagnosticsContext)
    {
        m_diagnosticsContext = diagnosticsContext;
        m_dataHandler = new DataHandler();
    }
    
    /**
     * Opens the storage in replication(standby) mode.  
     * @param dbName the name of the storage.
     * @param storageParameters the parameters to be used by the storage open method.
     * @param stateManager the class to access the <code>StateManager</code> class.
     * @throws IOException if an I/O error occurs. 
     */
    synchronized void open(String dbName, HashMap storageParameters,
                           StateManager stateManager, AbstractCommunicationManager commManager)
        throws IOException
    {
    	Tracer.TRACE("StandbyStorageManager try to open storage: " + dbName + " ...");
    	
        //
        // Create diagnostics request & response objects
        //
    	m_requestHistory = m_diagnosticsContext.createHistoryTrackerObject("StandbyStorageManager Request History", ReplicationManager.SDFRequestTracker.getCache());
    	m_responseHistory = m_diagnosticsContext.createHistoryTrackerObject("StandbyStorageManager Response History", ReplicationManager.SDFResponseTracker.getCache());
        
        m_stateManager = stateManager;
        
        IStorage storage = new Storage();
        
        // The deep sync state and peer timestamp are read from the state manager at open time and
        // passed to the storage open.
        storage.open(dbName, storageParameters, true, stateManager.inDeepSyncState(),
                     stateManager.getPeerDbTimestamp());
        
        m_standbyStorage = (IReplicatedStorage) storage;
        
        m_commManager = commManager;
        // Releases the handler thread only after the storage and communication manager are set.
        m_dataHandler.openned();
        
        Tracer.TRACE("StandbyStorageManager Open storage: " + dbName + " done");
    }
    
    /**
     * Close the replication(standby) storage. 
     * @throws IOException if an I/O error occurs. 
     */
    synchronized void close()
        throws IOException
    {
        // The handler thread is stopped before the storage is closed, so no write reaches a closed
        // storage.
        m_dataHandler.close();
            
        try
        {
            if (m_standbyStorage != null)
                m_standbyStorage.close();
        }
        catch (Throwable t)
        {
            Tracer.TRACE(t);
        }
        m_standbyStorage = null;
    }
    
    /**
     * Sets the Standby state (called after a replication message has been handled).
     * @param indicator a <code>ReplicationIndicator</code> object. 
     * @see ReplicationManager
     */
    private void setStandbyState(ReplicationManager.ReplicationDataIndicator indicator)
    {
        short newState;
        // Only plain log data chooses between states 4 and 5 by the dirty flag. Page data and deep
        // sync log data both lead to 517.
        if (indicator.m_logData && !indicator.m_deepSyncLogData)
        {
            if (indicator.m_dirtyFlag)
                newState = StateManager.SYNCHRONIZING_STANDBY;
            else
                newState = StateManager.STANDBY;
        }
        else
            newState = StateManager.DEEP_SYNCHRONIZING_STANDBY;	// page data or deep sync log data
        
        m_stateManager.setStandbyState(newState);
    }
    
    /**
     * Sends the first request to the Active side.
     * @throws IOException if an I/O error occurs. 
     */
    void sendInitialRequest()
        throws IOException
    {
    	Tracer.TRACE("StandbyStorageManager.sendInitialRequest");
    	
        boolean requiresDeepSync = m_standbyStorage.requiresDeepSync();
        
        // With a deep sync the request asks for page data from position 0. Otherwise it resumes
        // the log from the storage's log end.
        HashMap request = createRequest(!requiresDeepSync, (requiresDeepSync ? 0 : m_standbyStorage.getLogEndID()), -1, -1);
        sendRequest(request);
    }
    
    /**
     * Sets the data to be written by the <code>DataHandler</code> thread.
     * This method is called when data arrives from the active storage 
     * and sending it to the Handler thread enables the recieve method to return 
     * so the next message can be recieved (Async process). 
     * 
     * @param dataMap the contents of a replication message.
     * @param data    The incoming data (log or page). 
     * @param offset  The start position of the data.
     * @param length  The number of bytes of data.
     */
    void setData(HashMap dataMap,byte[] data, int offset,int length )
    {
        m_dataHandler.setData(dataMap,data, offset,length);
    }
    
    /**
     * Handles the data . 
     * I.e. It writes the diff pages received by the Standby and applies new log records 
     * created by the Active storage. 
     * @param dataMap the contents of a replication message
     * @param data the diff pages/ log records data.
     * @param offset  The start position of the data.
     * @param length  The number of bytes of data.
     * @throws IOException if an I/O error occurs. 
     */
    void handleData(HashMap dataMap,byte[] data, int offset,int length )
        throws IOException
    {
        // create a tracker which will be recycled by the history tracker
        ReplicationManager.SDFResponseTracker responseTracker = (ReplicationManager.SDFResponseTracker)m_responseHistory.getHistoryItem();
        // The response is recorded in the history before the stale check, so dropped replies still
        // appear in the diagnostics.
        responseTracker.setResponse(dataMap, 0, null, m_pendingRequestID, null);
        
        ReplicationManager.ReplicationDataIndicator indicator = new ReplicationManager.ReplicationDataIndicator(dataMap);
        
        // A reply whose request ID differs from the last request sent is stale and is dropped, so
        // nothing is applied and no new request goes out.
        if (indicator.m_requestID != m_pendingRequestID)
            return;
        
        m_standbyStorage.applyLogOrPage(indicator, data, offset, length);  
        
        setStandbyState(indicator);
        
        long dataID;
        
        // For log data the next request position advances by the byte count received, e.g. dataID
        // 1000 with length 512 asks next for 1512.
        if (indicator.m_logData)
            dataID = indicator.m_dataID + length;
        else
        {
            // For page data the first two bytes of the payload hold the page count, and the
            // position advances by pages, not bytes.
            int pageCount = BitUtil.getShort(data, offset);
            dataID = indicator.m_dataID + pageCount;
        }
            
        // Each handled reply sends the next request at once, so the Standby keeps pulling data
        // from the Active until a reply is stale or a failure occurs.
        HashMap request = createRequest(indicator.m_logData, dataID, indicator.m_deepSyncOldestNeededNote, 
                                        indicator.m_deepSyncLastNoteWrittenAfterPageReplication);
        sendRequest(request);
    }
  
    private HashMap createRequest(boolean logData, long dataID, 
                                              long deepSyncOldestNeededNote, 
                                              long deepSyncLastNoteWrittenAfterPageReplication)
    {
        HashMap request = new HashMap();
        
        // The request ID is the current time in milliseconds. Two requests made within the same
        // millisecond would get equal IDs.
        m_pendingRequestID = System.currentTimeMillis();
        
        request.put("REQUEST_ID", new Long(m_pendingRequestID));        
        request.put("REQUEST_LOG_DATA", new Boolean(logData));        
        request.put("REQUEST_DATAID", new Long(dataID));        
        request.put("REQUEST_DEEPSYNC_OLDEST_NEEDED_NOTE", 
                    new Long(deepSyncOldestNeededNote));
        request.put("REQUEST_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION", 
                    new Long(deepSyncLastNoteWrittenAfterPageReplication));   
        return request;       
    }
    
    private void sendRequest(HashMap request)
    {
        try
        {
            // A failed send is traced and kept in the request history but not rethrown. Callers
            // therefore cannot see the failure, and no further reply will arrive for it.
            m_commManager.sendReplicationMessage(request);
            
            ReplicationManager.SDFRequestTracker requestTracker = (ReplicationManager.SDFRequestTracker)m_requestHistory.getHistoryItem();
            requestTracker.setRequest(request, Boolean.TRUE, null);
        }
        catch (IOException e)
        {
            ReplicationManager.SDFRequestTracker requestTracker = (ReplicationManager.SDFRequestTracker)m_requestHistory.getHistoryItem();
            requestTracker.setRequest(request, Boolean.FALSE, e.toString());
            Tracer.TRACE(e);
        }
    }
    
    /**
     * Thread for asynchronous writes to the standby storage; it receives 
     * new data through <code>setData</code> and hands it to <code>handleData</code>. 
     */
    private class DataHandler extends Thread
    {
       
        /**
         * the contents of a replication message.
         */                
        HashMap m_dataMap  = null;
        /**
         * the data of the repication message (pages/logs)
         */        
        byte[] m_data;
        /**
         * The start position of the data.
         */        
        int    m_offset;
        /**
         * The number of bytes of data.
         */
        int    m_length;
        /**
         *  flag which indicates the handler is closing. 
         */
        boolean      m_closing = false;
        /**
         *  flag which indicates the handler thread has finished. 
         */
        boolean      m_closed = false;
        /**
         *  flag which indicates the storage is open. 
         */
        boolean      m_open   = false;
        
        DataHandler()
        {
            super("StandbyStorageManager.DataHandler Thread");
            // A daemon thread, so it does not keep the JVM alive. The thread starts in the
            // constructor and waits until openned is called.
            setDaemon(true);
            start();
        }
        
        synchronized void openned()
        {
            m_open = true;
            notifyAll();
        }
        
        /**
         * Holds one message only. A second call before the thread picks up the first overwrites
         * it.
         */
        synchronized void setData(HashMap dataMap, byte[] data, int offset, int length)
        {
            m_dataMap = dataMap;
            m_data = data;
            m_offset = offset;
            m_length = length;
            notifyAll();
        }
        
        private synchronized void resetData()
        {
            m_dataMap = null;
            m_data = null;
        }
        
        private synchronized void waitForData()
        {
            // The thread waits until the storage has been opened, even when data arrives first.
            // A close request releases it at any time.
            while (!m_closing && (m_dataMap == null || !m_open))
            {
                try
                {
                    wait();
                } 
                catch (InterruptedException ie)
                {
                    Tracer.TRACE(ie);
                } 
            }
        }
        
        /**
         * Blocks until run has exited and called closed. If the thread is already blocked in
         * waitForData before open, m_closing releases it as well.
         */
        private synchronized void close()
        {
            m_closing = true;
            notifyAll();
            while (!m_closed)
            {
                try
                {
                    this.wait();
                } 
                catch (InterruptedException ie)
                {
                    Tracer.TRACE(ie);
                }
            }
        }
        
        private synchronized void closed()
        {
            m_closed = true;
            notifyAll();
        }
        
        public void run()
        {
            while (!m_closing)
            {
                waitForData();
                if (m_closing)
                    break;
                                
                try
                {
                    // The fields are copied and cleared under the lock before handling, so a new
                    // setData can arrive while handleData runs.
                    HashMap dataMap;
                    byte[] data;
                    int offset;
                    int length;
                    synchronized (this)
                    {
                        dataMap = m_dataMap;
                        data   = m_data;
                        offset = m_offset;
                        length = m_length;
                        resetData();
                    }
                    handleData(dataMap, data, offset, length);
                }
                catch (Exception e)
                {
                    Tracer.TRACE(e);
                    // Failures seen during close do not shut down the state, because the storage
                    // may already be closing.
                    if (!m_closing)
                        m_stateManager.shutdownState(e);
                }
                catch (Throwable e)
                {
                    Tracer.TRACE(e);
                    if (!m_closing)
                        m_stateManager.shutdownState(new Exception(e.toString()));
                }
            }
            closed();
        }
    }
    
    void printState(StringBuffer strBuffer)
    {
        // Appends the request history and then the response history. open must have run first,
        // because both trackers are created there.
        m_requestHistory.appendHistory(strBuffer);
        m_responseHistory.appendHistory(strBuffer);
    }
    
    
}
