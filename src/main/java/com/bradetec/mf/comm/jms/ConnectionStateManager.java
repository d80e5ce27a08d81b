package com.bradetec.mf.comm.jms;

import com.bradetec.mf.common.runtime.IStateController;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Tracks the state of a single connection object, addressed by the name in
 * CONNECTOR_CLIENT_CLASSNAME. All public methods are synchronized on this instance, so controllers
 * and listeners run while the lock is held.
 */
public class ConnectionStateManager implements IStateManager
{
    /**
     * Collection containing the registered connection state controllers.
     */
    private HashMap m_connectionStateControllers = new HashMap( );

    /**
     * Collection containing the registered connection state listeners.
     */
    private HashSet m_connectionStateListeners = new HashSet( );

    /**
     * The valid states of the connection.
     */
    private short[] m_connectionStates;

    /**
     * The current state of the connection.
     */
    private short m_currentConnectionState;

    /**
     * Used to yield the object for which the state changes are being
     *  managed.
     */
    public static final String CONNECTOR_CLIENT_CLASSNAME = "ConnectorClient";


    /** Well-known connection states */

    /** Constant for referencing the connect state. */
    public static final short CONNECT = 0;

    /** Constant for referencing the connecting state. */
    public static final short CONNECTING = 1;

    /** Constant for referencing the connected state. */
    public static final short CONNECTED = 2;

    /** Constant for referencing the disconnecting state. */
    public static final short DISCONNECTING = 3;

             

    /**
     * Constructor
     */
    public ConnectionStateManager()
    {
        // Create the array of known connection states.
        m_connectionStates = new short[10];
        // This loop makes every value from 0 to 9 a valid state. That covers the four named
        // constants and leaves six more values a caller may use.
        for (short s=0; s < m_connectionStates.length; s++)
        {
            // Each slot holds its own index, so isValidState accepts exactly the range 0..9. For
            // example, 10 or -1 are rejected.
            m_connectionStates[s] = s;
        }

        // Set default state as the 'connect' state.
        m_currentConnectionState = CONNECT;
    }

    /**
     * Return the state of either the connection provided that a
     *  valid <code>obj</code> is passed in, of throws an
     *  IllegalArgumentException if the <code>obj</code> is not
     *  a valid name.
     */
    public synchronized short getState( Object obj )
    {
        // Object must be of type String.
        if ( obj instanceof String )
        {
            // The name is compared ignoring case, so "connectorclient" also matches.
            String objName = ( String )obj;

            // Yield the indicated connection object's state.
            if ( objName.equalsIgnoreCase( CONNECTOR_CLIENT_CLASSNAME ) )
            {
                // This value is read under the instance lock, so it never shows a transition that
                // is only half applied.
                return m_currentConnectionState;
            }
            else
            {
                // Any String other than the connector client name is rejected here. The register
                // methods, by contrast, ignore such names without throwing.
                throw new IllegalArgumentException ( "Attempt to get state of " +
                                                     "unrecognized object: object name = " + objName );
            }
        }
        else
        {
            // A null obj also ends up here, because instanceof is false for null.
            throw new IllegalArgumentException ( "Method getState(Object obj) of " +
                                                 "the ConnectionAndServiceStateManager class requires that the " +
                                                 "input 'obj' argument must refer to an object that is of " +
                                                 "type 'String', though the formal parameter is of type 'Object'." );
        }
    }

    /**  
     * This function will request that the current state of the 
     *  indicated object be changed from <code>fromState</code> to 
     *  <code>desiredState</code>.  The current state is specified 
     *  in order to detect the condition of trying to change state 
     *  from a state that is no longer the current state of the 
     *  object.  In particular, this function will be called by 
     *  race conditions occuring from simultaneous state change 
     *  requests.  If at the time of the request the current state 
     *  of the object does not match the state specified in 
     *  <code>fromState</code> argument, then the object's state is 
     *  not changed and the value <code>false</code> returned from
     *  this method.  
     * 
     * @param   fromState   The current state of the indicated
     *                      object as known by the requestor.
     * @param   desiredState  The desired state to change to for
     *                        the indicated object.
     * @param   obj  Indicates the object for which the state
     *               change is for.
     * @return  <code>true</code> if state change occurs else
     *          <code>false</code>.
     **/
    public synchronized boolean requestStateChange( short fromState, short desiredState,
                                                    Object obj )
        throws NonRecoverableStateChangeException,
               RecoverableStateChangeException

    {
        // Object must be of type String.
        if ( obj instanceof String )
        {
            // A String that does not name the connector client falls through and returns false
            // without throwing.
            String objName = ( String )obj;

            // Yield the indicated connection object's state.
            if ( objName.equalsIgnoreCase( CONNECTOR_CLIENT_CLASSNAME ) )
            {
                // The call is reentrant on the same lock, so the check of the current state and
                // the update happen as one atomic step.
                return requestConnectionStateChange( fromState, desiredState, obj );
            }
        }
        else
        {
            // Non-String and null objects throw here. Unrecognized names return false below
            // instead.
            throw new IllegalArgumentException ( "Method registerStateChange() of " +
                                                 "the ConnectionAndServiceStateManager class requires that the " +
                                                 "input 'obj' argument must refer to an object that is of " +
                                                 "type 'String', though the formal parameter is of type 'Object'." );
        }

        // This is reached only for a String that is not the connector client name.
        return false;
    }

