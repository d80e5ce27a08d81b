package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.impl.LogPage;
import com.bradetec.mtstorage.impl.Storage;
import com.bradetec.mtstorage.replication.util.Tracer;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;

import java.io.IOException;
import java.util.HashMap;

/**
 * 
 * Handles requests from the passive server (over a socket connection) for data from the active, for replication.
 * Instances delegate the responsibility to send/receive from the socket connection to an instance of an
 * AbstractCommunicationManager.  Instances delegate replication-related behavior on their host instance of storage to
 * that host instance of storage.  Instances delegate the responsibility to communicate state to an instance of a
 * StateManager.
 *
 */
public final class ActiveStorageManager {
	/**
	 * Name for the configuration parameter that specifies the number of seconds to wait to replicate a transaction on a
	 * standby server.
	 */
    private static final String TRANSACTION_TIMEOUT_REPLICATION_PARAMETER = "REPLICATION_TIMEOUT";
	/**
	 * Name for the configuration parameter that specifies the maximum size of rotating storage for replication in
	 * megabytes.
	 * Default is 80
	 */
	private static final String MAX_REPLICATION_LOG_SIZE_PARAMETER = "MAX_REPLICATION_LOG_SIZE";
	/**
	 * Default value of the the number of seconds to wait to replicate a transaction on a standby server.
	 * A negative value means wait indefinitely.
	 */
    private static final Integer TRANSACTION_TIMEOUT_REPLICATION_DEFAULT = new Integer(-1);
	/**
	 * Default value for maximum size of rotating storage in megabytes.
	 * Default 80 Megs
	 */
	private static final Integer MAX_REPLICATION_LOG_SIZE_DEFAULT = new Integer(80);;
	private static final int UNKNOWN_LOG_ID = -1;
	
	private static final int REPLICATED_STATUS_REPLICATED = 0;
	private static final int REPLICATED_STATUS_NOT_REPLICATED = 1;

	IReplicatedStorage m_activeStorage;
	private AbstractCommunicationManager m_commManager;
	private StateManager m_stateManager;
	private long m_nextLogIDToReplicate;
	private long m_IDAfterLargestTransEnd;
	private boolean m_peerAccessible;
	private RequestHandler m_requestHandler;
	private boolean m_closed = false;
	private long m_waitForReplicationTimeoutMillis;
	private boolean m_open = false;
	private boolean m_preShutdown = false;
	IDiagnosticsContext m_diagnosticsContext;
	private IDiagnosticsHistoryTracker m_requestHistory;
	private IDiagnosticsHistoryTracker m_responseHistory;
	private IDiagnosticsHistoryTracker m_transactionHistory;
	private boolean m_toldStandbyItsNotDirty = false;
	
	
	synchronized void preShutdown(){
		m_preShutdown = true;
	}	

	/**
	 * @param diagnosticsContext 
	 * 
	 */
	ActiveStorageManager(IDiagnosticsContext diagnosticsContext) {
		super();
		m_diagnosticsContext = diagnosticsContext;
		// Note: we need to have the request handler thread going even when no requests are being processed. At the time 
		// initializeFilesystem() is called for this storage instance, we may not know whether we are the first (active) 
		// or second (standby) replication node, so we may not know whether we will be communicating with the passive 
		// storage instance--given no requests, we're not ever going to.
		m_requestHandler = new RequestHandler();
	}
    
