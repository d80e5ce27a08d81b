package com.bradetec.mtstorage.replication;

import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.StorageFileDoesNotExistException;
import com.bradetec.mtstorage.impl.Storage;
import com.bradetec.mtstorage.replication.util.Tracer;
import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IStateWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The ReplicationManager creates and closes the PSE replication environment.
 */
public final class ReplicationManager
{
	private static final String FAILURE_DETECT_TIMEOUT_PARAMETER = "REPLICATION_FAILURE_DETECTION_TIMEOUT";
	private static final Integer FAILURE_DETECT_TIMEOUT_DEFAULT = new Integer(0);

	// Response fields
	static final String RESPONSE_DATA_ID = "RESPONSE_DATA_ID";
	static final String RESPONSE_REQUEST_ID = "RESPONSE_REQUEST_ID";
	static final String RESPONSE_DEEPSYNC_CHECKPOINT_ID = "RESPONSE_DEEPSYNC_CHECKPOINT_ID";
	static final String RESPONSE_DEEPSYNC_OLDEST_NEEDED_NOTE = "RESPONSE_DEEPSYNC_OLDEST_NEEDED_NOTE";
	static final String RESPONSE_FIRST_PAGE_END_NOTE_POINTER = "RESPONSE_FIRST_PAGE_END_NOTE_POINTER";
		// Encoded as Integer.
		// This value can be null, if so this whole entry is omitted.
	static final String RESPONSE_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION = "RESPONSE_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION";
	static final String RESPONSE_FLAGS = "RESPONSE_FLAGS";
		// Encoded as an integer containing zero or more of bits RESPONSE_DIRTY_FLAG, RESPONSE_LOG_DATA_FLAG,
		// RESPONSE_DEEP_SYNC_LOG_DATA_FLAG and RESPONSE_SYNC_LOG_FLAG.
	private static final int RESPONSE_DIRTY_FLAG          = 1;
	private static final int RESPONSE_LOG_DATA_FLAG       = 2;
	private static final int RESPONSE_DEEP_SYNC_LOG_DATA_FLAG  = 4;
	private static final int RESPONSE_SYNC_LOG_FLAG       = 16;

	// Request fields
	static final String REQUEST_ID = "REQUEST_ID";
	static final String REQUEST_LOG_DATA = "REQUEST_LOG_DATA";
		// Encoded as a boolean
	static final String REQUEST_DATAID = "REQUEST_DATAID";
	static final String REQUEST_DEEPSYNC_OLDEST_NEEDED_NOTE = "REQUEST_DEEPSYNC_OLDEST_NEEDED_NOTE";
	static final String REQUEST_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION = "REQUEST_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION";

	// Possible results of sending data
	static final int DATA_SENT_RESULT = 0;
	static final int DATA_SEND_FAILED_RESULT = 1;

	private StateManager m_stateManager;

	private AbstractCommunicationManager m_commManager;
	private ActiveStorageManager m_activeStorageManager;
	private StandbyStorageManager m_standbyStorageManager;
	private boolean m_peerAccessible;
	private StateHandler m_stateHandler;

	private String m_dbName;
	private HashMap m_storageParameters;
	private HashMap m_savedRequest;	// Last unfullfilled request handed off from comm connection

	private boolean m_closing;
	private boolean m_thisPrimary; //Used to name the peer role in messages

	private ReplicationStateHandler m_callerListener;

	private IDiagnosticsContext m_diagnosticsContext;

	static final int HISTORY_SIZE = 20;

