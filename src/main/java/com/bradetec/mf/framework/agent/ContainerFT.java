package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.IStateController;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.util.StateManager;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.jclient.Connection;

/**
 * Fault-tolerant container logic and state management.
 */
class ContainerFT extends StateManager {

    /** The container that contains this object. */
    private ContainerImpl m_container;
    
    /** Non-fault-tolerant connector to DA. */
    private JMSConnectorServer m_containerConnector;
    
    /** The broker URL(s) to which the container connects for fault detection. */
    private String m_containerFTURLs;
    
    /** The name of the broker user to which the container connects for fault detection. */
    private String m_containerFTUser;
    
    /** The password of the broker user to which the container connects for fault detection. */
    private String m_containerFTPassword;
    
    /** The time (sec.) within which to establish an initial fault-detection connection. */
    private int m_containerFTConnectTimeout = CONNECT_TIMEOUT_DEFAULT;
    
    /** The fault detection broker socket connect timeout (ms) **/
    private long m_containerFTSocketConnectTimeout = SOCKET_CONNECT_TIMEOUT_DEFAULT;
    
    /** Fault-tolerant connector to DA. */
	private ContainerFTConnectorClient m_containerFTConnector;

    /** The container's connection to the broker used for fault detection. */
    private Connection m_faultDetectionConnection = null;
    
    /** Name of the topic on which this container publishes ping messages. */
    private String m_pingTopicForThisContainer;
    
    /** Name of the topic on which peer container publishes ping messages. */
    private String m_pingTopicForPeerContainer;
    
    /** This container's fault-tolerant role. */
    private String m_role;
    
    /** This container's active/stand-by state manager. */
    private StateManager m_stateManager;
    
    /** This container's thread for pings exchanged with peer container */
    private PingThread m_pingThread;
    
    /** Fault-detection ping interval (sec.) */
    private int m_faultDetectionInterval = 10;
    
    /** Fault-detection ping response timeout (sec.) */
    private int m_faultDetectionTimeout = 10;
    
    /** If true, this container can enter active state upon startup (i.e, this container is not a BACKUP container with a PRIMARY peer */
    private boolean m_backupStartActive;

    /** Default connect timeout (sec), and minimum overall connect timeout */
    public static final int CONNECT_TIMEOUT_DEFAULT = 10;
    /**
     * Floor applied to the configured initial connect timeout; a configured value below it, such
     * as 3, is raised to 10 seconds.
     */
    public static final int CONNECT_TIMEOUT_MINIMUM = 10;

    /** Default and minimum socket connect timeout (ms) */
    public static final long SOCKET_CONNECT_TIMEOUT_DEFAULT = 5000;
    /**
     * Floor for the socket connect timeout; only a negative configured value is raised, so 0
     * passes through to the factory unchanged.
     */
    public static final long SOCKET_CONNECT_TIMEOUT_MINIMUM = 0;

    /**
     * Constructor.
     * <p>
     * Creates an unattached container fault detector.
     * </p>
     * 
     * @param   container	the container part of this server instance
     * @param   containerConnector non-fault-tolerant connector to DA
     */
    ContainerFT(ContainerImpl container, JMSConnectorServer containerConnector) throws JMSException, InterruptedException,
      IOException {
        // This object's own state manager is built with the same state values and initial state 1,
        // but state is tracked and controlled through m_stateManager, created in
        // initStateManagement.
        super(IFaultTolerantState.STATE_VALUES, (short) 1);
        m_container = container;
        m_containerConnector = containerConnector;
        
        // Runs all configuration reads, starts state management and may start the ping thread, so
        // a misconfigured container fails here by exception.
        init();
    }
    
    /**
     * Get the fault-tolerant role (PRIMARY or BACKUP).
     * 
     * @return      the fault-tolerant role
     */
    String getRole() {
        return m_role;
    }

    /**
     * Get an indication of whether or not this container is presently in
     * the ACTIVE state.
     * 
     * @return      true if this container is in the ACTIVE state
     */
    boolean isActive() {
        // State 2 is the target of every to-active controller registered in initStateManagement.
        return m_stateManager.getState(null) == 2;
    }
    
    /**
     * Get this service's current fault-tolerance state.
     * 
     * @return
     *      the state, an integer from among those listed in the
     *      {@link IFaultTolerantState} interface
     */
    short getState() {
        return m_stateManager.getState(null);
    }
    
