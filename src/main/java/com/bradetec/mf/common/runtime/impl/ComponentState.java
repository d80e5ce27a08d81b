/*
 * Records the runtime condition of one component: its identity, a state code, and the severity and
 * text of its last error. The constructor builds a ComponentIdentity from the given CanonicalName
 * and configuration identity and stores the other values as given, while setState and
 * setLastErrorLevel apply range checks. Equality and hashing combine identity with state, ordering
 * uses only the state text, and serialization writes named entries that readObject gathers into a
 * map before assigning fields.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IIdentity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ComponentState implements IComponentState, Serializable
{
    private static final long serialVersionUID = 3469829302166258423L;

    private static final short  m_serialVersion = 0;

    private IComponentIdentity m_componentID;
    private short              m_state;
    private int                m_errorLevel;
    private String             m_errorDescription;



    /**
     * No range checks run here; state and errorLevel are stored as passed, unlike in setState and
     * setLastErrorLevel.
     */
    public ComponentState(
            CanonicalName   canonicalName,
            IElementIdentity   configID,
            short           state,
            String          errorDescription,
            int             errorLevel
            )
    {
        m_componentID = new ComponentIdentity(canonicalName, configID);
        m_state       = state;
        m_errorLevel  = errorLevel;
        m_errorDescription = errorDescription;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.ICanonicalNameObject#getRuntimeIdentity()
     */
    public IIdentity getRuntimeIdentity()
    {
        return m_componentID;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IComponentState#getState()
     */
    public short getState()
    {
        return m_state;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IComponentState#setState(short)
     */
    public void setState(short state)
    {
        // Accepts 0 through 4; a rejected value throws and leaves the current state unchanged.
        if ( state < 0  ||
             state > 4      )
        {
            throw new IllegalArgumentException("Invalid component state: " + state);
        }
        m_state = state;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IComponentState#getStateString()
     */
    public String getStateString()
    {
        // Looks up STATE_TEXT by state code, so the state must be a valid index into that array.
        return IComponentState.STATE_TEXT[getState()];
    }

    public int getLastErrorLevel()
    {
        return m_errorLevel;
    }
    public void setLastErrorLevel(int errorLevel)
    {
        // Severity is limited to 0 through 3; e.g. 4 throws and the previous level stays.
        if ( errorLevel < 0  ||  errorLevel > 3 )
            throw new IllegalArgumentException("Invalid component error severity: " + errorLevel);
        m_errorLevel = errorLevel;
    }


    public String getLastErrorDescription()
    {
        return m_errorDescription;
    }
        
    public void setLastErrorDescription(String errorDescription)
    {
        m_errorDescription=errorDescription;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return getStateString();
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IComponentState#equals(java.lang.Object)
     */
    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if ( !(other instanceof IComponentState) )
            return false;

        // Error level and description take no part, so two states for the same component and state
        // code are equal even if their errors differ.
        return getRuntimeIdentity().equals ( ((IComponentState) other).getRuntimeIdentity()       )
                                                                     && 
               getState()          == ((IComponentState) other).getState()          ;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Uses the same two inputs as equals, e.g. identity hash 7 and state 1 give 218.
        return 31 * getRuntimeIdentity().hashCode() + getState();
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IComponentState#compareTo(java.lang.Object)
     */
    public int compareTo(Object other) throws ClassCastException
    {
        // Compares state text only, so components in the same state compare as 0 regardless of
        // identity.
        return toString().compareTo( ((IComponentState) other).toString() );
    }


    private void writeObject( ObjectOutputStream s ) throws IOException
    {
        // The count tells readObject how many key/value pairs follow and must match the five
        // entries written.
        s.writeInt(5);
            s.writeUTF("serialVersion");     s.writeObject( new Short(m_serialVersion)     );
            s.writeUTF("componentID");       s.writeObject( m_componentID                  );
            s.writeUTF("state");             s.writeObject( new Short(m_state)             );
            s.writeUTF("errorDescription");  s.writeObject( m_errorDescription             );
            s.writeUTF("errorLevel");        s.writeObject( new Integer(m_errorLevel)      );
    }

    private void readObject(ObjectInputStream s) 
        throws IOException, ClassNotFoundException 
    {
        Map m = new HashMap( );  
        int size = s.readInt();
        for ( int iTemp=0; iTemp<size ; iTemp++ ) 
        {
            String key = s.readUTF();
            m.put( key , s.readObject());
        }
        // All versions share one branch, and a missing serialVersion entry makes shortValue throw.
        // Each field is assigned in its own try, so an absent state or errorLevel leaves that
        // number at 0, while absent object entries become null.
        switch ( ((Short)m.get("serialVersion")).shortValue() ) {
            case  m_serialVersion : 
            default : 
                try{ m_componentID       = (IComponentIdentity) m.get("componentID");       } catch( Exception ignore ){ ; }
                try{ m_state             = ((Short)  m.get("state")).shortValue();           } catch( Exception ignore ){ ; }
                try{ m_errorDescription  = (String) m.get("errorDescription");              } catch( Exception ignore ){ ; }
                try{ m_errorLevel        = ((Integer) m.get("errorLevel")).intValue();      } catch( Exception ignore ){ ; }
        }       
    }

}
