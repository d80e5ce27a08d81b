/*
 * Decides this storage node's replication role by comparing its own state with state maps received
 * from its peer and with connection events. The roles are waiting, active dirty or clean, standby,
 * synchronizing standby, and shutting down. Peer messages go through PeerStateHandler into
 * peerStateChanged, which first checks for start-active and timestamp conflicts. It then
 * dispatches on this node's current state to a handler that may write a new state into the shared
 * m_state, and announceState pushes each change to the registered IStateListener objects.
 * CommHandler turns connection up and down events into communicationResumed and communicationLost.
 * A lost peer can make a standby start an Activator thread, which promotes it after the
 * failure-detection delay unless it is cancelled first.
 */
package com.bradetec.mtstorage.replication;

import com.zenvenix.ReplicationController;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class StateManager {
    /**
     * Seconds, because Activator multiplies its delay by 1000. While the peer reports a temporary
     * connection, setTempTimeout raises the detection timeout to at least this value: a configured
     * 30 becomes 90, while 120 stays 120.
     */
    private static final int TEMP_CONN_DELAY_TIMEOUT = 90;
    private static final String BOTH_ACTIVE_ERROR_MSG =
        "Both PRIMARY and BACKUP contain unreplicated modifications. " +
        "Choose which to preserve, the PRIMARY or BACKUP, and add " +
        "the line 'SystemProperty.bradetec.mf.DS.startactive=true' to the associated container.ini file. " +
        "Alternatively, the data storage directory of either the PRIMARY or BACKUP may be deleted so it can be replicated from the other";

    
    
    /**
     * Sentinel meaning "no transition" in the peer-state handlers. It is also the initial
     * m_prevState.
     */
    public static final short NO_STATE = 0;
    
    /**
     * The flag bits sit above the base state codes 1 to 6, so OR-ing a flag gives a distinct code
     * that removePrepareFlag or removeSpecialFlags can strip again. For example,
     * PREPARING_ACTIVE_CLEAN is 3 | 1024 = 1027.
     */
    public static final short PREPARE_FLAG       = (short)(1 << 10);
    public static final short DEEP_SYNC_FLAG     = (short)(1 << 9);
    
    public static final short WAITING            = 1;
    public static final short ACTIVE_DIRTY       = 2;
    public static final short PREPARING_ACTIVE_DIRTY = (short)(ACTIVE_DIRTY | PREPARE_FLAG);
    public static final short ACTIVE_CLEAN       = 3;
    public static final short PREPARING_ACTIVE_CLEAN = (short)(ACTIVE_CLEAN | PREPARE_FLAG);
    public static final short STANDBY            = 4;
    public static final short SYNCHRONIZING_STANDBY = 5;
    /**
     * The value is 5 | 512 = 517. removeSpecialFlags maps it back to 5, so peerStateChanged
     * dispatches it like SYNCHRONIZING_STANDBY, and toHashmap sends it to the peer as 5.
     */
    public static final short DEEP_SYNCHRONIZING_STANDBY = (short)(SYNCHRONIZING_STANDBY | DEEP_SYNC_FLAG);
    
    public static final short SHUTTING_DOWN  = 6;
    
    /**
     * Whether the connection is believed to be up. CommHandler.connected compares against it so
     * that only changes trigger communicationResumed or communicationLost.
     */
    private boolean           m_peerAccessible;
    private State             m_state;
    private boolean           m_thisPrimary;
    /**
     * Set by every announceState call, so announceInitialState does nothing once any state has
     * gone out.
     */
    private boolean           m_initialStateAnnounced; 
    private boolean           m_autoDualActiveResolve;
    private String            m_peerRole; // used by ERROR messages.  If thisPrimary the peer role is backup
    private ReplicationController m_storageController;
    /**
     * A pending delayed promotion. It is non-null only after communicationLost in STANDBY, until
     * the thread activates or resetActivator cancels it.
     */
    private Activator         m_activator;
    /**
     * Holds IStateListener objects, read by index in announceState and issueStateComment.
     */
    private ArrayList         m_listeners;
    private Boolean           m_activationMonitor;
    
    /**
     * Seconds passed to each new Activator as its delay. A value of 0 activates immediately.
     */
    private int 	          m_detectionFailureTimeout;
    /**
     * Keeps the configured timeout while a temporary connection is in effect. m_tempTimeoutON
     * makes sure it is saved only once, so a second setTempTimeout cannot overwrite it with the
     * raised value.
     */
    private int	m_detectionFailureTimeoutSave;
    private boolean	          m_tempTimeoutON = false;
    
    
    /**
     * Each call returns a new handler bound to this manager. Property-only peer messages reach
     * peerStateChanged through it.
     */
    IMessageHandler getMessageHandler() {
        return new PeerStateHandler();
    }
    
    ICommunicationStatusHandler getCommHandler() {
        return new CommHandler();
    }
    
    /**
     * Starts in PREPARING_ACTIVE_CLEAN when startActive is set, otherwise in WAITING.
     * prevPersistentState becomes the previous-session state that the waiting handlers and
     * thisWaitPeerLost decide from.
     */
    StateManager(ReplicationController pseConroller, 
                 boolean thisPrimary, 
                 boolean startActive, 
                 long dbTimestamp, 
                 boolean autoDualActiveResolve,
                 short prevPersistentState, int detectionFailureTimeout) throws IOException {
    	
    
    	m_initialStateAnnounced = false;

    	m_detectionFailureTimeout = detectionFailureTimeout;

        // Starting active from a deep-synchronizing previous session is refused with an
        // IOException before any field is set.
        if (startActive && prevPersistentState == DEEP_SYNCHRONIZING_STANDBY) {
            throw new IOException("Cannot start active when the storage is in a deep synchronization state");
        }
        
        
        m_storageController = pseConroller;
        m_peerRole = (thisPrimary) ? "BACKUP" : "PRIMARY";
        m_listeners = new ArrayList();
        m_activationMonitor = new Boolean(true);
        
        
        
        m_thisPrimary = thisPrimary;
        m_autoDualActiveResolve = autoDualActiveResolve;
        m_peerAccessible = true;
        
        
        
        // Same code as PREPARING_ACTIVE_CLEAN, which is 1027.
        short initialState = (startActive) ? (short)(ACTIVE_CLEAN | PREPARE_FLAG) : WAITING;
        m_state = new State(initialState, prevPersistentState, startActive, dbTimestamp);
  

        Tracer.TRACE("StateManager initial state " + m_state  + " initial m_detectionFailureTimeout " + m_detectionFailureTimeout);
                    
        
    }
    
    /**
     * With a configured timeout of 30, this saves 30 and sets 90, and restoreTimeout later puts 30
     * back. Only Activators created afterwards see the change, because an Activator copies its
     * delay when it is constructed.
     */
    private void setTempTimeout() {
    	if (m_tempTimeoutON) {
    		return;
    	}
    	m_tempTimeoutON = true;
    	m_detectionFailureTimeoutSave = m_detectionFailureTimeout;
       	if (TEMP_CONN_DELAY_TIMEOUT > m_detectionFailureTimeout) {
       		m_detectionFailureTimeout = TEMP_CONN_DELAY_TIMEOUT;    
       	}
       	
    	Tracer.TRACE("StateManager set m_detectionFailureTimeout to " + m_detectionFailureTimeout);
    }
    
    private void restoreTimeout() {
    	if (!m_tempTimeoutON) {
    		return;
    	}
       	m_detectionFailureTimeout = m_detectionFailureTimeoutSave;
    	m_tempTimeoutON = false;
    	
    	Tracer.TRACE("StateManager set m_detectionFailureTimeout to " + m_detectionFailureTimeout);
    }
    
    
    synchronized long getPeerDbTimestamp() {
        return m_state.m_peerDbTimestamp;
    }
    
    /**
     * Compares full codes, so a standby code with the prepare flag added would not count.
     * DEEP_SYNCHRONIZING_STANDBY is listed explicitly because it differs from
     * SYNCHRONIZING_STANDBY.
     */
    synchronized boolean inAnyStandby() {
        return m_state.m_currentState == STANDBY || 
               m_state.m_currentState == SYNCHRONIZING_STANDBY ||
               m_state.m_currentState == DEEP_SYNCHRONIZING_STANDBY;
    }
    
    
    synchronized boolean inDeepSyncState() {
        return (m_state.m_currentState & DEEP_SYNC_FLAG) != 0;
    }
    
    synchronized boolean shuttingDown() {
        return (m_state.m_currentState == SHUTTING_DOWN);
    }
    
    /**
     * Sends a full announcement, to the listeners and not peer-only, but only if nothing has been
     * announced yet.
     */
    synchronized void announceInitialState() {
     
    	if (!m_initialStateAnnounced) {
          
    		announceState(m_state);
    	}
    }
    
    
    /**
     * True for both ACTIVE_DIRTY (2) and PREPARING_ACTIVE_DIRTY (1026), because the prepare flag
     * is stripped first.
     */
    synchronized boolean isActiveDirty() {
        return removePrepareFlag(m_state.m_currentState) == ACTIVE_DIRTY;
    }
    
    
    /**
     * Ignored unless the node is currently in one of the three standby codes. From any other state
     * this call changes nothing.
     */
    synchronized void setStandbyState(short newState) {
        if (m_state.m_currentState != STANDBY && 
            m_state.m_currentState != SYNCHRONIZING_STANDBY &&
            m_state.m_currentState != DEEP_SYNCHRONIZING_STANDBY) {
            return;
        }
        setState(newState);
    }
    
    /**
     * Announces only when the code actually changes, so repeated calls with the same state send
     * nothing.
     */
    synchronized void setState(short newState) {
        if (m_state.m_currentState != newState) {
            m_state.setNewState(newState);
            announceState(m_state);
        }
    }
    
    /*
     * m_currentState might have the prepare flag set. Keep it.
     */
    synchronized void stateDirty(boolean isDirty) {
        // Example: in PREPARING_ACTIVE_CLEAN (1027) with isDirty true, the result is 2 | 1024 =
        // 1026, PREPARING_ACTIVE_DIRTY. Any non-active state returns below without change.
        boolean preparingForActive = (short)(m_state.m_currentState & PREPARE_FLAG) != 0;
        short flagWithoutPrep = removePrepareFlag(m_state.m_currentState);
        
        if (flagWithoutPrep != ACTIVE_DIRTY && flagWithoutPrep != ACTIVE_CLEAN) {
            return;
        }

        short newState = (isDirty) ? ACTIVE_DIRTY : ACTIVE_CLEAN;
        if (preparingForActive) {
            newState |= PREPARE_FLAG;
        }
        
        setState(newState);
        
    }
    
    /**
     * Clears the prepare flag once activation is complete and announces the new state.
     */
    synchronized void activationDone() {
        // Example: 1027 becomes 3 (ACTIVE_CLEAN). Without the prepare flag nothing is announced.
        if ((short)(m_state.m_currentState & PREPARE_FLAG) != 0) {
            m_state.setNewState((short)(m_state.m_currentState & ~PREPARE_FLAG));
            announceState(m_state);
        }
    }
    
    void addListener(IStateListener listener) {
        m_listeners.add(listener);
    }
    
    /**
     * Announces the current state to the peer only, then switches to SHUTTING_DOWN and announces
     * to everyone, which first triggers preShutdown on each listener. Calls made after shutdown
     * has begun are ignored.
     */
    synchronized void shutdownState(String reason) {
        if (m_state.m_currentState == SHUTTING_DOWN) {
            return;
        }
        announceState(m_state, true);
        m_state.setShuttingdown(reason);
        announceState(m_state);
    }
    
    synchronized void shutdownState(Exception e) {
        if (m_state.m_currentState == SHUTTING_DOWN) {
            return;
        }
        announceState(m_state, true);
        m_state.setShuttingdown(e);
        announceState(m_state);
    }
    
    
    /**
     * Runs for each state map from the peer. It updates the temporary timeout and records the peer
     * timestamp, rejects conflicting starts, and then lets one handler adjust m_state before
     * announcing the change once.
     */
    private synchronized void peerStateChanged(HashMap peerStateMap) {

        // The key appears only when the peer set it, so a missing key restores the normal timeout.
        Boolean tmp = (Boolean) peerStateMap.get(State.TEMPORARY_CONNECTION);
        if ((tmp != null) && tmp.booleanValue()) {
        	setTempTimeout();
        } else {
        	restoreTimeout();
        }
        
        
        State peerState = new State(peerStateMap);
        Tracer.TRACE("StateManager.peerStateChanged " + peerState);
        // Recorded before the conflict checks, so getPeerDbTimestamp reflects the latest message
        // even if the node then shuts down.
        m_state.m_peerDbTimestamp = peerState.m_dbTimestamp; 
        
        

        //  Both sides cannot be started active.
        if (m_state.m_startActive && peerState.m_startActive) {
            shutdownState("Shutting down since both the PRIMARY and the BACKUP where started with the start_active flag");
            return;
        }
        
        
        
        //  Storages with different timestamps cannot replicate each other.
        if (m_state.m_dbTimestamp != peerState.m_dbTimestamp &&
            m_state.m_dbTimestamp != 0 &&
            peerState.m_dbTimestamp != 0 &&
            !m_state.m_startActive) {
            // Reached only when both timestamps are nonzero and differ, and this node was not
            // started active. Timestamps 5 and 7 shut down, while 5 and 0 carry on.
            shutdownState("The PRIMARY storage and the BACKUP storage don't have the same storage timestamp");
            return;
        }
        

        // Stripping both flags makes preparing states dispatch like their base state and deep sync
        // dispatch like SYNCHRONIZING_STANDBY. SHUTTING_DOWN falls through to default and nothing
        // happens.
        short myState = removeSpecialFlags(m_state.m_currentState); 
        
        switch (myState) {
        case WAITING:
        	// The handlers change m_state directly through setNewState or setShuttingdown without
        	// announcing. The single announcement happens after the switch.
        	handlePeerStateWhileWaiting(peerState, peerState.m_startActive);
        	break;
        case ACTIVE_DIRTY:
        	handlePeerStateWhileActiveDirty(peerState, peerState.m_startActive);
        	break;
        case ACTIVE_CLEAN:
        	handlePeerStateWhileActiveClean(peerState, peerState.m_startActive);
        	break;
        case STANDBY:
        	handlePeerStateWhileStandby(peerState);
        	break;
        case SYNCHRONIZING_STANDBY:
        	handlePeerStateWhileSyncStandby(peerState);
        	break;
        default:
        	
        }
        // Compares base codes, so a handler's change that only adds or removes a flag is not
        // announced here.
        if (myState != removeSpecialFlags(m_state.m_currentState)) {
        	announceState(m_state);
        }
        
        return;
    }
    
    
    /**
     * doNotActivate wakes the waiting activation thread, which then sees m_doActivate false and
     * exits without changing state.
     */
    private synchronized void resetActivator() {
        if (m_activator != null) {
            m_activator.doNotActivate();
            m_activator = null;
        }
    }
    
    
    /**
     * Cancels any pending activation and re-sends the current state to the peer only, so the peer
     * can re-evaluate against it.
     */
    synchronized void communicationResumed() {
        Tracer.TRACE("StateManager.communicationResumed");
        resetActivator();
        m_peerAccessible = true;
        
     
        try {
            //yield to give the heartbeat a chance
            Thread.sleep(10);
        } catch (Exception e) {
        }
        announceState(m_state, true);
    }
    
    /**
     * Cancels any pending activation, then reacts to the loss. A waiting node picks a state from
     * its previous session. A standby schedules promotion if the controller allows it.
     * Synchronizing standbys stay put and only emit comments. Active states are left unchanged.
     */
    synchronized void communicationLost() {
        Tracer.TRACE("StateManager.communicationLost");
        resetActivator();
        m_peerAccessible = false;
        // Only the prepare flag is removed, so DEEP_SYNCHRONIZING_STANDBY keeps its own code and
        // reaches its own case.
        short myState = removePrepareFlag(m_state.m_currentState);
        switch (myState) {
        case WAITING:
        	setState(thisWaitPeerLost());
        	break;
        case STANDBY:
            if (m_storageController.allowedToGetActive()) {
            	// With a zero timeout the Activator calls setState immediately on this thread.
            	// That works because Java monitors are reentrant and this method already holds the
            	// lock.
            	m_activator = new Activator(m_detectionFailureTimeout, (short)(ACTIVE_CLEAN | PREPARE_FLAG));
            }
            break;
        case SYNCHRONIZING_STANDBY:
        	issueStateComment(
        			"Cannot turn active; need to synchronized with " + m_peerRole +
        			". Can be started with the start_active" +
        			" flag if the loss of updates can be tolerated");
        	break;
        case DEEP_SYNCHRONIZING_STANDBY:
        	issueStateComment(
        			"Cannot turn active; need to copy the data (deep synchronization) from " + m_peerRole);
        	break;
        default:
        	
        }
    }
    
    private void announceState(State newState) {
        announceState(newState, false);
    }
    
    private void issueStateComment(String comment) {
    	for (int i = 0; i < m_listeners.size(); ++i) {
            ((IStateListener)m_listeners.get(i)).stateComment(comment);
        }
    }
    
    /**
     * preShutdown goes to every listener before any newState call, so all of them are warned
     * before the shutdown state arrives. toPeerOnly is passed to listeners unchanged.
     */
    private void announceState(State newState, boolean toPeerOnly) {
        Tracer.TRACE("StateManager.announceState " + newState + " toPeerOnly " + toPeerOnly);
        m_initialStateAnnounced = true;
        if (newState.m_currentState == SHUTTING_DOWN) {
            for (int i = 0; i < m_listeners.size(); ++i) {
                ((IStateListener)m_listeners.get(i)).preShutdown();
            }
        }
        for (int i = 0; i < m_listeners.size(); ++i) {
            ((IStateListener)m_listeners.get(i)).newState(newState, toPeerOnly);
        }
    }
    
    
    /**
     * Chooses a state when the peer disappears while this node is still waiting. Previously active
     * or standby nodes prepare to go active, and synchronizing ones keep their standby state. Any
     * other previous code, such as WAITING or SHUTTING_DOWN, throws Error.
     */
    private short thisWaitPeerLost() {
        switch (m_state.m_prevSessionState) {
        case ACTIVE_DIRTY:
        	return PREPARING_ACTIVE_DIRTY;
        case ACTIVE_CLEAN:
        case STANDBY:
        	return PREPARING_ACTIVE_CLEAN;
        case SYNCHRONIZING_STANDBY:
        	return SYNCHRONIZING_STANDBY;
        case DEEP_SYNCHRONIZING_STANDBY:
        	return DEEP_SYNCHRONIZING_STANDBY;
        default:
        	throw new Error("Prev session bad state when waiting while peer is lost  " + m_state.m_prevSessionState);
        }
    }
    
    /**
     * Example: 1026 becomes 2.
     */
    static short removePrepareFlag(short state) {
        return (short)(state & ~PREPARE_FLAG);
    }

    /**
     * Examples: 517 becomes 5, and 1027 becomes 3.
     */
    private static short removeSpecialFlags(short state) {
        return (short)(state & ~(PREPARE_FLAG | DEEP_SYNC_FLAG));
    }
    
    
    /**
     * Peer states arrive without flags because toHashmap strips them, so the cases compare base
     * codes. A waiting peer just gets this node's state re-sent. An ACTIVE_DIRTY peer makes this
     * node step down unless it was started active. When both are clean, only a BACKUP that was not
     * started active steps down.
     */
    private void handlePeerStateWhileActiveClean(State peerState, boolean peerStartsActive) {
    	if (peerStartsActive) {
    		m_state.setShuttingdown("Shutting down since " + m_peerRole + " was started with the start_active flag");
    	} else {
    		short newState = NO_STATE;
    		switch (peerState.m_currentState) {
    		case WAITING:
    			announceState(m_state, true);
    			break;

    		case ACTIVE_DIRTY:
    			if (!m_state.m_startActive) {
    				newState = replicationStable() ? SYNCHRONIZING_STANDBY : DEEP_SYNCHRONIZING_STANDBY;
    			}
    			break;
    		case ACTIVE_CLEAN:
    			//  Both active and clean: the BACKUP steps down.
    			if (!m_thisPrimary && !m_state.m_startActive) {
    				newState = replicationStable() ? STANDBY : DEEP_SYNCHRONIZING_STANDBY;
    			}
    			break;
    		}
    		if (newState != NO_STATE) {
    			m_state.setNewState(newState);
    		}
    	}
    }
    
    /**
     * When both are dirty with auto resolution, only the BACKUP reacts. It shuts down if it was
     * started active, otherwise it takes a deep copy, and the PRIMARY stays active. Without auto
     * resolution either side shuts down with the dual-active message.
     */
    private void handlePeerStateWhileActiveDirty(State peerState, boolean peerStartsActive) {
    	if (peerStartsActive) {
    		m_state.setShuttingdown("Shutting down since " + m_peerRole + " was started with the start_active flag");
    	} else {
    		short newState = NO_STATE;
    		switch (peerState.m_currentState) {
    		case WAITING:
    			announceState(m_state, true);
    			break;
    		case ACTIVE_DIRTY:    			
    			if (m_autoDualActiveResolve) {
    				if (!m_thisPrimary) {
    					if (m_state.m_startActive) {
    	    	            m_state.setShuttingdown("Both PRIMARY and BACKUP contain unreplicated modifications. BACKUP was started active but must shutdown since dual-active-resolution is configured");	
    					} else {
        					newState = DEEP_SYNCHRONIZING_STANDBY;    						
    					}
    				}
    			} else {
    				m_state.setShuttingdown(BOTH_ACTIVE_ERROR_MSG);	
    			}
    			break;
    		}
    		
    		if (newState != NO_STATE) {
    			m_state.setNewState(newState);
    		}
    	}
    }
        
    /**
     * Any other peer state leaves newState as NO_STATE, so the standby stays as it is.
     */
    private void handlePeerStateWhileStandby(State peerState) {
 		short newState = NO_STATE;
		switch (peerState.m_currentState) {
		case WAITING:
			announceState(m_state, true);
			break;

            //  Both standby: the PRIMARY becomes active.
		case STANDBY:
			// Only the PRIMARY promotes itself. The BACKUP keeps STANDBY, so at most one side
			// becomes active from this case.
			if (m_thisPrimary) newState = PREPARING_ACTIVE_CLEAN;
			break;
		case SHUTTING_DOWN:
			//  If its state is shutting down then all is already in place for this 
			//  storage to take over.
			if (m_storageController.allowedToGetActive()) {
				newState = PREPARING_ACTIVE_CLEAN;
			}
			break;
		}

		if (newState != NO_STATE) {
			m_state.setNewState(newState);
		}
    }
    
    

    /**
     * Also handles DEEP_SYNCHRONIZING_STANDBY, because peerStateChanged strips its flag before
     * dispatching. A deep-syncing peer likewise arrives as SYNCHRONIZING_STANDBY, so this case
     * matches either kind of synchronizing peer.
     */
    private void handlePeerStateWhileSyncStandby(State peerState) {
        switch (peerState.m_currentState) {
	    	case WAITING:
	    		announceState(m_state, true);
	    		break;

	    	case SYNCHRONIZING_STANDBY:
	            m_state.setShuttingdown("Both PRIMARY and BACKUP are in a synchronizing standby state");
	    		break;
        }
    }
    

    
    
  
    
    /**
     * A peer started active always drives this node into some standby. Previous ACTIVE_DIRTY or
     * deep sync, or ACTIVE_CLEAN while replicationStable is false, leads to deep sync. Otherwise
     * the node becomes STANDBY if the peer is clean and SYNCHRONIZING_STANDBY if not.
     */
    private void handlePeerStateWhileWaiting(State peerState, boolean peerStartsActive) {
    	if (peerStartsActive) {
    		short newState;
    		if (m_state.m_prevSessionState == ACTIVE_CLEAN && !replicationStable()) {
    			newState = DEEP_SYNCHRONIZING_STANDBY;
    		} else if (m_state.m_prevSessionState == DEEP_SYNCHRONIZING_STANDBY) {
    			newState = DEEP_SYNCHRONIZING_STANDBY;
    		} else if (m_state.m_prevSessionState == ACTIVE_DIRTY) {
    			newState = DEEP_SYNCHRONIZING_STANDBY;
    		} else {
    			newState = (peerState.m_currentState == ACTIVE_CLEAN) ? STANDBY : SYNCHRONIZING_STANDBY;
    		}
    		m_state.setNewState(newState);
    	} else {
    		switch (peerState.m_currentState) {
    		case WAITING:
    			thisWaitPeerWait(peerState, m_state);
    			break;

    		case ACTIVE_DIRTY:
    		case ACTIVE_CLEAN:
    			thisWaitPeerActive(peerState, m_state);
    			break;

    		case STANDBY:
    		case SYNCHRONIZING_STANDBY:
    			thisWaitPeerStandby(peerState, m_state);
    			break;

    		case SHUTTING_DOWN:
    			thisWaitPeerShutdown(peerState, m_state);
    			break;

    		}
    	}
    }
    
    
    
    /**
     * Both nodes are waiting, so the decision rests on both previous-session states. The peer's
     * previous-session value is sent without stripping flags, so a peer that was deep syncing
     * arrives as 517. That matches no inner case, and this node stays WAITING.
     */
    private void thisWaitPeerWait(State peerState, State myState) {
        short newState = NO_STATE; 
        switch(myState.m_prevSessionState) {
        case ACTIVE_DIRTY:
        	switch(peerState.m_prevSessionState) {
        	case ACTIVE_DIRTY:
        		if (m_autoDualActiveResolve) {
        			// The PRIMARY keeps its unreplicated changes and the BACKUP is recopied from
        			// it.
        			newState = m_thisPrimary ? PREPARING_ACTIVE_DIRTY : DEEP_SYNCHRONIZING_STANDBY;
        		} else {
        			myState.setShuttingdown(BOTH_ACTIVE_ERROR_MSG);
        		}
        		break;
        	
        	case ACTIVE_CLEAN:
        		newState = PREPARING_ACTIVE_DIRTY;
        		break;
        		
        	case STANDBY:
        	case SYNCHRONIZING_STANDBY:
        		//  peer didn't have unreplicated changes, just go active.
        		newState = PREPARING_ACTIVE_DIRTY;
        		break;
        	}
        	break;
        	
        case ACTIVE_CLEAN:
        	switch(peerState.m_prevSessionState) {
        	case ACTIVE_DIRTY:
        		//  this storage is behind peer
        		newState = replicationStable() ? SYNCHRONIZING_STANDBY : DEEP_SYNCHRONIZING_STANDBY;
        		break;

        	case ACTIVE_CLEAN:
        		//  both were clean: the PRIMARY goes active.
        		if (m_thisPrimary) {
        			newState = PREPARING_ACTIVE_CLEAN;
        		} else {
        			newState = replicationStable() ? STANDBY : DEEP_SYNCHRONIZING_STANDBY;
        		}
        		break;

        	case STANDBY:
        	case SYNCHRONIZING_STANDBY:
        		newState = PREPARING_ACTIVE_CLEAN;
        		break;
        	}
        	break;
        	
        case STANDBY:
        	switch(peerState.m_prevSessionState) {
	    	case ACTIVE_DIRTY:
	    		newState = SYNCHRONIZING_STANDBY; 
	    		break;

        	case ACTIVE_CLEAN:
        		newState = STANDBY;
        		break;
        	
        	case STANDBY:
        		// The same rule runs on both sides, so exactly one of the PRIMARY and the BACKUP
        		// prepares to go active.
        		newState = m_thisPrimary ? PREPARING_ACTIVE_CLEAN : STANDBY;
        		break;
        		
        	case SYNCHRONIZING_STANDBY:
        		//  this storage go active
        		newState = PREPARING_ACTIVE_CLEAN;
        		break;
        	}
        	
        	break;
        	
        case SYNCHRONIZING_STANDBY:
        	switch (peerState.m_prevSessionState) {
        		case ACTIVE_DIRTY:
        		case ACTIVE_CLEAN:
        		case STANDBY:
        			newState = SYNCHRONIZING_STANDBY;
        			break;
        		case SYNCHRONIZING_STANDBY:
    	            // Neither side can take the active role from a synchronizing state, so this
    	            // node shuts down.
    	            myState.setShuttingdown("Both PRIMARY and BACKUP are in a synchronizing standby state");
        			break;
        	}
        	break;
             
        case DEEP_SYNCHRONIZING_STANDBY:
        	switch (peerState.m_prevSessionState) {
        		case ACTIVE_DIRTY:
        		case ACTIVE_CLEAN:
        		case STANDBY:
        			newState = DEEP_SYNCHRONIZING_STANDBY;
        			break;
        		case SYNCHRONIZING_STANDBY:
    	            myState.setShuttingdown("Both PRIMARY and BACKUP are in a synchronizing standby state");
        			break;
        	}
        	break;
        default:
        	throw new Error("Prev session bad state when waiting  peer waiting " + myState.m_prevSessionState);
        }
        
        if (newState != NO_STATE) {
        	myState.setNewState(newState);
        }
    }
    

    

    /**
     * The peer is already active, with flags stripped. If this node was dirty and the peer is
     * clean, both become active. The clean peer then sees ACTIVE_DIRTY and steps down in
     * handlePeerStateWhileActiveClean unless it was started active.
     */
    private void thisWaitPeerActive(State peerState, State myState) {
    	short newState = NO_STATE;
        switch(myState.m_prevSessionState) {
        case ACTIVE_DIRTY:
        	if (peerState.m_currentState == ACTIVE_CLEAN) {
        		newState = PREPARING_ACTIVE_DIRTY;
        		break;
        	}
        	//  peer has unreplicated changes too
        	if (m_autoDualActiveResolve) {
        		newState = m_thisPrimary ? PREPARING_ACTIVE_DIRTY : DEEP_SYNCHRONIZING_STANDBY;
        	} else {
        		myState.setShuttingdown(BOTH_ACTIVE_ERROR_MSG);
    		}
        	break;

        case ACTIVE_CLEAN:
        	//  this storage will always trail peer storage
        	if (replicationStable()) {
        		newState = (peerState.m_currentState == ACTIVE_CLEAN) ? STANDBY : SYNCHRONIZING_STANDBY;
        	} else {
        		newState = DEEP_SYNCHRONIZING_STANDBY;
        	}
        	break;  
        	
        case STANDBY:
        case SYNCHRONIZING_STANDBY:
        	newState = (peerState.m_currentState == ACTIVE_CLEAN) ? STANDBY : SYNCHRONIZING_STANDBY;
        	break;
        	
        case DEEP_SYNCHRONIZING_STANDBY:
        	newState = DEEP_SYNCHRONIZING_STANDBY;
        	break;

        default:
            throw new Error("Prev session bad state when waiting peer active " + myState.m_prevSessionState);
        }
    
        if (newState != NO_STATE) {
        	myState.setNewState(newState);
        }
    }

    
    
    /**
     * Nodes whose previous session was active outrank a standby peer and prepare to go active in
     * the same flavour. A previously synchronizing node can only join a plain STANDBY peer.
     */
    private void thisWaitPeerStandby(State peerState, State myState) {
        short newState = NO_STATE;
        
        switch (myState.m_prevSessionState) {
        case ACTIVE_DIRTY:
            newState = PREPARING_ACTIVE_DIRTY;
            break;
 
        case ACTIVE_CLEAN:
        	newState = PREPARING_ACTIVE_CLEAN;
        	break;
        
        case STANDBY:
        	//  if peers prev session is a standby then the primary
        	//  of these two storages will become active.
        	if (peerState.m_currentState == STANDBY) {
        		// Mirrors thisWaitPeerWait: between two plain standbys, only the PRIMARY goes
        		// active.
        		newState = (m_thisPrimary) ? PREPARING_ACTIVE_CLEAN : STANDBY;
        	} else {
        		newState = PREPARING_ACTIVE_CLEAN;
        	}
        	break;
        	
        case SYNCHRONIZING_STANDBY:
        	if (peerState.m_currentState == STANDBY) {
        		newState = STANDBY;
        	} else {
	            myState.setShuttingdown("Both PRIMARY and BACKUP are in a synchronizing standby state");
        	}
        	break;
        
        case DEEP_SYNCHRONIZING_STANDBY:
        	newState = DEEP_SYNCHRONIZING_STANDBY;
        	break;
        	
        default:
            throw new Error("Prev session bad state when waiting peer standby " + myState.m_prevSessionState);    
        }

        if (newState != NO_STATE) {
        	myState.setNewState(newState);
        }
    }
    
    /**
     * Returns false, so every ternary that consults it selects DEEP_SYNCHRONIZING_STANDBY. For
     * example, an ACTIVE_CLEAN node seeing an ACTIVE_DIRTY peer goes to 517 rather than 5.
     */
    private boolean replicationStable() {
        return false;
    }
    
    /**
     * The peer is leaving. Previously active or standby nodes prepare to take over, and
     * synchronizing ones keep their synchronizing state.
     */
    private void thisWaitPeerShutdown(State peerState, State myState) {
        short newState = NO_STATE;
        
        switch (myState.m_prevSessionState) {
        case ACTIVE_DIRTY:
            newState = PREPARING_ACTIVE_DIRTY;
            break;
 
        case ACTIVE_CLEAN:
        	newState = PREPARING_ACTIVE_CLEAN;
        	break;
        
        case STANDBY:
        	newState = PREPARING_ACTIVE_CLEAN;
        	break;
        	
        case SYNCHRONIZING_STANDBY:
        	newState = SYNCHRONIZING_STANDBY;
        	break;
        	
        case DEEP_SYNCHRONIZING_STANDBY:
        	newState = DEEP_SYNCHRONIZING_STANDBY;
        	break;
        
        default:
            throw new Error("Prev session bad state when waiting peer shutting down " + myState.m_prevSessionState);
        }
        
        
        if (newState != NO_STATE) {
        	myState.setNewState(newState);
        }
            
    }
    
    /**
     * Only property-only state maps are expected here. A message carrying a data payload throws
     * Error.
     */
    private class PeerStateHandler implements IMessageHandler {

        public void handleMessage(HashMap msgProperties, byte[] data, int dataOffset, int dataLength) {
            throw new Error("The state manager should never get messages with data");
        }

        public void handleMessage(HashMap msgProperties) {
            peerStateChanged(msgProperties);
        }
        
    }
    
    private class CommHandler implements ICommunicationStatusHandler {
        public void permanentCommFailure(Exception e) {
            shutdownState(e);
        }

        public void reportException(String reporter, Exception e) {
        }

        /**
         * Acts only when the reported status differs from m_peerAccessible, so repeated true or
         * false reports do nothing.
         */
        public void connected(boolean ok) {
            if (ok && !m_peerAccessible) {
                communicationResumed();
            } else if (!ok && m_peerAccessible) {
                communicationLost();
            }
        }

		public void reportEvent(String event, boolean warning) {
		}
        
    }
    
    /**
     * Used both for this node's live state and for decoding a peer's map. m_peerDbTimestamp is
     * only filled in on the local instance.
     */
    static class State {
        private static final String PREV_STATE = "PREV_STATE";
        private static final String PREV_SESSION_STATE = "PREV_SESSION_STATE";
        private static final String CURRENT_STATE = "CURRENT_STATE";
        private static final String START_ACTIVE = "START_ACTIVE";
        private static final String DB_TIMESTAMP = "DB_TIMESTAMP";
        private static final String SHUTDOWN_REASON = "SHUTDOWN_REASON";
        static final String TEMPORARY_CONNECTION = "TEMPORARY_CONNECTION";
        
        /**
         * May carry the prepare or deep-sync flag locally. Codes decoded from the peer have the
         * flags stripped, except for the previous-session value.
         */
        short m_currentState;
        /**
         * State from the previous run. setNewState never changes it.
         */
        short m_prevSessionState;
        short m_prevState;
        boolean m_startActive;
        long m_dbTimestamp;
        long m_peerDbTimestamp;
        String m_shutdownReason;        
        
        Exception m_shutdownException;
        
        
        State(short currentState, short prevSessionState, boolean startActive, long dbTimestamp) {
            m_prevState = NO_STATE;
            m_currentState = currentState;
            m_prevSessionState = prevSessionState;
            m_startActive = startActive;
            m_dbTimestamp = dbTimestamp;
            m_shutdownReason = null;
            m_shutdownException = null;
        }
       
        /**
         * Expects all five keys to be present with these boxed types. A missing key causes a
         * NullPointerException and a wrong type causes a ClassCastException. m_shutdownException
         * stays null and m_peerDbTimestamp stays 0.
         */
        State(HashMap map) {
            m_prevState = ((Short)map.get(PREV_STATE)).shortValue();
            m_currentState = ((Short)map.get(CURRENT_STATE)).shortValue();
            m_prevSessionState = ((Short)map.get(PREV_SESSION_STATE)).shortValue();
            m_startActive = ((Boolean)map.get(START_ACTIVE)).booleanValue();
            m_dbTimestamp = ((Long)map.get(DB_TIMESTAMP)).longValue();
            m_shutdownReason = (String)map.get(SHUTDOWN_REASON);
        }

        void setShuttingdown(String reason) {
            m_shutdownReason = reason;
            setNewState(SHUTTING_DOWN);
        }
        
        void setShuttingdown(Exception e) {
            m_shutdownException = e;
            // The exception's toString becomes the reason, so the peer receives it through
            // SHUTDOWN_REASON.
            m_shutdownReason = e.toString();
            setNewState(SHUTTING_DOWN);
        }
        
        /**
         * The reason is cleared for any non-shutdown target, even when the state does not change.
         * m_prevState moves only on a real change.
         */
        void setNewState(short newState) {
        	if (newState != SHUTTING_DOWN) {
        		m_shutdownReason = null;
        	}
            if (m_currentState == newState) {
                return;
            }
            m_prevState = m_currentState;
            m_currentState = newState;
            Tracer.TRACE("StateManager.m_state.setNewState " + this);
        }
        
        /**
         * SHUTDOWN_REASON is left out when it is null and decodes back as null.
         * TEMPORARY_CONNECTION is present only when true, and the receiver treats its absence as
         * false.
         */
        HashMap toHashmap(boolean temporaryConnection) {
        	
        	//  The prepare and deep sync flags are local only and are not sent to the peer.
            short currentStateToSend = StateManager.removeSpecialFlags(m_currentState);
            short prevStateToSend = StateManager.removeSpecialFlags(m_prevState);
            
            HashMap map = new HashMap();
            map.put(PREV_STATE, new Short(prevStateToSend));
            map.put(CURRENT_STATE, new Short(currentStateToSend));
            map.put(PREV_SESSION_STATE, new Short(m_prevSessionState));
            map.put(START_ACTIVE, new Boolean(m_startActive));
            map.put(DB_TIMESTAMP, new Long(m_dbTimestamp));
            if (m_shutdownReason != null) {
                map.put(SHUTDOWN_REASON, m_shutdownReason);
            }
            
            if (temporaryConnection) {
            	map.put(TEMPORARY_CONNECTION, Boolean.TRUE);
            }
           return map;
        }
        
        public String toString() {
            return "state: " + getStateName(m_currentState) +
            " prev session state: " + getStateName(m_prevSessionState) + 
            " prev state: " + getStateName(m_prevState);
            
        }
        
        /**
         * STANDBY prints as "STANDBY_READY". Any unlisted code, such as a flag bit on its own,
         * throws Error, so toString can throw for such a state.
         */
        static String getStateName(short stateNum) {
            switch (stateNum) {
        	case NO_STATE:
        		return "NO_STATE";        	
        	case WAITING:
        		return "WAITING";        	
        	case ACTIVE_DIRTY:
        		return "ACTIVE_DIRTY";        	
        	case ACTIVE_CLEAN:
        		return "ACTIVE_CLEAN";        	
        	case STANDBY:
        		return "STANDBY_READY";        	
        	case SYNCHRONIZING_STANDBY:
        		return "SYNCHRONIZING_STANDBY";        	
        	case SHUTTING_DOWN:
        		return "SHUTTING_DOWN";
        	case PREPARING_ACTIVE_DIRTY:
        		return "PREPARING_ACTIVE_DIRTY";        	
        	case PREPARING_ACTIVE_CLEAN:
        		return "PREPARING_ACTIVE_CLEAN";   
        	case DEEP_SYNCHRONIZING_STANDBY:
                    return "DEEP_SYNCHRONIZING_STANDBY";        	
        	default:
        		throw new Error("Unknown state " + stateNum);
            }
        }
    }
    
    
    /**
     * Promotes this node to m_activeState after a delay unless it is cancelled. The delay is fixed
     * when the Activator is created.
     */
    private class Activator {
        boolean m_doActivate = true;
        short m_activeState;
        
        Activator(final int delayInSeconds, short activeState) {
            m_activeState = activeState;
            if (delayInSeconds == 0) {
                activate();
            } else {
                Thread activationThread = new Thread("State Manager Activation Thread"){
                    public void run() {
                        // Waits up to the delay, for example 90 s as 90000 ms. doNotActivate's
                        // notifyAll ends the wait early with m_doActivate already false.
                        waitToActivate(delayInSeconds * 1000);
                        // The flag is checked under the manager's lock, and resetActivator also
                        // holds that lock while cancelling. A cancel therefore cannot land between
                        // the check and activate.
                        synchronized (StateManager.this) {
                            if (m_doActivate) {
                                activate();
                            }
                            // Clears the field only if it still refers to this instance, so a
                            // newer Activator created in the meantime is kept.
                            if (m_activator == Activator.this) {
                                m_activator = null;
                            }
                        }
                    }
                };
                activationThread.setDaemon(true);
                activationThread.start();
            }
        }
        
        private void activate() {
            setState(m_activeState);            
        }
        
        private synchronized void doNotActivate(){
            m_doActivate = false;
            notifyAll();
        }
        
        private synchronized void waitToActivate(long millis) {
            try {
                wait(millis);
            } catch (InterruptedException e) {
                // An interrupt cancels the activation in the same way doNotActivate does.
                m_doActivate = false;
                Tracer.TRACE(e);
            }
        }
    }        
}
