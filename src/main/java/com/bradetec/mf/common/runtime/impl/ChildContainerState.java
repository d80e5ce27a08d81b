/*
 * Holds the runtime status of a child container: its identity, a validated state code, an optional
 * exit code and a bounded tail of recent log lines. The identity is built once from a
 * CanonicalName and a configuration identity and is never reassigned outside deserialization; the
 * other fields change through setters, most of which validate their input. Equality and hashing
 * combine identity with state, while ordering uses only the state text. Serialization writes a
 * count followed by named entries and reads them back into a map, so fields are restored by key
 * rather than by position.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.common.runtime.IContainerExitCodes;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IIdentity;
import com.bradetec.mx.util.IEmptyArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChildContainerState implements IChildContainerState, Serializable
{
    private static final long serialVersionUID = -7773691032575402133L;

    private static final short m_serialVersion = 0;

    private IContainerIdentity m_containerID;

    /**
     * Set to the creation time; a value of 0 is treated as "now" by getTimeStamp.
     */
    private long             m_timestamp;

    private short            m_state = 0;

    private Integer          m_exitCode;

    /**
     * Oldest lines sit at index 0, which is where addLogLine trims.
     */
    private ArrayList        m_logTail = new ArrayList();

    private static final int MAX_LOG_TAIL_SIZE = 200;

    public ChildContainerState(CanonicalName canonicalName, IElementIdentity elementID)
    {
        m_containerID = new ContainerIdentity(canonicalName, elementID);
        m_timestamp   = System.currentTimeMillis();
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.ICanonicalNameObject#getRuntimeIdentity()
     */
    public IIdentity getRuntimeIdentity()
    {
        return m_containerID;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.ICanonicalNameObject#getTimeStamp()
     */
    public long getTimeStamp()
    {
        // A stored 0 is reported as the current time, so callers never receive 0 from here.
        return (m_timestamp == 0) ? System.currentTimeMillis() : m_timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        m_timestamp = timestamp;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IChildContainerState#getState()
     */
    public short getState()
    {
        return m_state;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IChildContainerState#setState(short)
     */
    public void setState(short state)
    {
        // Only codes 0 through 3 are accepted; anything else throws before the field changes,
        // which keeps the array lookup in getStateString in range.
        if (     state == 0
              || state == 3
              || state == 2
              || state == 1      ) 
        {
            m_state = state;
        }
        else 
        {
            throw new IllegalArgumentException("Invalid container state: " + state);
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IChildContainerState#getStateString()
     */
    public String getStateString()
    {
        // Indexes STATE_TEXT directly by the state code.
        return IChildContainerState.STATE_TEXT[getState()];
    }

    public synchronized void setExitCode(short exitCode)
    {
        // The accepted range follows the length of EXIT_CODE_TEXTS, so every stored code has a
        // matching text entry; e.g. with five texts, 0 to 4 pass and 5 throws.
        if (    (exitCode >= 0)
             && (exitCode <= IContainerExitCodes.EXIT_CODE_TEXTS.length - 1)
           )
        {
            m_exitCode = new Integer(exitCode);
        }
        else 
        {
            throw new IllegalArgumentException("Invalid container exit code: " + exitCode);
        }
    }

    public void clearExitCode()
    {
        // null means no exit code is recorded.
        m_exitCode = null;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IChildContainerState#getExitCode()
     */
    public Integer getExitCode()
    {
        return m_exitCode;
    }

    public synchronized void addLogLine(String logLine)
    {
        // Trimming happens before the add, so the tail can hold up to 201 lines: at 201 entries
        // one is removed to reach 200, then the new line makes 201 again.
        while( m_logTail.size() > MAX_LOG_TAIL_SIZE ) 
        {
            m_logTail.remove(0);
        }
        m_logTail.add( logLine );
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IChildContainerState#getLogTail()
     */
    public String[] getLogTail()
    {
        // Returns a new array on each call, so callers cannot alter the stored list through it.
        return (String[]) m_logTail.toArray( IEmptyArray.EMPTY_STRING_ARRAY );
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return getStateString();
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IChildContainerState#equals(java.lang.Object)
     */
    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if ( !(other instanceof IChildContainerState) )
            return false;

        // Equal only when both the identity and the state code match; timestamp, exit code and log
        // tail are ignored.
        return getRuntimeIdentity().equals ( ((IChildContainerState) other).getRuntimeIdentity()       )
                                                                          && 
               getState()          == ((IChildContainerState) other).getState()          ;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Mixes the identity hash with the state, e.g. identity hash 10 and state 2 give 312,
        // using the same inputs as equals.
        return 31 * getRuntimeIdentity().hashCode() + getState();
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IChildContainerState#compareTo(java.lang.Object)
     */
    public int compareTo(Object other) throws ClassCastException
    {
        // Orders by state text alone, so different containers in the same state compare as 0.
        return toString().compareTo( ((IChildContainerState) other).toString() );
    }



    private void writeObject( ObjectOutputStream s ) throws IOException
    {
        // The leading count must match the number of key/value pairs written below, since
        // readObject reads exactly that many.
        s.writeInt(6);
            s.writeUTF("serialVersion"); s.writeObject( new Short(m_serialVersion)                );
            s.writeUTF("containerID");   s.writeObject( m_containerID                             );
            // Writes the time of serialization rather than the stored timestamp, so a deserialized
            // copy reports when it was written.
            s.writeUTF("timestamp");     s.writeObject( new Long( System.currentTimeMillis() )    );
            s.writeUTF("state");         s.writeObject( new Short(m_state)                        );
            s.writeUTF("exitCode");      s.writeObject( m_exitCode                                );
            s.writeUTF("logTail");       s.writeObject( m_logTail                        );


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
        // Every version, including unknown ones, reaches the same reading code, and a missing
        // serialVersion entry makes shortValue throw. Each field is read in its own try, so a
        // missing or mistyped entry is skipped: an absent timestamp or state leaves the primitive
        // at its default, while absent object entries become null.
        switch ( ((Short)m.get("serialVersion")).shortValue() ) {
            case  m_serialVersion : 
            default : 
                try{ m_containerID = (IContainerIdentity) m.get("containerID");} catch( Exception ignore ){ ; }
                try{ m_timestamp   = ((Long)   m.get("timestamp")).longValue(); } catch( Exception ignore ){ ; }
                try{ m_state       = ((Short)  m.get("state")).shortValue();    } catch( Exception ignore ){ ; }
                try{ m_exitCode    = (Integer) m.get("exitCode");               } catch( Exception ignore ){ ; }
                try{ m_logTail     = (ArrayList) m.get("logTail");       } catch( Exception ignore ){ ; }

        }       
    }

}
