package com.bradetec.mf.framework.manager;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.common.runtime.impl.ContainerState;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tracks the last known state of each configured container, keyed by canonical container name.
 * Each entry is a one-element array so writers can swap the state in place while holding the
 * array's monitor without touching the shared table.
 */
final class CurrentDomainState
{

    // Key:     canonical container name
    // Value:   container state, stored as a single element array
    private Hashtable  m_containerStates = new Hashtable();


    /**
     * On construction the containers found in the initial configuration set are
     * entered into the model in state 0 with an unknown host and a zero timestamp.
     */
    CurrentDomainState( IElement[] initialContainerList )
    {
        // Every entry must be an IDirElement, because addContainer casts it. Templates in the list
        // are skipped rather than entered.
        for ( int ii = 0; ii < initialContainerList.length; ii++ )
        {
            addContainer( (IDirElement)initialContainerList[ii] );
        }
    }

    /**
     * Replaces any existing entry for the same canonical name, discarding its recorded state,
     * timestamps and components.
     */
    void addContainer( IElement containerConfig )
    {
        // Make sure we aren't trying to add a template
        if ( ((IDirElement)containerConfig).isTemplate() )
        {
            return;
        }

        IContainerIdentity containerID = new ContainerIdentity( containerConfig ); 
        IElementIdentity containerConfigID = containerID.getConfigIdentity();
        // The key is built from domain and container name with an empty component part, and it
        // must match the container names passed to the update methods.
        CanonicalName canonicalName = new CanonicalName( containerID.getDomainName(), containerID.getContainerName(), "" );
        
        ContainerState containerState = new ContainerState( canonicalName, containerConfigID );
        containerState.setState( (short)0 );
        containerState.setContainerHost("<UNKNOWN>");
        // A zero timestamp lets the first real report in state 3 win, since that check needs a
        // strictly later time. A report in state 1 is accepted whatever its time because it
        // differs from the stored timestamp.
        containerState.setTimestamp( 0 );

        // Unlike removeContainer, this put is not made under the table lock, so it may interleave
        // with a scan in progress. Hashtable still keeps each single put atomic.
        m_containerStates.put( canonicalName.getCanonicalName(), new Object[] { containerState } );
    }

    /**
     * Matches on the configuration element name rather than on the map key, so the whole table is
     * scanned while locked. Only the first match is removed.
     */
    void removeContainer( String containerConfigID )
    {
        synchronized( m_containerStates )
        {
            Enumeration keys = m_containerStates.keys();
            Object      key;
            
            while ( keys.hasMoreElements() )
            {
                key = keys.nextElement();
                
                Object[] value = (Object[])m_containerStates.get( key );
                // This assumes a non-null slot. An entry cleared to null through
                // updateContainerState would fail here.
                IContainerState containerState = (IContainerState)value[0];
                
                IContainerIdentity containerIdentity = (IContainerIdentity)containerState.getRuntimeIdentity();
                IElementIdentity  containerConfigIdentity = containerIdentity.getConfigIdentity();
                
                if ( containerConfigIdentity.getName().equals( containerConfigID ) )
                {
                    // Removal through the table while an Enumeration is open is tolerated only
                    // because the loop breaks straight after it.
                    m_containerStates.remove( key );
                    break;
                }
            }
        }
    }
    
    
    //------------------------------------------------------------------------// 
    /**
     *  Returns an array representing the current domain state.  The state
     *  elements are a snapshot view at the time the method is called, so there
     *  is no guarantee of identical states on successive calls.
     *
     * @return      IContainerState[] - array of container states
     */
    IContainerState[] getDomainState()
    {
        IContainerState[] containerStates;
        
        // Locking the table keeps values() and toArray() consistent against removeContainer. The
        // states in the snapshot are the live objects, not copies.
        synchronized( m_containerStates )
        {
            Collection collection = m_containerStates.values();
            Object[] values = collection.toArray();
            containerStates = new IContainerState[ values.length ];
            
            for ( int ii = 0; ii < values.length; ii++ )
            {
                // An entry whose slot was set to null shows up as a null element in the result.
                containerStates[ii] = (IContainerState)((Object[])values[ii])[0];
            }
        }
        
        return containerStates;
    }


    //------------------------------------------------------------------------// 
    /**
     *  Returns current state of container named.
     *  If container is unknown or its entry holds no state returns null.
     *
     * @param   container - container to retrieve the current state for
     * @return  ContainerState - current container state or null
     */
    ContainerState getContainerState( String container )
    {
        // Reads without any lock. The returned object is the live state, so later updates made
        // through the other methods are visible to the caller.
        Object[] value = (Object[])m_containerStates.get( container );
        if ( value == null )
        {
            // unknown container ID
            return null;
        }
        
        return (ContainerState)value[0]; // Return either a valid state, or null
    }