    /**
     * @return
     *      this container's ping thread
     */
    PingThread getPingThread() {
        return m_pingThread;
    }
    
    /**
     * Initialize components of a fault-tolerant container and do basic
     * configuration checks.
     */
    private void init() throws JMSException, InterruptedException, IOException {
        // Get the domain and container name, then fetch this container's
        // configuration
        IContainerIdentity containerIdentity = m_container.getContainerIdentity();
        // Only the config identity's name is used to look up this container's configuration
        // element.
        String containerConfigIndentity = containerIdentity.getConfigIdentity().getName();        
        IElement containerConfiguration = m_container.getConfiguration(containerConfigIndentity);
        IAttributeSet containerAttrs = containerConfiguration.getAttributes();
        // The fault-tolerance parameters are read without a null check, so this container must
        // carry them for init to succeed.
        IAttributeSet containerFTAttrs =
            (IAttributeSet) containerAttrs.getAttribute("FAULT_TOLERANCE_PARAMETERS");
        
        // Get the fault tolerant role of this container, and get the
        // configuration of its peer container.
        m_role = (String) containerFTAttrs.getAttribute("FAULT_TOLERANCE_ROLE");
        Reference peerContainerRef =
            (Reference) containerFTAttrs.getAttribute("FAULT_TOLERANCE_PEER_REF");
        // The peer reference is dereferenced directly, so a container without a configured peer
        // fails here.
        String peerContainerConfigIndentity = peerContainerRef.getElementName();
        IElement peerContainerConfiguration =
            m_container.getConfiguration(peerContainerConfigIndentity);
        IAttributeSet peerContainerAttrs = peerContainerConfiguration.getAttributes();

        // Form the names of the topics for exchange of pings.
        m_pingTopicForThisContainer = createPingTopic(containerAttrs);
        // Both topic names come from the same formatter, so each container publishes on the topic
        // the other listens to.
        m_pingTopicForPeerContainer = createPingTopic(peerContainerAttrs);
        
        // Configure start active state if part of a FT pair
        setBackupStartActive( (Boolean)containerFTAttrs.getAttribute( "START_ACTIVE" ) );
        
        // Get application server interface connection parameters from
        // the attributes of the fault-tolerant container.  Application
        // server interface connection parameters must be the same on both
        // this and the peer container, but fault-detection parameters
        // might be different for each. Use fault-detection parameters
        // from the primary container only, which both containers use.
        if (m_role.equals("BACKUP")) {
            // Swapping to the primary's parameter set means the interval, timeout and
            // failure-detection connection settings below all come from the primary, so both
            // containers of a pair agree.
            containerFTAttrs = (IAttributeSet) peerContainerAttrs.getAttribute("FAULT_TOLERANCE_PARAMETERS");
        }
        // m_pingThread is still null at this point, so the setters only store the values; the ping
        // thread picks them up when it is created.
        setFaultDetectionInterval((Integer)
            containerFTAttrs.getAttribute("FAULT_DETECTION_INTERVAL"));
        setFaultDetectionTimeout((Integer)
            containerFTAttrs.getAttribute("FAULT_DETECTION_TIMEOUT"));
        
        // Output an explanatory message, and then manage this container's state.
        m_container.logMessage(null,
            IContainer.NEWLINE + IContainer.NEWLINE
            + '\t' + "FT container role \"" + m_role + "\"." + IContainer.NEWLINE,
            4);
        // State management must exist before the connection is set up, because creating the ping
        // thread passes it m_stateManager.
        initStateManagement();

        // Runs after the timeout is set because the fault-detection timeout is passed to the
        // connector client.
        initConnection( containerFTAttrs );
    }

    // Accessors and mutators
    
    /**
     * Get the fault-detection ping interval in seconds.
     * 
     * @return      the fault-detection interval
     */
    int getFaultDetectionInterval() {
        return m_faultDetectionInterval;
    }
    
    /**
     * Set the fault-detection ping interval in seconds.
     * 
     * @param faultDetectionInterval    the fault-detection interval
     */
    private void setFaultDetectionInterval(Integer faultDetectionInterval) {
        if (faultDetectionInterval == null) {
            // Same value as the field default, so a missing attribute and an unset one behave
            // alike.
            m_faultDetectionInterval = 10;
        } else {
            m_faultDetectionInterval = faultDetectionInterval.intValue();
        }
        
        // Applies a runtime change to a running ping thread; during init there is no thread yet.
        if (m_pingThread != null) {
            m_pingThread.setPingInterval(m_faultDetectionInterval);
        }
    }
    