	/**
	 * Provide a simple standalone test setup.
	 * With an argument of "create" a new primary.odb is created, with "update" its objects are updated.
	 * Otherwise this sets up a replication instance on the local host for testing; an argument of
	 * "primary" makes it the primary, any other argument the backup. The argument is also used as DB name.
	 */
	static public void main(String[] args)
	throws Exception
	{
		final String PRIMARY_STORAGE_NAME = "primary.odb";

		if ( args[0].equals("create") )
		{
			IStorage storage = new Storage();
	
			storage.open(PRIMARY_STORAGE_NAME, true, new HashMap());
			storage.close();

			return;
		}
		else if(args[0].equals("update")){
			IStorage storage = new Storage();
			
			storage.open(PRIMARY_STORAGE_NAME, false, new HashMap());
			System.out.println("START UPDATING");
			TestCreateStorage.updateObjects(storage, 0);
			System.out.println("END UPDATING");
			storage.close();

			return;
		}
	
		final boolean primary = args[0].equals("primary");

		//Prepare data's for HashMap commConfigs	---------------
		HashMap commConfig = new HashMap();
			//protocol
		commConfig.put("PROTOCOL", "TCP");
			//this host
		commConfig.put("PRIMARY_HOST", "localhost");
			//this host weight
		commConfig.put("WEIGHT", new Integer(1));
			//this host port
		commConfig.put("PRIMARY_PORT", new Integer(2506));
			//counterpart host
		commConfig.put("BACKUP_HOST",  "localhost");
			//counterpart port
		commConfig.put("BACKUP_PORT",  new Integer(2507));
			//reconect frequency
		commConfig.put("RECONNECT_FREQUENCY", "10");

		//Fill HashMap for comm init
		HashMap[] commConfigs = new HashMap[1];
		commConfigs[0] = commConfig;
		//end data's for HashMap commConfigs ---------------

		//Prepare data's for HashMap storageParameters ------
		HashMap storageParameters = new HashMap();
			//ping period
		storageParameters.put("REPLICATION_PING_INTERVAL", new Integer(30));
			//Retry period
		storageParameters.put("REPLICATION_RETRY_INTERVAL", new Integer(180));

		ReplicationStateHandler testStateListener = new TestReplicationStateHandler();

		ReplicationManager repManager = null;
		
		// The first argument also names the database, as "primary.odb" or, for example,
		// "backup.odb".
		repManager = new ReplicationManager(new TestReplicationController(), testStateListener, args[0] + ".odb",
											storageParameters, false, primary, false, false,
											commConfigs);
		
		// Gives the managers time to connect before the primary starts changing objects.
		Thread.sleep(2000);

		if(primary){
			System.out.println("createDeleteLoop");
			TestCreateStorage.createDeleteLoop(repManager.getActiveStorage());
		}
		
		// Keeps the process alive, since the replication threads are daemon threads.
		Thread.sleep(2000000000L);
	}

	/*
		Sets tracing on for all trace messages, and optionally for code location tracing also.
	*/
	public static void setTracing(boolean trace, boolean trace_verbose)
	{
		Tracer.setTrace(trace, trace_verbose);
	}

	/**
	 * Replication manages the handling of all replication, creating and closing the appropriate
	 * standby or active storage managers.
	 *
	 * @param callerListener  The PSE listener object; should be a ReplicationStateHandler
	 */
	public ReplicationManager(ReplicationController controller, ReplicationStateHandler callerListener, String dbName,
							  HashMap storageParameters, boolean createNew, boolean thisPrimary, boolean startActive, boolean autoDualActiveResolve,
							  HashMap[] channelConfigs)
	throws IOException
	{
		ReplicationDiagnostics replicationDiagnostics = new ReplicationDiagnostics();
		/* register replication diagostics provider */
		m_diagnosticsContext = replicationDiagnostics.register();

		m_thisPrimary = thisPrimary; //Assign value as a flag that this Replication manager ran as PRIMARY

		// Checked before any database file is touched, so a bad configuration leaves the disk
		// unchanged.
		if ((channelConfigs == null) || (channelConfigs.length == 0)){
			throw new IOException("At least one replication connection must be configured.");
		}

		//Get failure detection timeout
		Integer detectionFailureTimeout = (Integer)storageParameters.get(FAILURE_DETECT_TIMEOUT_PARAMETER);
		// A missing timeout means 0 is handed to the state manager.
		if (detectionFailureTimeout == null)
		{
			detectionFailureTimeout = FAILURE_DETECT_TIMEOUT_DEFAULT;
		}

		m_closing = false;

		// Only the primary may create the database; the backup always gets its data from the peer.
		if (createNew && !thisPrimary){
			throw new IOException("The backup instance cannot create a new database");
		}

		m_dbName = dbName;
		m_storageParameters = storageParameters;
		m_peerAccessible = true;

		//Create "utility" storage instance used to access the database files.
		IStorage baseStorage = new Storage();
		IReplicatedStorage storage = (IReplicatedStorage)baseStorage;

		//Check whether db exists
		boolean dbExists = storage.dbExists(m_dbName);
		// Creating over an existing database is refused rather than overwriting it.
		if (dbExists && createNew){
			throw new StorageFileDoesNotExistException(m_dbName + " already exists");
		}

		// Without a database and without createNew, only a non-active start may go on, with data
		// copied from the peer.
		if (!dbExists && !createNew && startActive){
			throw new StorageFileDoesNotExistException(m_dbName + " does not exist; cannot start active");
		}

		if (!dbExists && createNew){
			//Create new db
			IStorage newStorage = new Storage();

			newStorage.open(m_dbName, true, new HashMap());
			newStorage.close();

			//Updates dbExists 
			dbExists = true;

		}

		//Get information necessary for ctor of StateManager
		short persistentReplicationState = (short)0;
		long dbTimestamp = 0;

		if (dbExists){
			//Check whether a backup of this database is in progress.
		    storage.checkWhetherMiddleOfBackup(dbName);

			//Fetch replication state
			persistentReplicationState =
					storage.getPersistentReplicationState(m_dbName);
			//Fetch db timestamp
			dbTimestamp =
					storage.getCreationTimestamp(m_dbName, storageParameters);
		}else{

			// Uninitialized storage state
			persistentReplicationState = StateManager.DEEP_SYNCHRONIZING_STANDBY;
			String peerRole = thisPrimary ? "BACKUP" : "PRIMARY";
			callerListener.newMessage("Storage is uninitialized, data will be copied from "+ peerRole, false);
		}

		//Construct state manager
		m_stateManager = new StateManager(controller, thisPrimary,
										  startActive, dbTimestamp, autoDualActiveResolve,
										  persistentReplicationState, detectionFailureTimeout.intValue());

		//If we were active at the last shutdown, we assume that we must be active again.
		boolean wasActive = (persistentReplicationState == StateManager.ACTIVE_CLEAN) ||
							(persistentReplicationState == StateManager.ACTIVE_DIRTY);


		//Construct protocoll driver
		IMessageHandler messageHandler = m_stateManager.getMessageHandler();
		ReplicationMessageHandler handler = new ReplicationMessageHandler();

		boolean activeAtStart = (wasActive || startActive);
		// handler sends incoming data and requests to this manager, while messageHandler belongs
		// to the state manager.
		m_commManager = new BlackbirdCommunicationManager(messageHandler, handler, thisPrimary, activeAtStart);
		m_commManager.addListener(new CommListener());	// Add listener for connection events
		m_commManager.addListener(m_stateManager.getCommHandler());	// Add listener for management
		// Listeners are added before open() and announceInitialState(), so no early connection
		// event or state is lost.
		m_stateManager.addListener(m_commManager.getStateReporter());	// And message passing the other way

		m_stateHandler = new StateHandler();	// Local state management too
		m_stateManager.addListener(m_stateHandler);

		m_callerListener = callerListener;
			// Add our listener, it will pass on to caller listener.
		m_stateManager.addListener(new CallerListener());

		//Initialize driver
		m_commManager.open(channelConfigs,m_storageParameters);

		//Tell state handler to start establishing
		m_stateManager.announceInitialState();
	}