    /** 
     * Method used to register a state controller for
     *  the indicated object, provided that the
     *  referenced <code>obj</code> object is a
     *  valid object name.  An IllegalArgumentException
     *  will be thrown if <code>obj</code> is not valid.
     *  Only one state controller may be registered
     *  for a specific state change (set of
     *  <code>fromState</code> and <code>toState</code>
     *  arguments).  In other words, a number of
     *  different controllers may be specified at
     *  different times, but only one for a particular
     *  state change.  If a controller is already
     *  registered for a particular state change, then
     *  an IllegalStateException will be thrown, rather
     *  than the new state controller being added.
     *
     * @param   stateController  Controller object to register
     *                           to perform the state change.
     * @param   fromState   The current state of the indicated
     *                      object as known by the requestor.
     * @param   desiredState  The desired state to change to for
     *                        the indicated object.
     * @param   obj  Indicates the object for which the state
     *               change is for.
     **/
    public synchronized void registerStateController( IStateController stateController,
                                                      short fromState,
                                                      short desiredState,
                                                      Object obj )
    {
        // Object must be of type String.
        if ( obj instanceof String )
        {
            // Names that are not recognized are ignored without any error, and no controller is
            // stored for them.
            String objName = ( String )obj;

            // Yield the indicated connection object's state.
            if ( objName.equalsIgnoreCase( CONNECTOR_CLIENT_CLASSNAME ) )
            {
                // Check to see that the specified fromState is a valid state.
                if ( !isValidState( fromState, CONNECTOR_CLIENT_CLASSNAME ) )
                {
                    // Both ends of the transition are checked against 0..9 before the key is
                    // built, so a controller is never stored under a key that can never be looked
                    // up.
                    throw new IllegalArgumentException ( "Invalid state: " +
                                                         fromState +
                                                         ", for 'from' connection state." );
                }

                // Check to see that the specified toState is a valid state.
                if ( !isValidState( desiredState, CONNECTOR_CLIENT_CLASSNAME ) )
                {
                    throw new IllegalArgumentException ( "Invalid state: " +
                                                         desiredState +
                                                         ", for 'to' connection state." );
                }

                // Build key for looking up the state controller.
                String key = fromState + "," + desiredState;

                // Does a state controller already exist for specified fromState and toState?
                if ( m_connectionStateControllers.containsKey( key ) )
                {
                    // Yes, indicate that one is already registered for desired state.  Instead of
                    //  overwriting the existing entry, throw and exception since one generally
                    //  wouldn't want to update a state controller in the middle of a connection.
                    String errorMsg = "State controller for specified state transition " +
                        "already registered for connection.";
                    // A registration for a given pair stays fixed for the life of this manager,
                    // because no method here removes one.
                    throw new IllegalStateException ( errorMsg );
                }
                else
                {
                    // Save the control in the collection.
                    m_connectionStateControllers.put( key, stateController );
                }
            }
        }
        else
        {
            throw new IllegalArgumentException ( "Method registerStateController() of " +
                                                 "the ConnectionAndServiceStateManager class requires that the " +
                                                 "input 'obj' argument must refer to an object that is of " +
                                                 "type 'String', though the formal parameter is of type 'Object'." );
        }
    }

    /**
     * Method used to register a state listener for the
     *  indicated object to be notified after a state
     *  change has occurred.
     *
     * @param   stateListener  Listener that is to be notified after
     *                         a state change has occurred.
     * @param   obj  The object for which the state listener is
     *                to register interest in receiving state
     *                changes for.
     **/
    public synchronized void registerStateListener( IStateListener stateListener,
                                                    Object obj )
    {
        // Object must be of type String.
        if ( obj instanceof String )
        {
            // A HashSet keeps one entry per listener, so registering the same listener again has
            // no effect. The order in which listeners are notified is not defined.
            String objName = ( String ) obj;

            // Yield the indicated connection object's state.
            if ( objName.equalsIgnoreCase( CONNECTOR_CLIENT_CLASSNAME ) )
            {
                // Add the listener to the collection.
                m_connectionStateListeners.add( stateListener );
            }
        }
        else
        {
            throw new IllegalArgumentException ( "Method registerStateListener() of " +
                                                 "the ConnectionAndServiceStateManager class requires that the " +
                                                 "input 'obj' argument must refer to an object that is of " +
                                                 "type 'String', though the formal parameter is of type 'Object'." );
        }
    }