    //------------------------------------------------------------------------// 
    /**
     *  Inserts specified container state into state model.
     *  Takes no other action.
     *
     * @param newContainerState    to enter in to state model
     */
    void updateContainerState( String container, IContainerState newContainerState )
    {
        Object[] value = (Object[])m_containerStates.get( container );
        if ( value == null )
        {
            return;
        }
         
        // Locks the entry, not the table, so that it serialises with the timestamped update
        // methods on the same container.
        synchronized( value )
        {
            value[0] = newContainerState;
        }
    }

    //------------------------------------------------------------------------// 
    /**
     * Processes the container state transitions as follow:
     *
     *  1. Container goes to state 1
     *          a. Incoming timestamp equal to the existing timestamp, or older and non-zero
     *              --> Ignore
     *          b. Otherwise
     *              --> Set the timestamp
     *              --> If not already in state 1, set the container and all its
     *                  components to state 1 and clear the component errors
     *
     * 2. Container goes to state 3
     *          a. Incoming timestamp not later than existing timestamp
     *              --> Ignore
     *          b. Otherwise
     *              --> Set the timestamp and, if not already in state 3, the state
     *
     * @param container canonical name of the container
     * @param state new container state
     * @param containerTimestamp time of observation
     * @return true only if the container has moved to state 3
     * @throws IllegalArgumentException if the container is unknown
     */
    boolean updateContainerState( String container, short state, long containerTimestamp )
    {
        Object[] value = (Object[])m_containerStates.get( container );
        if ( value == null )
        {
            throw new IllegalArgumentException();
        }
        
        // A cleared entry is ignored quietly rather than rejected. This check sits outside the
        // entry lock, which the read at 195 then relies on.
        if ( value[0] == null )
        {
            return false;
        }

        synchronized( value )
        {
            ContainerState containerState = (ContainerState)value[0];
            
            if ( state == 1 )
            {
                // A zero timestamp is always accepted
                long lastTimestamp = containerState.getTimeStamp();
                // For example, stored 100 and incoming 100 is ignored, 90 is ignored, 150 is
                // accepted, and 0 is accepted unless the stored time is already 0. Because 0 is
                // accepted, a later report of 0 resets ordering, and the state 3 check then
                // accepts any positive time.
                if ( (containerTimestamp != lastTimestamp) && 
                     ((containerTimestamp == 0) || (containerTimestamp >= lastTimestamp)) )
                { 
                    // The timestamp moves forward even when the state does not change, so that
                    // older reports arriving afterwards are rejected.
                    containerState.setTimestamp( containerTimestamp );
                                    
                    if ( containerState.getState() == 1 )
                    {
                        // already in this state, nothing more to do
                        return false;
                    }
        
                    containerState.setState( (short)1 );
        
                    // Reset all components in this container
                    IComponentState[] componentStates = containerState.getComponentStates();
                    
                    // Components are reset only on an actual move into state 1. Their error fields
                    // are cleared so that stale errors from the earlier state do not survive.
                    for ( int ii = 0; ii < componentStates.length; ii++ )
                    {
                        ComponentState componentState = (ComponentState)componentStates[ii];
                        
                        componentState.setState( (short)1 );
                        componentState.setLastErrorLevel( 0 );
                        componentState.setLastErrorDescription( "" );
                    }
                 }
            }
            else if ( state == 3 )
            {
                // A strict comparison, so two reports carrying the same time cannot both count as
                // a transition.
                if ( containerTimestamp > containerState.getTimeStamp() )
                {
                    containerState.setTimestamp( containerTimestamp );

                    if ( containerState.getState() == 3 )
                    {
                        // already in this state, no transition
                        return false;
                    }

                    containerState.setState( (short)3 );                    
                    return true;
                }

                // Any other container state value changes nothing and falls through to return
                // false.
                return false;
            }            
        }

        return false;
    }