	/**
	 * Return the instance of the active storage, if any, else null.
	 */
	synchronized public IStorage getActiveStorage()
	{
		if ( m_activeStorageManager != null )
			return m_activeStorageManager.getStorage();
		else
			return null;
	}

	//
	// Close the standby storage manager, open a new active storage manager and hand it
	// any request saved in the meantime.
	//
	private void openActive()
	{
		try
		{
			// Throws if an active storage manager still exists, so a second activation without a
			// standby phase in between fails into the IOException branch and shuts down.
			closeStandby(true);
			// Open the active storage
			m_activeStorageManager.open(m_dbName, m_storageParameters, m_commManager, m_stateManager, m_peerAccessible);
			// Must come after open(), so a request saved while no active manager existed reaches
			// an opened one.
			setDelayedRequest();
		}
		catch(IOException e)
		{
			Tracer.TRACE(e);
			m_stateManager.shutdownState(e);
		}
		catch(Exception e)
		{
			Tracer.TRACE(e);
		}
	}

	//
	// Put whatever is currently saved as request handed into our connection into
	// the active storage manager.
	// Synchronized because the saved request is also set by handleRequest().
	//
	private synchronized void setDelayedRequest()
	{
		// There has been a request saved while there was no active storage manager,
		// now it's time to honour the request
		if ( m_savedRequest != null )
		{
			m_activeStorageManager.setRequest(m_savedRequest);
			m_savedRequest = null;
		}
	}

	//
	// Close any storage managers, open a new standby storage manager and send its initial request.
	//
	private void openStandby()
	{
		try
		{
			// Both closes run under one lock so handleData() and handleRequest() never see the
			// swap half done; the slow open below runs outside it.
			synchronized(this){
				// Create the standby storage manager
				closeStandby(false);
				// closeStandby(false) has to run first, otherwise closeActive(true) would find the
				// old standby and throw.
				closeActive(true);
			}

			m_standbyStorageManager.open(m_dbName, m_storageParameters, m_stateManager, m_commManager);
			m_standbyStorageManager.sendInitialRequest();
			
		}
		catch(IOException e)
		{
			Tracer.TRACE(e);
			m_stateManager.shutdownState(e);	
		}
		catch(Exception e)
		{
			Tracer.TRACE(e);
		}
		catch(Throwable t)
		{
			Tracer.TRACE(t);
		}
	}

	//
	// A data message has arrived negotiated via the ReplicationMessageHandler instance.
	// It shall be passed on to the standby storage manager.
	//
	private synchronized void handleData(HashMap msgProperties, byte[] data, int dataOffset, int dataLength)
	{
		try
		{
			if ( m_standbyStorageManager != null )
				m_standbyStorageManager.setData(msgProperties, data, dataOffset, dataLength);
		}
		catch(Exception e)
		{
			Tracer.TRACE(e);
		}
	}