	/**
	 * 
	 * @param dbName
	 * @param storageParameters Configuration parameters for the storage instance to be replicated.
	 * @param commManager
	 * @param stateManager
	 * @param peerAccessible
	 * @throws IOException
	 */
    synchronized void open(String dbName, HashMap storageParameters, AbstractCommunicationManager commManager,
			StateManager stateManager, boolean peerAccessible) throws IOException {
		Tracer.TRACE("ActiveStorageManager try to open storage: " + dbName + " ...");
		if (m_closed) {
			return;
		}
		// initialize diagnostic objects
		m_requestHistory = m_diagnosticsContext.createHistoryTrackerObject("ActiveStorageManager Request History", ReplicationManager.SDFRequestTracker.getCache());
		m_responseHistory = m_diagnosticsContext.createHistoryTrackerObject("ActiveStorageManager Response History", ReplicationManager.SDFResponseTracker.getCache());
		m_transactionHistory = m_diagnosticsContext.createHistoryTrackerObject("ActiveStorageManager Transaction History", ReplicationManager.SDFTransactionTracker.getCache());
		
		// initialize state info we will send to passive
		m_stateManager = stateManager;
		m_peerAccessible = peerAccessible;
		m_commManager = commManager;
		m_nextLogIDToReplicate = UNKNOWN_LOG_ID;
		IStorage storage = new Storage();
		// open the stroage (including initiating storage recovery). Only then register it as replicated storage,
		// so we can start processing requests.
		Integer transactionTimeout = (Integer) storageParameters.get(TRANSACTION_TIMEOUT_REPLICATION_PARAMETER);
		if (transactionTimeout == null){
			transactionTimeout = TRANSACTION_TIMEOUT_REPLICATION_DEFAULT;
		}
		
		Integer maxLog = (Integer) storageParameters.get(MAX_REPLICATION_LOG_SIZE_PARAMETER);
		if (maxLog == null){
			maxLog = MAX_REPLICATION_LOG_SIZE_DEFAULT;
		}
		
		// A negative timeout is mapped to Long.MAX_VALUE, so the wait loop's countdown can never
		// reach zero; 0 disables waiting altogether.
		if (transactionTimeout.intValue() < 0){ // replication wait timeout seconds of -1 or less is infinite wait
		    m_waitForReplicationTimeoutMillis = Long.MAX_VALUE; 
		} else {
			// convert timeout from seconds to milliseconds
		    m_waitForReplicationTimeoutMillis = transactionTimeout.intValue() * 1000; 
		}

		// The replication log size is configured in megabytes and converted with decimal
		// megabytes; for example, the default of 80 becomes 80000000 bytes.
		setStorage((IReplicatedStorage)storage, (maxLog.intValue() * 1000000));
		
		// The replication context must be set before open(), because recovery runs inside open()
		// and consults it.
		storage.open(dbName, false, storageParameters);

		// If recovery replayed a transaction end that the standby may not have, the state is
		// marked dirty, but only when it is not already dirty.
		if (!stateManager.isActiveDirty() && m_activeStorage.transactionEndedDuringRecovery()) {
			m_stateManager.stateDirty(true);
		}		
		// we check this after initiating recovery above, so we're sure that the last transaction ends we know about are all
		// transaction ends we know about. Otherwise, the flag could have been set in that recovery as a result of us 
		// finding an un-replicated transaction.
		m_IDAfterLargestTransEnd = m_activeStorage.getIDAfterLastTransEnd();
		// Releases the request handler thread, which blocks in waitForRequest() until this point
		// even if requests arrived earlier.
		m_requestHandler.openned();
		m_open = true;
		Tracer.TRACE("ActiveStorageManager Open storage: " + dbName + " done");
	}

	IStorage getStorage() {
		return (IStorage) m_activeStorage;
	}

	/**
	 * Sets the object to delegate replication methods to the storage instance to be replicated
	 * 
	 * @param storage The storage to be replicated
	 */
	private void setStorage(IReplicatedStorage storage, long maxLog) {
        m_activeStorage = storage;
		m_activeStorage.setActiveReplicationContext(this, maxLog);
	}