    //------------------------------------------------------------------------// 
    /**
     * Processes the component state transitions as follow. In every case an
     * incoming timestamp not later than the container timestamp is ignored
     * (returning true); otherwise the container timestamp is updated.
     *
     * 1. Container is in state 3
     *          --> Update the component's state, last error and last error level
     *              and return false if the component is found, else return true
     *
     * 2. Component goes to state 3
     *          --> Set the container to state 3
     *          --> Update the matching component and return true
     *
     * 3. Component goes to state 1
     *          --> Return false if the component is already in state 1
     *          --> Otherwise update the component and return true
     *
     * Any other state returns false.
     *
     * @param container canonical name of container
     * @param componentID name of the component within the container
     * @param containerTimestamp time of component state change
     * @return false if the container is unknown, see above otherwise
     */
    boolean updateComponentState( String container, String componentID, short state, String lastError, Integer lastErrorLevel, long containerTimestamp )
    {
        Object[] value = (Object[])m_containerStates.get( container );
        if ( value == null )
        {
            // unknown container ID
            return false;
        }

        synchronized( value )
        {
            // Unlike the container-level update, this has no null check, so an entry cleared to
            // null will fail here.
            ContainerState containerState = (ContainerState)value[0];
            
            // Here we handle state transitions for the component.
            if ( containerState.getState() == 3 )
            {
                // Only update state if incoming component timestamp is later
                if ( containerTimestamp <= containerState.getTimeStamp() )
                {
                    // Incoming component status is older than existing status: ignore
                    return true;
                }
                // The container timestamp doubles as the ordering clock for component reports, so
                // every accepted report advances it.
                containerState.setTimestamp( containerTimestamp );
                
                // Update the state for the incoming component
                IComponentState[] componentStates = containerState.getComponentStates();
                
                for ( int ii = 0; ii < componentStates.length; ii++ )
                {
                    IComponentIdentity componentIdentity = (IComponentIdentity)componentStates[ii].getRuntimeIdentity();
                    if ( componentIdentity.getComponentName().equals( componentID ) )
                    {
                        updateComponentState( componentStates[ii], state, lastError, lastErrorLevel );
                        return false;
                    }
                }
                
                // component not found, timestamp handled at the container level
                return true;
            }
            else if ( state == 3 )
            {
                // Only update state if incoming component timestamp is later
                if ( containerTimestamp <= containerState.getTimeStamp() )
                {
                    // Incoming component status is older than existing status: ignore
                    return true;
                }
                // The timestamp is set before the state so that any later report older than this
                // one is discarded by the check above.
                containerState.setTimestamp( containerTimestamp );

                // the container follows the component into this state
                containerState.setState( (short)3 );
                
                // Update the state for the incoming component
                IComponentState[] componentStates = containerState.getComponentStates();

                // There is no break here, so every component with a matching name is updated. The
                // method returns true even when none matched.
                for ( int ii = 0; ii < componentStates.length; ii++ )
                {
                    IComponentIdentity componentIdentity = (IComponentIdentity)componentStates[ii].getRuntimeIdentity();
                    if ( componentIdentity.getComponentName().equals( componentID ) )
                    {
                        updateComponentState( componentStates[ii], state, lastError, lastErrorLevel );
                    }
                }
                
                return true;
            }
            else if ( state == 1 )
            {
                // Only update state if incoming component timestamp is later
                if ( containerTimestamp <= containerState.getTimeStamp() )
                {
                    // Incoming component status is older than existing status: ignore
                    return true;
                }
                containerState.setTimestamp( containerTimestamp );

                // locate the state for the incoming component
                IComponentState[] componentStates = containerState.getComponentStates();

                for ( int ii = 0; ii < componentStates.length; ii++ )
                {
                    IComponentIdentity componentIdentity = (IComponentIdentity)componentStates[ii].getRuntimeIdentity();
                    if ( componentIdentity.getComponentName().equals( componentID ) )
                    {
                        // For a duplicate report the timestamp has already advanced, but the error
                        // fields are left untouched.
                        if ( componentStates[ii].getState() == state )
                        {
                            // Already at state target
                            return false;
                        }

                        updateComponentState( componentStates[ii], state, lastError, lastErrorLevel );
                        return true;
                    }
                }
                
                // component not found, timestamp handled at the container level 
                return true;
            }
        }
        
        // state not handled here
        return false;
    }


    // Removes the component unless the container is in state 1 or the
    // removal is older than the recorded container timestamp
    void removeComponentState( String container, String componentID, long timestamp )
    {
        // The container entry stays in place even when its last component is removed.
        Object[] value = (Object[])m_containerStates.get( container );
        if ( value == null )
        {
            // unknown container ID
            return;
        }

        synchronized( value )
        {
            ContainerState containerState = (ContainerState)value[0];
            // Removals are ignored in state 1 whatever their time. That state's reset in
            // updateContainerState assumes the component list stays intact.
            if ( containerState.getState() == 1 )
            {
                return;
            }
            
            // Unlike the update paths, an equal timestamp is accepted here, so a removal made at
            // the same time as the last update still applies.
            if ( timestamp < containerState.getTimeStamp() )
            {
                // removal older than existing state, ignore it
                return;
            }
            containerState.setTimestamp( timestamp );
            containerState.removeComponentState( componentID );
        }
    }


    /**
     * lastErrorLevel is passed as an Integer, so a null value would fail if setLastErrorLevel
     * takes a primitive int.
     */
    private void updateComponentState( IComponentState componentState, short state, String lastError, Integer lastErrorLevel )
    {
        ((ComponentState)componentState).setState( state );
        ((ComponentState)componentState).setLastErrorDescription( lastError );
        ((ComponentState)componentState).setLastErrorLevel( lastErrorLevel );
    }
}