	//
	// A request has arrived negotiated via the ReplicationMessageHandler instance.
	// It shall be passed on to the active storage manager, or if we do not have one (yet),
	// saved until we have one.
	//
	private synchronized void handleRequest(HashMap msgProperties)
	{
		try
		{
			if ( m_activeStorageManager != null )
				m_activeStorageManager.setRequest(msgProperties);
			else
				m_savedRequest = msgProperties;
		}
		catch(Exception e)
		{
			Tracer.TRACE(e);
		}
	}

	/**
	 * Synchronized because it sets m_activeStorageManager to null, which is used during handling of new data tranferred.
	 */
	synchronized private void closeActive(boolean createStandby)
	throws IOException
	{
		if ( m_activeStorageManager != null )
		{
			m_activeStorageManager.close();
			m_activeStorageManager = null;
		}
		if ( createStandby )
		{
			if ( m_standbyStorageManager != null )
				throw new IOException("ERROR: Try to create a new m_standbyStorageManager when one already exists");
			m_standbyStorageManager = new StandbyStorageManager(m_diagnosticsContext);
		}
	}

	/**
	 * Synchronized because it sets m_standbyStorageManager to null, which is used in handleData()
	 */
	synchronized private void closeStandby(boolean createActive)
	throws IOException
	{
		if ( m_standbyStorageManager != null )
		{
			m_standbyStorageManager.close();
			m_standbyStorageManager = null;
		}
		if ( createActive )
		{
			if ( m_activeStorageManager != null )
				throw new IOException("ERROR: Try to create a new m_activeStorageManager when one already exists");
			m_activeStorageManager = new ActiveStorageManager(m_diagnosticsContext);
		}
	}

	/**
	 * Synchronized because it reads the storage managers, which are replaced by other threads.
	 */
	synchronized private void peerAccessible(boolean ok)
	{
		// Report reestablished communications
		if ( !m_peerAccessible && ok && m_callerListener != null )
		{
			String peerRole = m_thisPrimary ? "BACKUP" : "PRIMARY";
			m_callerListener.newMessage("(Re)Established access to the " + peerRole + " replication peer", false);
		}

		m_peerAccessible = ok;
		// Tell active storage manager about the change
		if ( m_activeStorageManager != null )
			m_activeStorageManager.peerAccessible(ok);
		// When the peer is reachable and the state manager is in a standby state, (re)start the standby.
		if ( ok && m_stateManager.inAnyStandby() )
			m_stateHandler.startStandby();
	}

	/**
	 * Initiate shutdown.
	 */
	void shutdown(String reason)
	{
		m_stateManager.shutdownState(reason);
		// Reporting to caller will be done by caller listener.
	}

	//
	// Close down the ReplicationManager and its comm connection.
	//
	public void close()
	throws IOException
	{
		// Set first so the state handler stops starting new storage managers while they are being
		// closed.
		m_closing = true;

		// Standby before active, then communication last, so no data or request arrives for a
		// manager that has already gone.
		closeStandby(false);
		closeActive(false);
		m_commManager.close();
	}

	public static final class ReplicationDataIndicator
	{
		public boolean m_okStatus;

		public boolean m_dirtyFlag;
		public boolean m_logData;
		public boolean m_deepSyncLogData;
		public boolean m_syncLog;
		public long m_dataID;
		public long m_requestID;
		public long m_deepSyncCheckpointID;
		public Integer m_firstPageEndNotePointer;	// May be null
		public long m_deepSyncOldestNeededNote;
		public long m_deepSyncLastNoteWrittenAfterPageReplication;
		public byte[] m_buffer;
		public int m_dataOffset;
		public int m_dataLength;
	
		public ReplicationDataIndicator()
		{
		}
	
		ReplicationDataIndicator(HashMap map)
		{
			// Every field but the first-page pointer must be present; a missing one throws
			// NullPointerException on unboxing.
			m_dataID = ((Long)map.get(RESPONSE_DATA_ID)).longValue();
			m_requestID = ( (Long)map.get(RESPONSE_REQUEST_ID) ).longValue();
			m_deepSyncCheckpointID = ( (Long)map.get(RESPONSE_DEEPSYNC_CHECKPOINT_ID) ).longValue();
			m_deepSyncOldestNeededNote = ( (Long)map.get(RESPONSE_DEEPSYNC_OLDEST_NEEDED_NOTE) ).longValue();
			// Stays null when toHashmap() left the entry out.
			m_firstPageEndNotePointer = (Integer)map.get(RESPONSE_FIRST_PAGE_END_NOTE_POINTER);
			m_deepSyncLastNoteWrittenAfterPageReplication = ( (Long)map.get(RESPONSE_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION) ).longValue();
			// Bit 8 has no flag; other bits are ignored. For example flags 19 = 16+2+1 gives
			// sync-log, log-data and dirty.
			int flags = ((Integer)map.get(RESPONSE_FLAGS)).intValue();
	
			m_dirtyFlag = (flags & RESPONSE_DIRTY_FLAG) != 0;
			m_logData = (flags & RESPONSE_LOG_DATA_FLAG) != 0;
			m_deepSyncLogData = (flags & RESPONSE_DEEP_SYNC_LOG_DATA_FLAG) != 0;
			m_syncLog = (flags & RESPONSE_SYNC_LOG_FLAG) != 0;
		}
	