    /**
     * Set the timeout in seconds for expected ping responses.
     * 
     * @param faultDetectionTimeout    the fault-detection timeout
     */
    private void setFaultDetectionTimeout(Integer faultDetectionTimeout) {
        if (faultDetectionTimeout == null) {
            // Same value as the field default.
            m_faultDetectionTimeout = 10;
        } else {
            m_faultDetectionTimeout = faultDetectionTimeout.intValue();
        }

        if (m_pingThread != null) {
            m_pingThread.setPingTimeout(m_faultDetectionTimeout);
        }
    }

    /**
     * If this container is part of an FT pair, this value indicates if it
     * can start active if its peer is down.
     */
    private void setBackupStartActive( Boolean startActive )
    {
        if (startActive == null)
            m_backupStartActive = false;
        else
            m_backupStartActive = startActive.booleanValue();
    }
    
    /**
     * Form the name of the topic on which container part of this server
     * publishes pings. This operation formats the topic's name in the
     * correct format.
     * 
     * @param containerAttrs    attributes of the container described by this topic
     * @return                  the topic name
     */
    private String createPingTopic(IAttributeSet containerAttrs) {
        String containerName = (String) containerAttrs.getAttribute("CONTAINER_NAME");
        String domainName = (String) containerAttrs.getAttribute("DOMAIN_NAME");
        // For example, domain "D" and container "C" give "SonicMQ.mf..D.C.ping"; a missing name
        // becomes the text "null" in the topic.
        return "SonicMQ.mf.." + domainName + '.' + containerName + ".ping";
    }
    
    /**
     * Implement state management for a fault-tolerant container.
     */
    private void initStateManagement() {
        // Create a state manager
        m_stateManager =
            new StateManager(IFaultTolerantState.STATE_VALUES, (short) 1);

        // Start the state trace, or at least this much of it
        m_container.logMessage(null,
            "FT container initial state: \"" + IFaultTolerantState.STATE_TEXT[m_stateManager.getState(null)] + '"',
            3);

        // Register a state listener
        m_stateManager.registerStateListener(
            new ContainerFTStateListener(m_container), null);
        
        // Register state controllers for the container's state conditions:
        // Activate either from standby or from waiting
        IStateController toActiveController = new ToActiveController();
        // The same controller serves both entries into active, from state 1 and from state 3, so
        // components start the same way either way.
        m_stateManager.registerStateController(toActiveController,
            (short) 1,
            (short) 2, null);
        m_stateManager.registerStateController(toActiveController,
            (short) 3,
            (short) 2, null);
            
        // After being active, we make sure to STOP before moving to FT standby
        IStateController activeToStandbyController = new ActiveToStandbyController();
        // Leaving active for standby always stops components first, so a container in standby
        // never leaves them running.
        m_stateManager.registerStateController(activeToStandbyController,
            (short) 2,
            (short) 3, null);

        IStateController waitingToStandbyController = new WaitingToStandbyController();
        // Moving from waiting to standby needs no component work, because components were never
        // started.
        m_stateManager.registerStateController(waitingToStandbyController,
            (short) 1,
            (short) 3, null);
            
        // per above, an active container will first NEED to be stopped explicitly prior to becoming
        // standby

    }
    