	/**
	 * For the note handler to request data from the active.
	 * @param requestedLogID The log ID the standby requests data from
	 * @param requestID The data reqeust ID of this request
	 * @param deepSyncLastNoteWrittenAfterPageReplication
	 * @return
	 * @throws IOException
	 */
	private int handleLogRequest(long requestedLogID, long requestID, long deepSyncLastNoteWrittenAfterPageReplication)
			throws IOException, InterruptedException {
		// need to register that the standby wants this ID (has processed everything up through this one and won't be
		// needing anything before it)
		updateReplicationState(requestedLogID);
		// get the data
		ReplicationManager.ReplicationDataIndicator indicator = m_activeStorage.getLogDataForReplication(
				requestedLogID, deepSyncLastNoteWrittenAfterPageReplication);
		// if the next I/O to replicate is in a page that was fixed up by replication-disable recovery, then all
		// we need to do is be ready for a deep sync request.
		if (indicator == null) {
			// since we have no data, our response tracker will not get a response, so we create a dummy 
			// response for it.
			ReplicationManager.SDFResponseTracker responseTracker = (ReplicationManager.SDFResponseTracker)m_responseHistory.getHistoryItem();
			// An empty, unsent response is recorded so that every request history item has a
			// matching response item.
			responseTracker.setResponse(new HashMap(), 0, Boolean.FALSE, 0, null);
			return REPLICATED_STATUS_NOT_REPLICATED;
		} else {
			if (!indicator.m_okStatus){
				// there was a recovery with replication disabled, so we let the standby know that it needs to 
				// request Deep Sync information with the next request
				updateReplicationStateDeepSync();
				// After a recovery with replication disabled, the deep sync start data replaces
				// the log data, and the state is reset to "nothing replicated" beforehand.
				return sendData(m_activeStorage.startDeepSync(), requestID);
			} else {
				indicator.m_syncLog = standbyMustSyncLogData(requestedLogID, indicator);
			}			
			return sendData(indicator, requestID);
		}
	}

	private synchronized void updateReplicationStateDeepSync(){
		m_stateManager.stateDirty(true);
		// -1 means no log ID is known to be replicated, so any waitForLogReplication caller sees
		// its ID as not yet replicated.
		m_nextLogIDToReplicate = UNKNOWN_LOG_ID;
		// Wakes threads in waitForLogReplication so they re-evaluate their conditions.
		notifyAll();
		return;
	}
	
	/**
	 * Returns a boolean value that is true if the standby needs to sync transaction start whose start log data has been 
	 * been skipped (replicated)
	 * @param requestedLogID
	 * @param indicator
	 * @return
	 * @throws IOException
	 */
	private synchronized boolean standbyMustSyncLogData(
			long requestedLogID,
			ReplicationManager.ReplicationDataIndicator indicator)
			throws IOException {
		// The test here is to see if the data we are currently aware of that needs to be replicated has
		// ever ended a transaction, and if it does, has any transaction that ended within it ever had its
		// start replicated.  If NO on either count, the Passive does not need to try and maintain these 
		// transactions in memory for the purpose of deep sync.
		// For our transaction(s), we know that we are sending transaction logs from our file's
		// start, since that is where the standby is sitting. Thus, if there is a transaction end
		// that the standby knows about, we don't send its transaction log data, but do send
		// the transaction's sync.  If there are transaction ends further up in the future of what
		// the standby knows about, (i.e. not sent in this batch), we send its log data. We cant send
		// the data here for real, since that would break ordering of events in the file we'd create, but
		// we can tell the standby that it will exist under this condition.
		boolean transEndLargeThanDataStartExists = m_activeStorage.getIDAfterLastTransEnd() > requestedLogID;
		// True only when some transaction end lies beyond the requested ID and the largest known
		// end falls within this batch. For example, with requestedLogID 100, a length of 50 and
		// m_IDAfterLargestTransEnd 140, the result is true if the storage reports an end beyond
		// 100.
		return transEndLargeThanDataStartExists &&
			m_IDAfterLargestTransEnd <= requestedLogID + indicator.m_dataLength;
	}

	private synchronized void updateReplicationState(long requestedLogID){
		// record that all transaction logs are sync'd up to this point, so no more waits need to happen
		// for all of them. 
		m_stateManager.stateDirty(requestedLogID < m_IDAfterLargestTransEnd);
		// Because a request for an ID means the standby holds everything before it, this value
		// only moves forward except on a deep sync reset.
		m_nextLogIDToReplicate = requestedLogID;
		notifyAll();
	}
	