		HashMap toHashmap()
		{
			HashMap map = new HashMap();
	
			map.put(RESPONSE_DATA_ID, new Long(m_dataID));
			map.put(RESPONSE_REQUEST_ID, new Long(m_requestID));
			map.put(RESPONSE_DEEPSYNC_CHECKPOINT_ID, new Long(m_deepSyncCheckpointID));
			map.put(RESPONSE_DEEPSYNC_OLDEST_NEEDED_NOTE, new Long(m_deepSyncOldestNeededNote));
			map.put(RESPONSE_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION, new Long(m_deepSyncLastNoteWrittenAfterPageReplication));
			// Left out when null, matching the optional read in the constructor.
			if ( m_firstPageEndNotePointer != null )
				map.put(RESPONSE_FIRST_PAGE_END_NOTE_POINTER, m_firstPageEndNotePointer);
			int flags = 0;
			if ( m_dirtyFlag )
				flags |=  RESPONSE_DIRTY_FLAG;
			if ( m_logData )
				flags |=  RESPONSE_LOG_DATA_FLAG; 
			if ( m_deepSyncLogData )
					flags |=  RESPONSE_DEEP_SYNC_LOG_DATA_FLAG; 
			if ( m_syncLog )
				flags |= RESPONSE_SYNC_LOG_FLAG; 
			// A round trip through the map constructor gives back the same four flags.
			map.put(RESPONSE_FLAGS, new Integer(flags));
			return map;
		}
	}

	public static final class DeepSyncRequest
	{
		public boolean m_logRequest;
		public long m_requestDataID;
		public long m_requestID;
		public long m_deepSyncOldestNeededNote;

		DeepSyncRequest(HashMap request)
		{
			// All four entries are required; a missing one or one of the wrong type throws when
			// unboxed.
			m_logRequest = ((Boolean)request.get(REQUEST_LOG_DATA)).booleanValue();
			m_requestDataID = ((Long)request.get(REQUEST_DATAID)).longValue();
			m_requestID = ((Long)request.get(REQUEST_ID)).longValue();
			m_deepSyncOldestNeededNote = ((Long)request.get(REQUEST_DEEPSYNC_OLDEST_NEEDED_NOTE)).longValue();
		}
	}

	//////////////////////////////////////////////////////////
	// These classes connect the communication layer to
	// the StateManager and the ActiveStorageManager, Standby Storage Manager
	private class ReplicationMessageHandler
	implements IMessageHandler
	{
		public void handleMessage(HashMap msgProperties, byte [] data, int dataOffset, int dataLength)
		{
			handleData(msgProperties, data, dataOffset, dataLength);
		}
	
		public void handleMessage(HashMap msgProperties)
		{
			handleRequest(msgProperties);
		}
	}

	private class CommListener
	implements ICommunicationStatusHandler
	{
	
		// from ICommunicationStatusHandler, ignored in this case
		public void permanentCommFailure(Exception e)
		{
		}
	
		// from ICommunicationStatusHandler
		public void connected(boolean ok)
		{
			peerAccessible(ok);
		}
	
		// from ICommunicationStatusHandler, ignored in this case
		public void reportException(String reporter, Exception e)
		{
		}
		
		// from ICommunicationStatusHandler, passed on to the caller
		public void reportEvent(String event, boolean warning)
		{
			// Events reach the caller with their warning flag unchanged.
			m_callerListener.newMessage(event, warning);
		}
	
	}

	// Persists each new state and starts the standby or active storage manager
	// in the background as the state requires.