    private void initConnection(IAttributeSet containerFTAttrs) throws JMSException, InterruptedException, IOException {
        m_containerFTURLs = (String)
            containerFTAttrs.getAttribute("FAILURE_DETECTION_CONNECTIONURLS");
        m_containerFTUser = (String)
            containerFTAttrs.getAttribute("FAILURE_DETECTION_DEFAULT_USER");
        m_containerFTPassword = (String)
            containerFTAttrs.getAttribute("FAILURE_DETECTION_DEFAULT_PASSWORD");
        
        // Without failure-detection URLs no separate connector is built, and fault detection falls
        // back to the container's own connector.
        if (m_containerFTURLs != null) {			
            // Create the fault-tolerant connector to DA with the connection parameters specified in the configuration
            Integer connectTimeout = (Integer)
                containerFTAttrs.getAttribute("FAILURE_DETECTION_CONNECT_TIMEOUT");
            if (connectTimeout != null) {
                m_containerFTConnectTimeout = connectTimeout.intValue();
            }
            // Clamp applies whether the timeout came from configuration or the default.
            if (m_containerFTConnectTimeout < CONNECT_TIMEOUT_MINIMUM) {
                m_containerFTConnectTimeout = CONNECT_TIMEOUT_MINIMUM;
            }
            // The socket connect timeout is configured in seconds and kept in milliseconds
            Integer socketConnectTimeout = (Integer)
                containerFTAttrs.getAttribute("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT");
            if (socketConnectTimeout != null) {
                // Configured in seconds, stored in milliseconds: 7 becomes 7000.
                m_containerFTSocketConnectTimeout = socketConnectTimeout.intValue() * 1000;
            }
            if (m_containerFTSocketConnectTimeout < SOCKET_CONNECT_TIMEOUT_MINIMUM) {
                m_containerFTSocketConnectTimeout = SOCKET_CONNECT_TIMEOUT_MINIMUM;
            }
            IContainerIdentity containerID = m_container.getContainerIdentity();
            String domainName = containerID.getDomainName();
            String containerName = containerID.getContainerName();
            // Built with the primary's parameters on a backup too, since containerFTAttrs was
            // swapped in init.
            m_containerFTConnector = new ContainerFTConnectorClient(this, domainName, containerName, m_role,
                                           m_containerFTURLs, m_containerFTUser, m_containerFTPassword,
                                           m_containerFTConnectTimeout, m_containerFTSocketConnectTimeout,
                                           m_faultDetectionTimeout );
        }
        
        // Runs even when no FT connector exists, so the non-fault-tolerant connector can supply
        // the connection.
        setFaultDetectionConnection();    
    }
    /**
     * Set this object's connection to the broker. Fetch the connection from
     * the fault-tolerant connector if there is one, otherwise from the
     * container's application-server connector.
     */
    private void setFaultDetectionConnection() {
        try {
        	// The non-fault-tolerant connector is used only when there is no FT connector; with an
        	// FT connector, the other connector is never consulted.
        	if (m_containerFTConnector == null) {
        		if (m_containerConnector.isConnected()) {
                    // The container's application-server connector isn't the best possible
                    // place to get the fault detection connection (e.g., due to the lack of
                    // a means of notifying this object that a new connection has been established).
                    Connection connection = (Connection) m_containerConnector.getConnection();
                    // If the chosen connector is not connected, nothing starts here; onReconnect
                    // retries later.
                    setFaultDetectionConnection(connection);
        		}
        	}
        	else {
        		if (m_containerFTConnector.isConnected()) {
        			Connection connection = m_containerFTConnector.getConnection();
                    setFaultDetectionConnection(connection);
        		}
        	}
        } catch ( JMSException e) {
            m_container.logMessage(null,
              "Failed to set this FT container's fault detection connection, trace follows...", e,
              1);
        }
    }
    
    /**
     * Set this object's connection to the broker:
     * <ul>
     * <li>Set <code>m_faultDetectionConnection</code>
     * <li>Cleanup the container's existing ping thread if
     * <code>connection</code> does not match the connection used by
     * that thread, and fault detection is already under way.
     * <li>Create and start a ping thread using <code>connection</code> ...
     * </ul>
     */
    private synchronized void setFaultDetectionConnection(Connection connection)
      throws JMSException {
        // If the connection is the same as the ping thread is already
        // using, then we're done.
        if (m_pingThread != null) {
            // Identity comparison: a reconnect that hands back the same connection object keeps
            // the running ping thread.
            if (m_pingThread.getConnection() == connection) {
                return;
            }
        }
        
        // Set the environment in which to perform fault detection and
        // recovery, then start the ping thread.
        m_faultDetectionConnection = connection;
        // The old thread is interrupted before the new one starts, so two threads never ping at
        // once under this lock.
        cleanupPingThread();
        m_pingThread = new PingThread(m_faultDetectionConnection,
            m_pingTopicForThisContainer, m_pingTopicForPeerContainer,
            m_faultDetectionInterval, m_faultDetectionTimeout,
            m_role, m_backupStartActive, m_stateManager, m_container);
        m_pingThread.start();
    }
    