	/**
	 * Computes the dirty flag that should be sent to the standby about its copy of files after this 
	 * call. The primary computes this flag as being true if the file we are synchronizing on the standby would
	 * be left in a state where the last (new) IO in the file on the Standby after our sync will not have its last
	 * completed transaction ending before the end of this file, as is the case in its last completed IO on 
	 * Active
	 * @param indicator
	 * @return
	 */
	private synchronized boolean willRemainDirtyWhenDataGetThere(
			ReplicationManager.ReplicationDataIndicator indicator) {
		// this test denotes that not the entire batch we will send will be repliacted into the tail
		// of the file on the standby
		boolean tellStandbyItsDirty = indicator.m_dataID + indicator.m_dataLength < m_IDAfterLargestTransEnd;
		// the standby will execute a sync if it is told it is no longer dirty. Otherwise, it will not
		// actually do a sync call. Thus, we need to know if we need to do sync goin out just before 
		// waiting for the standby to replicate, and if it will be the case that we will have sent data
		// that wasnt synced, but which the standby should know by then that it has been written.
		// 1. we have told the standby it was dirty, then we know if the last thing we told it was dirty
		// was more data than we are sending now, then it won't think its clean when it gets what's coming
		// now, so we have synced this data.
		m_toldStandbyItsNotDirty = !tellStandbyItsDirty;
		return tellStandbyItsDirty;
	}
	
	private int sendData(ReplicationManager.ReplicationDataIndicator indicator, long requestID) {
		// if the last transaction start sent was for a transaction whose end came before the end of the batch
		// we will send, this means the n, when the standby processes it, it will have written everything related
		// to transactions that ended during this file, and it will have been eliminated from its deep sync log.
		// That is, if there are further notes in the file after this batch, then we have already told it 
		// about any un-replicated start-only transactions for those remaining notes.  Except that an N1 that is
		// part of this batch, which will end in an N2 that we send later could not have had that N2 sent yet,
		// since that would have forced the N2 into the batch we are currently sending. 
		indicator.m_requestID = requestID;
		if (!indicator.m_logData){
			// A message carrying no log data always leaves the standby dirty.
			indicator.m_dirtyFlag = true;
			m_toldStandbyItsNotDirty = false;
		} else {
			indicator.m_dirtyFlag = willRemainDirtyWhenDataGetThere(indicator);
		}
		HashMap indicatorMap = indicator.toHashmap();
		try {
			// Any IOException here is absorbed and reported as NOT_REPLICATED, so it never reaches
			// the request thread's shutdownState path.
			m_commManager.sendReplicationMessage(indicatorMap, indicator.m_buffer, indicator.m_dataOffset, indicator.m_dataLength);
			// register that a response has been sent
			ReplicationManager.SDFResponseTracker responseTracker = (ReplicationManager.SDFResponseTracker)m_responseHistory.getHistoryItem();
			responseTracker.setResponse(indicatorMap, indicator.m_dataLength, Boolean.TRUE, 0, null);
			return REPLICATED_STATUS_REPLICATED;
		} catch (IOException e) {
			ReplicationManager.SDFResponseTracker responseTracker = (ReplicationManager.SDFResponseTracker)m_responseHistory.getHistoryItem();
			responseTracker.setResponse(indicatorMap, indicator.m_dataLength, Boolean.FALSE, 0, e.toString());
			Tracer.TRACE("ActiveStorageManager send data request ID "+requestID+" failed");
			Tracer.TRACE(e);
			return REPLICATED_STATUS_NOT_REPLICATED;
		}
	}

	void close() throws IOException {
		Tracer.TRACE("ActiveStorageManager close storage");
		// The closed flag is set under the monitor and waiters are notified, so
		// waitForLogReplication exits promptly.
		synchronized(this) {
			m_closed = true;
			notifyAll();
		}
		m_requestHandler.close();
		// Always repair needs to interrupt any data waiting, so that the repair request can be executed quickly.
		// We won't do this when repairing after a flush error. In this case rop will only set m_expectRepair(to true)
		// but not set m_failed(to true). I.e., waiting data request end happens only when there is going to be a new
		// active node, either after a spontaneous crash or after a repair failure.
		if(m_activeStorage != null && m_open) {
			// Only called after a successful open, because before that the storage has not been
			// opened.
			m_activeStorage.stopRecoveryCloseImmediately();
		}
		
	}

	// each request will be handled independently of each other, but not asynch, to mirror requests sent 
	// from rop
	void setRequest(HashMap request) {
		m_requestHandler.setRequest(request);
	}