	private class StateHandler
	implements IStateListener
	{
		private IReplicatedStorage m_storage;

		StateHandler()
		{
			IStorage baseStorage = new Storage();
			m_storage = (IReplicatedStorage)baseStorage;
		}

		public void stateComment(String comment)
		{
			/* do nothing */
		}
	
		/**
		 * Any Throwable from the active manager is traced and dropped, so shutdown still goes on.
		 */
		public void preShutdown()
		{
			// Let an open active storage manager prepare for the shutdown.

			if ( m_activeStorageManager != null )
			{
				try
				{
					m_activeStorageManager.preShutdown();
				}
				catch (Throwable t)
				{
					Tracer.TRACE(t);
				}
			}
		}
	
		public void newState(StateManager.State state, boolean toPeerOnly)
		{
			// For some states, we are to begin or end receiving data hadled to the storage backup instance

			if ( toPeerOnly  || m_closing )
				return;


			Tracer.TRACE("ReplicationManager reported " + state);

			//Persist current state, except for states 1 and 6
			try{
				short stateToPersist = 0;

				// The prepare flag is stripped before the filter, so a state that differs from 1
				// or 6 only by that flag is not persisted either, while the switch below still
				// sees the unstripped value.
				stateToPersist = StateManager.removePrepareFlag(state.m_currentState);
				// States 1 and 6 are never written, so the state read back at the next start is
				// the last one persisted before them.
				if((stateToPersist != StateManager.WAITING) &&
				   (stateToPersist != StateManager.SHUTTING_DOWN)){
					//Persist new state
					m_storage.setPersistentReplicationState(m_dbName, stateToPersist);
				}
			
			}catch(IOException e){
				
				Tracer.TRACE(e);
				m_stateManager.shutdownState(e);
			}

			//Go on
			switch(state.m_currentState){

			// Standby states
			case StateManager.STANDBY:
				// A move between 4 and 5, or from 517, keeps the standby already being opened;
				// only entering the standby group from elsewhere starts a new one.
				if ( (state.m_prevState != StateManager.SYNCHRONIZING_STANDBY) &&
					 (state.m_prevState != StateManager.DEEP_SYNCHRONIZING_STANDBY) )
				{
					startStandby();
				}
				break;

			case StateManager.SYNCHRONIZING_STANDBY:
				if ( (state.m_prevState != StateManager.STANDBY) &&
					 (state.m_prevState != StateManager.DEEP_SYNCHRONIZING_STANDBY) )
				{
					startStandby();
				}
				break;

			// 517 always restarts the standby, whatever the previous state was.
			case StateManager.DEEP_SYNCHRONIZING_STANDBY:
				startStandby();
				break;

			// Active states
			case StateManager.PREPARING_ACTIVE_DIRTY:
				// 1026 and 1027 form one active group; moving between them keeps the current
				// active storage manager.
				if ( state.m_prevState != StateManager.PREPARING_ACTIVE_CLEAN ){
					startActive();
				}
				break;

			case StateManager.PREPARING_ACTIVE_CLEAN:
				if ( state.m_prevState != StateManager.PREPARING_ACTIVE_DIRTY ){
					startActive();
				}
				break;

			default:
				break;
			}
		}

		private void startStandby()
		{
			// Start in the background; it may take a long time, 
			// so off to the background so all calls return ASAP.
			if ( m_closing )
				return;

			Tracer.TRACE("ReplicationManager startStandby");

			Thread t = new Thread("ReplicationManager.StateHandler Open Standby Thread")
			{
				public void run()
				{
					// openStandby() catches every Throwable, so this daemon thread never ends with
					// an uncaught exception.
					openStandby();
				}
			};
			t.setDaemon(true);
			t.start();
		}

		private void startActive()
		{
			if ( m_closing )
				return;

			Tracer.TRACE("ReplicationManager startActive");
			Thread t = new Thread("ReplicationManager.StateHandler Open Active Thread")
			{
				public void run()
				{
					openActive();
					// Runs even when openActive() failed and only traced, so the state manager is
					// never left waiting for activation.
					m_stateManager.activationDone();   // Notify the state manager after we're done.
				}
			};
			t.setDaemon(true);
			t.start();
		}
	
	}

	/**
	 * Test controller that always allows this instance to become active.
	 */
	static class TestReplicationController
	extends ReplicationController
	{
		public boolean allowedToGetActive()
		{
			return true;
		}
	}

	/**
	 * Maps the states of the state manager to the states reported to the caller's
	 * ReplicationStateHandler, and passes comments on.
	 */
	private class CallerListener
	implements IStateListener
	{
		/**
		 * Passes info on comment change to caller.
		 */
		public void stateComment(String comment)
		{
			// Comments are reported as warnings
			m_callerListener.newMessage(comment, true);
		}
	
		public void preShutdown()
		{
		}
	
		/**
		 * Passes on to caller the states it knows about, otherwise
		 * we do nothing.
		 */
		public void newState(StateManager.State state, boolean toPeerOnly)
		{
			if ( toPeerOnly )
				return;	// These will be ignored...

			// Internal state codes become caller codes: 3 to 1, 4 to 3, 5 to 4, 517 to 5; 2 stays
			// 2, 6 turns into a shutdown call, and all others are dropped.
			switch(state.m_currentState)
			{
			case StateManager.ACTIVE_DIRTY:
				m_callerListener.newState(ReplicationStateHandler.SYNCHRONIZING_ACTIVE);
				break;
		
			case StateManager.ACTIVE_CLEAN:
				m_callerListener.newState(ReplicationStateHandler.ACTIVE);
				break;
		
			case StateManager.STANDBY:
				m_callerListener.newState(ReplicationStateHandler.STANDBY);
				break;
		
			case StateManager.SYNCHRONIZING_STANDBY:
				m_callerListener.newState(ReplicationStateHandler.SYNCHRONIZING_STANDBY);
				break;

			case StateManager.SHUTTING_DOWN:
				m_callerListener.shutdownState(state.m_shutdownReason, state.m_shutdownException);
				break;

			case StateManager.DEEP_SYNCHRONIZING_STANDBY:
				m_callerListener.newState(ReplicationStateHandler.DEEP_SYNCHRONIZING_STANDBY);
				break;
		
			default:
				break;
			}
		}

	}