    /**
     * Process notification from the DA connector that the connection to DA
     * has been regained, by resetting the fault detection connection.
     */
    void onReconnect() {
        setFaultDetectionConnection();
    }
    
    /**
     * Process notification from the DA connector that the connection to DA
     * has been broken.
     */
    void onDisconnect() {
        // With an FT connector still connected, pinging continues on that connection even though
        // the other connection dropped.
        if ((m_containerFTConnector == null) || (!m_containerFTConnector.isConnected())) {
            cleanupPingThread();
        }
    }
    
    /**
     * Process notification from the fault-detection connector of a failed
     * fault-detection connection.
     */
    void onFailure(Exception e) {
        // Same rule as onDisconnect: the ping thread is kept while the FT connector still reports
        // connected.
        if ((m_containerFTConnector == null) || (!m_containerFTConnector.isConnected())) {
            cleanupPingThread();
        }
    }
    
    /** Cleanup an existing ping thread. */
    private synchronized void cleanupPingThread() {
        if (m_pingThread != null) {
            // The reference is dropped right after interrupting, so the next
            // setFaultDetectionConnection always creates a new thread.
            m_pingThread.interrupt();
            m_pingThread = null;
        }        
    }

    /**
     * Process a change to this container's attributes.
     * 
     * @param attrs     container attributes
     */
    void handleChangeFTAttrs(IDeltaAttributeSet attrs) throws Exception {
        // New and modified names share one handler because both supply a new value.
        handleModifiedFTAttrs(attrs.getNewAttributesNames(), attrs);
        handleModifiedFTAttrs(attrs.getModifiedAttributesNames(), attrs);
        // Deletions run last, so a value deleted in the same delta ends at the default.
        handleDeletedFTAttrs(attrs.getDeletedAttributesNames());
    }


    void handleModifiedFTAttrs(String[] names, IDeltaAttributeSet attrs)
      throws Exception {
        // Names other than the interval and timeout are ignored; connection parameters are not
        // reapplied at runtime.
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equals("FAULT_DETECTION_INTERVAL")) {
                setFaultDetectionInterval((Integer) attrs.getNewValue(names[i]));
            }
            else if (names[i].equals("FAULT_DETECTION_TIMEOUT")) {
                setFaultDetectionTimeout((Integer) attrs.getNewValue(names[i]));
            }
        }
    }

    /**
     * Reset the values of attributes that have been deleted to their default values.
     */
    void handleDeletedFTAttrs(String[] names) throws Exception {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equals("FAULT_DETECTION_INTERVAL")) {
                // Deleting the attribute restores the same default used when it is missing at
                // startup.
                setFaultDetectionInterval(new Integer(10));
            }
            else if (names[i].equals("FAULT_DETECTION_TIMEOUT")) {
                setFaultDetectionTimeout(new Integer(10));
            }
        }
    }
    
    /**
     * Log the given message and severity.
     * 
     * @param   msg the message
     * @param   severity    the severity
     */
    public void logMessage( String msg, int severity )
    {
        m_container.logMessage(null, msg, severity);        
    }

    /**
     * Log the given message with exception and severity.
     * 
     * @param   msg the message
     * @param   e   the exception
     * @param   severity    the severity
     */
    public void logMessage( String msg, Throwable e, int severity )
    {
        m_container.logMessage(null, msg, e, severity);
    }
    
    /**
     * Get this container's trace mask.
     * 
     * @return
     *      trace mask
     */
    public int getTraceMask() {
        return m_container.m_agent.getTraceMask();
    }
    
    private class ToActiveController implements IStateController {
        /** Controller that moves the services in this container to active */
        @Override
        public boolean changeState() throws NonRecoverableStateChangeException,
          RecoverableStateChangeException {
            // Reached from both state 1 and state 3 transitions into state 2.
            m_container.startComponents();
            return true;
        }
    }
    
    private class ActiveToStandbyController implements IStateController {
        /** Controller that moves the services in this container from active to standby */
        @Override
        public boolean changeState() {
            m_container.stopComponents();
            return true;
        }
    }

    private class WaitingToStandbyController implements IStateController {
        /** Controller that moves this container from waiting to standby */
        @Override
        public boolean changeState() {
            // Always succeeds, since nothing is running to stop.
            return true;
        }
    }
}