	private int handleRequest(HashMap request) throws IOException, InterruptedException {
		// register the request
		ReplicationManager.SDFRequestTracker requestTracker = (ReplicationManager.SDFRequestTracker)m_requestHistory.getHistoryItem();
		requestTracker.setRequest(request);
		
		// The request map must contain all of the keys read below. A missing key or a wrong type
		// throws a runtime exception, which the handler thread only traces.
		if (((Boolean) request.get("REQUEST_LOG_DATA")).booleanValue()) {
			return handleLogRequest(((Long) request.get("REQUEST_DATAID")).longValue(),
					((Long) request.get("REQUEST_ID")).longValue(), 
					((Long) request.get("REQUEST_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION")).longValue());
		} else {
			// register that a deep sync is in progress
			updateReplicationStateDeepSync();
			// just send the deep sync info and return
			ReplicationManager.DeepSyncRequest deepSyncReq = new ReplicationManager.DeepSyncRequest(request);
			return sendData(m_activeStorage.getDeepSyncData(deepSyncReq), deepSyncReq.m_requestID);
		}
	}

    synchronized void peerAccessible(boolean accessible) {
		Tracer.TRACE("ActiveStorageManager peer accessible "+accessible);
		m_peerAccessible = accessible;
		notifyAll();
    }
    

    private static long MAX(long l1, long l2) {
        return l1 > l2 ? l1 : l2;
    }
    
    public synchronized int waitForLogReplication(long afterTransEndLogID) {
        long starttime = System.currentTimeMillis(); // timeout is for replication, pre shutdown uses
        								// the override below to make the impact immediate, so we don't have
    									// to wait a minute for each transaction that is still running.
        long interveningTime = 0; // might have problems if waiting within seconds of Long max
        // During pre-shutdown the budget is 0, so the loop is skipped and the call returns
        // immediately with the current replication status.
        long timetowait = m_preShutdown ? 0 : m_waitForReplicationTimeoutMillis;
        
        // register that we are waiting for this log to be replicated
        ReplicationManager.SDFTransactionTracker transactionTracker = (ReplicationManager.SDFTransactionTracker)m_transactionHistory.getHistoryItem();
        transactionTracker.waitingTransaction(
        		afterTransEndLogID, starttime, timetowait, m_peerAccessible, m_nextLogIDToReplicate, 
        		m_stateManager.isActiveDirty(), m_toldStandbyItsNotDirty);
        // if we know the file is clean on the standby, then we don't need to wait for the txn to be caught up with
        // until we tell the standby that its not clean; if we are shutting down, it is not going to happen
        while (m_peerAccessible && !m_closed && (timetowait > 0) && 
                needToWaitForStandbyToReplicate(afterTransEndLogID, m_nextLogIDToReplicate) &&
        		(!m_stateManager.isActiveDirty() || m_toldStandbyItsNotDirty) &&
        		!m_stateManager.shuttingDown()){
                        	
        	try {
				// The 1 second timeout bounds each wait, so conditions changed without a notify,
				// such as shuttingDown, are still noticed.
				wait(1000); // put in a timeout, as a safeguard to catching 
			} catch (InterruptedException e) {
				Tracer.TRACE(e);
			} 
        	 // Elapsed time since the previous pass is subtracted each pass, so the total
        	 // deducted tracks real time. For example, after passes at 1 s and 2 s, 2 s
        	 // has been deducted.
        	 long now = System.currentTimeMillis();
        	 interveningTime = now - starttime;
        	 starttime = now;
        	 timetowait -= interveningTime;
        }
        // Records the largest transaction end seen, whether or not it was replicated, for later
        // dirty checks.
        m_IDAfterLargestTransEnd = MAX(m_IDAfterLargestTransEnd, afterTransEndLogID);
        // An ID equal to the next ID to replicate counts as replicated.
        boolean wasNotReplicated = afterTransEndLogID > m_nextLogIDToReplicate;
		transactionTracker.doneWaitingTransaction(wasNotReplicated);
		if (wasNotReplicated){
			// Mark that one of our files on the standby is dirty. This will cause us to get 
			// a deep sync request once we are in communication again, to determine if the standby's
			// log is corrupt, and to fix up the data in our log to turn back time to the standby, so
			// that after its false recovery, the file it recovered from(!!) will still be up-to-date
			// with us. This is the price we pay for recovering from our log (this last transaction)
			// to produce our state, and not having the standby recover from all of its log in the same
			// way we did.
			m_stateManager.stateDirty(true);
			return REPLICATED_STATUS_NOT_REPLICATED;
		}
		return REPLICATED_STATUS_REPLICATED;
    }