    /**
     * ReplicationStateHandler used by the standalone test.
     */
	static class TestReplicationStateHandler extends ReplicationStateHandler
    {
	}

	static final String NEWLINE = System.getProperty("line.separator");
	private static String[] OPERATIONS;

	static void printMap(HashMap map, StringBuffer buffer){
		Iterator it = map.keySet().iterator();
		while(it.hasNext()){
			Object key = it.next();
			Object value = map.get(key);
			buffer.append(key).
				   append(" ").
				   append(value).
				   append(NEWLINE);
		}
		buffer.append("------------------------------------------" +
					  NEWLINE);
	}




	protected static class SDFTransactionTracker{
		long				m_afterTransEndLogID;
		long				m_starttime = 0;
		long				m_timetowait;
		boolean				m_peerAccessible;
		long				m_nextLogIDToReplicate;
		boolean				m_isDirty;
		boolean				m_toldStandbyItsNotDirty;

		long				m_doneWaitingTime;	// Set when the wait is done
		Boolean				m_wasNotReplicated = null;	// null while waiting, true when not replicated, else false.

		void waitingTransaction
		(
			long afterTransEndLogID,
			long starttime,
			long timetowait,
			boolean peerAccessible,
			long nextLogIDToReplicate,
			boolean isDirty,
			boolean toldStandbyItsNotDirty
		){
			m_afterTransEndLogID	= afterTransEndLogID;
			m_starttime				= starttime;
			m_timetowait			= timetowait;
			m_peerAccessible		= peerAccessible;
			m_nextLogIDToReplicate	= nextLogIDToReplicate;
			m_isDirty				= isDirty;
			m_toldStandbyItsNotDirty= toldStandbyItsNotDirty;
			m_wasNotReplicated		= null;
		}

		void doneWaitingTransaction
		(
			boolean wasNotReplicated	//True unreplicated
		){
			// Setting m_wasNotReplicated marks the wait as over; waitingTransaction() sets it back
			// to null.
			m_wasNotReplicated = wasNotReplicated ? Boolean.TRUE : Boolean.FALSE;
			m_doneWaitingTime = System.currentTimeMillis();
		}

		public String toString(){
			StringBuffer buffer = new StringBuffer();

			buffer.append("afterTransEndLogID " + 
							m_afterTransEndLogID +
							NEWLINE
			);
			buffer.append("starttime " + 
							m_starttime + "UTC" +
							NEWLINE
			);
			buffer.append("timetowait " + 
							m_timetowait +
							NEWLINE
			);
			buffer.append("peerAccessible " + 
							m_peerAccessible +
							NEWLINE
			);
			buffer.append("nextLogIDToReplicate " + 
							m_nextLogIDToReplicate +
							NEWLINE
			);
			buffer.append("isDirty " + 
							m_isDirty +
							NEWLINE
			);
			buffer.append("toldStandbyItsNotDirty " + 
							m_toldStandbyItsNotDirty +
							NEWLINE
			);
			if(m_wasNotReplicated == null){
				buffer.append("TRANSACTION IS WAITING" +
								NEWLINE
				);
			}else{
				buffer.append("Time " +
								m_doneWaitingTime +
								(m_wasNotReplicated.booleanValue() ?
									" Done Waiting NOT REPLIACTED "
								:
									" Done Waiting WAS REPLIACTED "
								) +
								NEWLINE
				);
			}
			buffer.append("------------------------------------------");
			return buffer.toString();
		}

		/**
		 * Every slot is filled, so a history entry is never null when printed.
		 */
		static SDFTransactionTracker [] getCache(){
			SDFTransactionTracker [] cache = new SDFTransactionTracker[HISTORY_SIZE];
			for(int i = 0; i < HISTORY_SIZE;i++){
				cache[i] = new SDFTransactionTracker();
			}
			return cache;
		}
	};

	protected static class SDFResponseTracker{
		long					m_sendTime = 0;
		HashMap					m_response = null;
		Boolean					m_successfulSend;
		int						m_dataLength;
		long					m_psendingRequestID;
		String					m_errorMsg;

		SDFResponseTracker(){
		}