    /**
     * Returns a flag indicating whether the specified state
     *  is valid for the indicated object.
     *
     * @param state  The state to check for validity.
     * @param objectName  The name associated with the object for
     *                    which the state is to be validated.
     * @return <code>true</code> if the specified state
     *          is valid for the indicated object else
     *          it returns <code>false</code>.
     */
    private boolean isValidState( short state, String objectName )
    {
        // Only the connector client name is accepted. Any other name throws, and the private
        // callers always pass that constant.
        if ( objectName.equalsIgnoreCase( CONNECTOR_CLIENT_CLASSNAME ) )
        {
            // Check to see that the specified state is a valid state.
            for( int i=0; i < m_connectionStates.length; i++ )
            {
                // The loop scans the state table linearly, which is cheap at ten entries.
                if ( m_connectionStates[i] == state )
                {
                    return true;
                }
            }
        }
        else
        {
            throw new IllegalArgumentException ( "Attempt to test state of " +
                                                 "unrecognized object: object name = " + objectName );
        }

        // Reached when the state is outside 0..9.
        return false;
    }

    /**
     * Perform the state change of the connection from
     *  the current state into a new state as indicated by
     *  the caller.  The state is only changed if the
     *  current state matches the <code>fromState</code>
     *  state received from the caller.
     *
     * @param fromState  The current state as known by
     *                   the caller.  This is used to
     *                   detect race conditions of
     *                   state change requests coming
     *                   in whereby one caller actually
     *                   happens to have requested a
     *                   state change just prior to it
     *                   actually happening relative
     *                   to another caller that
     *                   is requesting a state change
     *                   as well.  This operation
     *                   will not actually change the
     *                   state of the connection,
     *                   but rather will return
     *                   a value of <code>false</code>.
     * @param desiredState  The state to change the
     *                      connection to.
     * @return <code>true</code> if desired state
     *          change made else <code>false</code>
     *          is returned.
     * @throws IllegalArgumentException  Thrown if
     *         the specified desiredState is not
     *         a valid state for the connection to be
     *         changed to.
     */
    private synchronized boolean requestConnectionStateChange( short fromState,
                                                               short desiredState,
                                                               Object obj )
        throws NonRecoverableStateChangeException,
               RecoverableStateChangeException
    {
        // Check to see that desired state is a valid state.
        if ( !isValidState( desiredState, CONNECTOR_CLIENT_CLASSNAME ) )
        {
            // The desired state is validated before fromState is compared, so an invalid target
            // throws even when the request would otherwise be ignored.
            throw new IllegalArgumentException ( "Invalid state: " +
                                                 desiredState +
                                                 ", for desired connection state." );
        }

        // If the current state is the same as the state indicated
        //  in 'fromState', then make the change into the
        //  'newState'.
        if ( fromState == m_currentConnectionState )
        {
            // This iterator is reused for the result notification further down.
            Iterator i;

            // Notify listeners that state is changing.
            for( IStateListener listener : ( HashSet<IStateListener> )m_connectionStateListeners )
            {
                // Every listener receives stateChanging before the controller runs. If the
                // controller throws, no stateChanged or stateChangeFailed call follows, and the
                // state stays as it was.
                listener.stateChanging( m_currentConnectionState, desiredState );
            }

            // Build key for looking up the state controller.
            String key = m_currentConnectionState + "," + desiredState;

            // Retrieve the state controller to control the state transition.
            IStateController stateController = ( IStateController )m_connectionStateControllers.get( key );
            // The key uses the current state, which equals fromState at this point, so it matches
            // the key used by registerStateController.
            boolean changedState = false;

            // When no controller is registered, the transition is allowed and succeeds
            // unconditionally.
            if ( stateController == null )
            {
                // Yield success since we don't want the state to stop from being
                //  changed due to a missing state controller.
                changedState = true;
            }
            else
            {
                // Change the specified state and check the results.
                changedState = stateController.changeState();
            }

            // Inform the listeners of result of the state change.
            i = m_connectionStateListeners.iterator();
            // Listeners are told the outcome while m_currentConnectionState still holds the old
            // value. A getState call from inside a listener therefore returns the pre-transition
            // state.
            while ( i.hasNext() )
            {
                // changedState does not change inside the loop, so every listener receives the
                // same kind of callback.
                if ( changedState )
                {
                    (( IStateListener )i.next()).stateChanged( m_currentConnectionState, desiredState );
                }
                else
                {
                    (( IStateListener )i.next()).stateChangeFailed( m_currentConnectionState, desiredState );
                }
            }

            // The state is assigned only after all listeners have been notified, and only when the
            // change succeeded. A failed attempt leaves the state as it was, so the caller can
            // retry.
            if( changedState )
            {
                // State successfully changed!
                m_currentConnectionState = desiredState;

                // Notify anyone waiting on this object.
                super.notifyAll();
            }

            // A return of false here means the controller refused the transition. The false at the
            // end of the method means fromState no longer matched the current state.
            return changedState;
            
        }

        // Desired state change has not been made.
        return false;
    }
}