	private static boolean needToWaitForStandbyToReplicate(long afterTransEndLogID, long nextLogIDToReplicate) {
		return (afterTransEndLogID > nextLogIDToReplicate) && 
			// we don't wait on the standby for the last transaction end in a batch that was sent. This 
			// won't be replicated, but transaction replication timeout would always occur if we waited, so
			// we don't
			((nextLogIDToReplicate % LogPage.PAGE_LENGTH != 0) || 
			(nextLogIDToReplicate + 8 != afterTransEndLogID));
	}


		
	
    /**
     * 
     * Deals with requests from the peer storage for data on multiple files in the underlying storage we are 
     * replicating.
     * 
     * Requests from the peer may not arrive in a reasonable amount of time to meet the precision 
     * required by rop. It is not at all liekly that any misestimations that cause timeouts to occur 
     * would be fixed by sending the requests on multiple different threads. And, messages to the 
     * standby won't self-interleave, since we handle requests serially. Thus, this thread can just do
     * repairs inline, and then if data requests occur, we can be certain they happen in order.
     *
     *
     */
    private class RequestHandler extends Thread {
        HashMap m_request = null;
        boolean m_closing = false;
        boolean m_open = false;

        RequestHandler() {
            super("ActiveStorageManager.RequestHandler Thread");
            setDaemon(true);
            start();
        }

        synchronized void openned() {
        	m_open = true;
			notifyAll();
        }
        
        synchronized void setRequest(HashMap request) {
			m_request = request;
			// any outstanding wait for data in a repair will be interrupted immediately
			// from the start of the recovery, up to the actual execution of the recovery
			// operation. Within that operation , the interrupt might not end the wait
			// in time for the repair to proceed. To make sure that any early wait interrupts
			// are not not ignored, we make the next wait (which might be the one executed
			// inside the recovry operation) proceed as if it has already been interrupted.
			if (m_open && !m_closing){
				// Only interrupts the storage once it is open and not closing, because
				// m_activeStorage is set only during open().
				m_activeStorage.stopWaitingForData();
			}
			// A newer request overwrites an unprocessed one, because only one request is held at a
			// time.
			notifyAll();
        }

        private synchronized void resetRequest() {
            m_request = null;
        }

        private synchronized void waitForRequest(){
            // Blocks until open even when closing, so a close before open leaves the thread
            // waiting until openned() is called.
            while ((m_request == null && !m_closing) || !m_open){
                try {
                    wait();
                }
                catch(InterruptedException e){
                    Tracer.TRACE(e);
                }
            }
        }
        
        private synchronized void close() {
            m_closing = true;
    		if(m_activeStorage != null && m_open) {
    			m_activeStorage.stopWaitingForData();
    		}
            notifyAll();
        }

        private synchronized boolean isClosing() {
            return m_closing;
        }

        public void run() {
            while (true) {
                waitForRequest();
                if (isClosing())
                    break;
                try {
                    // The request is taken and cleared before handling, so a request set during
                    // handling is kept for the next pass.
                    HashMap req = m_request;
                    resetRequest();
                    handleRequest(req);
                }
                catch(IOException e){
                    Tracer.TRACE(e);
                    if (!isClosing()){
                        // An I/O failure outside closing is treated as fatal to the replication
                        // state.
                        m_stateManager.shutdownState(e);
                    }
                } catch (InterruptedException e) {
					// is ok, just ignore it.
					Tracer.TRACE(e);
				} catch(Throwable t) {
					Tracer.TRACE(t);
				}
            }
        }
        
    }

	void printState(StringBuffer buffer) {
		m_requestHistory.appendHistory(buffer);
		m_responseHistory.appendHistory(buffer);
		m_transactionHistory.appendHistory(buffer);
	}
}