		void setResponse(
			HashMap response,
			int		dataLength,
			Boolean successfulSend,
			long	psendingRequestID,
			String  errorMsg

		){
			m_sendTime = System.currentTimeMillis();
			// A copy is kept so later changes to the caller's map do not alter the history.
			m_response = (HashMap)response.clone();
			m_dataLength = dataLength;
			m_successfulSend = successfulSend;
			m_psendingRequestID = psendingRequestID;
			m_errorMsg		    = errorMsg;
		}

		public String toString(){
			StringBuffer buffer = new StringBuffer();
			
			buffer.append("Send time " +
							m_sendTime + "UTC" +
							" Data length " +
							m_dataLength
			);
			if(m_successfulSend != null){
				buffer.append(m_successfulSend.booleanValue() ?
								" Successful send "
							:
								(
								 " Send failed with exception" +
								 " message " +
								 m_errorMsg
								)
				);
			}else{
				buffer.append(" Pending request ID " + 
							  m_psendingRequestID	 +
							  ""
				);
			}
			buffer.append(NEWLINE);

			printMap(m_response, buffer);

			return buffer.toString();
		}

		static SDFResponseTracker [] getCache(){
			SDFResponseTracker [] cache = new SDFResponseTracker[HISTORY_SIZE];
			for(int i = 0; i < HISTORY_SIZE;i++){
				cache[i] = new SDFResponseTracker();
			}
			return cache;
		}
	};

	protected static class SDFRequestTracker{
		long					m_receptionTime = 0;
		HashMap					m_request = null;
		Boolean					m_successfulSend;
		String					m_sendError;
		
		SDFRequestTracker(){
		}

		synchronized void setRequest(
			HashMap request,
			Boolean successfulSend,					 //Set when the response is sent only
			String  errorMsg	
		){
			m_receptionTime = System.currentTimeMillis();
			// A copy is kept so later changes to the caller's map do not alter the history.
			m_request = (HashMap)request.clone();
			m_successfulSend = successfulSend;
			m_sendError = errorMsg;
		}

		void setRequest(
			HashMap request
		){
			// A null send result shows the entry as a received request rather than a sent
			// response.
			setRequest(request, null, null);
		}

		public String toString(){
			StringBuffer buffer = new StringBuffer();

			buffer.append(m_successfulSend == null ? 
							" Reception time "
						 :
						  " Send time "
						 );

			buffer.append(m_receptionTime + "UTC");
			if(m_successfulSend != null){
				buffer.append(
						 m_successfulSend.booleanValue() ? " Successfully sent "
						 :
						 				   " Send failed: " 	+
										   m_sendError
						);
			
			}

			buffer.append(NEWLINE);

			printMap(m_request, buffer);

			return buffer.toString();
		}
		static SDFRequestTracker [] getCache(){
			SDFRequestTracker [] cache = new SDFRequestTracker[HISTORY_SIZE];
			for(int i = 0; i < HISTORY_SIZE;i++){
				cache[i] = new SDFRequestTracker();
			}
			return cache;
		}
	};

    /**
     * Both operations take no parameters, so their descriptors stay empty.
     */
    private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
    private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap(); 
    private static HashMap PARAM_DESCRIPTOR = new HashMap(); 

    static {	
        PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);

        // create operations array
        OPERATIONS = AbstractDiagnosticsProvider.toOpnameArray(PARAM_DESCRIPTOR);
    }

	/* 	ReplicationDiagnostics Provider class*/
	class ReplicationDiagnostics extends AbstractDiagnosticsProvider {

        ReplicationDiagnostics() {
            super("sonic.pse.replication");
        }

        public String describe() {
            return "Provides in-memory history tracking for PSE replication";
        }

        public void appendStateDump(String doiIDNotUsed, HashMap ParametersNotUsed, StringBuffer statusBuffer) {
            IStateWriter writer = null;

            try {
                writer = m_diagnosticsContext.getStateWriter();
                StringBuffer stateBuffer = new StringBuffer();
                
                // Both managers may be null while one is swapped for the other; this read takes no
                // lock.
                if ( m_activeStorageManager != null )
                	m_activeStorageManager.printState(stateBuffer);
                if ( m_standbyStorageManager != null )
                	m_standbyStorageManager.printState(stateBuffer);

                writer.write(stateBuffer.toString());
            }catch(Throwable t) {
                statusBuffer.append("ReplicationDiagnostics.appendStateDump() Failed to dump its state: " + t);
                return;
            }finally{
                if(writer != null)
                    writer.close();
            }
            // Reached only when the write succeeded; on failure the method returns inside the
            // catch.
            statusBuffer.append("PSE ReplicationDiagnostics state was written to file " + writer.getFilePath());
            writer.close();
        }

        public HashMap describeParameters(String operationName) {
            return (HashMap)PARAM_DESCRIPTOR.get(operationName);
        }

        public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer){
            /* do nothing */
        }

        public String[] getOperations(){
            return OPERATIONS;
        }
    }

}
