package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.IXMLFragment;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes the outcome of a collective container/container operation
 * <code>IContainerControl.start(<br>&nbsp;&nbsp;&nbsp;&nbsp;String[] containerNames)<br>
 * </code>
 *    
 */
public class CollectiveOpStatus implements ICollectiveOpStatus, IXMLFragment, Serializable
{
    private static final long serialVersionUID = 163719925118650399L;

    private static final short m_serialVersion = 1;

    /**
     * Each entry in this ArrayList represents the result of an operation
     * on an individual component.  Each entry is represented by an array of 3 elements:
     *
     * <pre>
     *     element [0]       (String)      name of the target
     *     element [1]       (Object)      result - this is null if there was an exception
     *     element [2 ]      (Throwable)   this is null if there was no exception
     *  </pre>
     *
     *  Note that only one of element [1] or element [2] may be non-null
     */
    private ArrayList m_results;


    /**
     * Create a container-to-container operation status object.
     * Once initialised, results may be added using addResult(String name, Object result, Throwable exception)
     *
     * @param  capacity   - number of expected targets for the operation
     */
    public CollectiveOpStatus( int capacity )
    {
        m_results = new ArrayList(capacity);
    }

    /**
     * Adds a status entry to the results
     *
     * @param  name       - the name of the target
     * @param  result     - if the operation was successful on this target, this is the result
     * @param  exception  - if the operation failed on this target, this is the exception that was encountered
     */
    public void addResult( String name, Object result, Throwable exception )
    {
        Object[] entry = new Object[3];
        entry[0] = name;
        entry[1] = result;
        entry[2] = exception;

        m_results.add(entry);
    }

    /**
     * Fetches a count of the number of entries in the result table
     *
     * @return  number of results recorded
     */
    public int getCount()
    {
        return m_results.size();
    }

    /**
     * Fetch the name of the target for the indexed result
     *
     * @param  index      - which entry in the table to display
     * @return            - the name of the target
     */
    public String getComponentName(int index)
    {
        // Only the upper bound is checked; a negative index fails in ArrayList.get with
        // IndexOutOfBoundsException.
        if( index >= m_results.size() )
            throw new IllegalArgumentException("Entry [" + index + "] does not exist");

        return (String) ((Object[])m_results.get(index))[0];
    }

    /**
     * States whether or not the indexed operation was successful
     *
     * @param  index      - which entry in the table to display
     * @return            - true if no exception was recorded for the target
     */
    public boolean operationIsSuccessful( int index )
    {
        if( index >= m_results.size() )
            throw new IllegalArgumentException("Entry [" + index + "] does not exist");

        // Success means only that no Throwable was stored; a null result with no exception counts
        // as success.
        return ((Object[])m_results.get(index))[2] == null ? true : false;
    }

    /**
     * Fetches the return value of the indexed operation.
     *
     * @param  index      - which entry in the table to display
     * @return null       - if the operation failed for this target
     *         value      - otherwise
     */
    public Object getReturnValue( int index )
    {
        if( index >= m_results.size() )
            throw new IllegalArgumentException("Entry [" + index + "] does not exist");

        return ((Object[])m_results.get(index))[1];
    }

    /**
     * Fetches any failure message associated, if any with the indexed operation attempted.
     *
     * @param  index      - which entry in the table to display
     * @return null       - if the operation was successful for this target
     *         exception  - otherwise
     */
    public Throwable getThrowable( int index )
    {
        if( index >= m_results.size() )
            throw new IllegalArgumentException("Entry [" + index + "] does not exist");

        return (Throwable) ((Object[])m_results.get(index))[2];
    }

    /////////////////////////////////// Serialization Support ////////////////////////////////////

    private void writeObject( ObjectOutputStream s ) throws IOException
    {
        // The count of name/value pairs must match what follows so readObject reads exactly that
        // many.
        s.writeInt(2);
            s.writeUTF("serialVersion"); s.writeObject( new Short(m_serialVersion) );
            s.writeUTF("results");       s.writeObject( m_results );
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        Map m = new HashMap( );

        int size = s.readInt();
        for ( int iTemp=0; iTemp<size ; iTemp++ )
        {
            String key = s.readUTF();
            m.put( key , s.readObject());
        }

        switch ( ((Short)m.get("serialVersion")).shortValue() )
        {
            // Case 0 falls through into the current-version branch on purpose.
            case 0:

                try
                {
                    ///////////////////////////////////////////////////////
                    // Version 0 stored the results in Object[][],
                    // now they are kept in an ArrayList
                    ///////////////////////////////////////////////////////

                    Object[][] results = (Object[][]) m.get("results");
                    // Rebuilds the list from the old array, keeping the order of the entries.
                    m_results = new ArrayList(results.length);
                    for( int iTemp = 0; iTemp < results.length; iTemp++ )
                        m_results.add( results[iTemp] );
                }
                catch( Exception ignore ){;}

            case  m_serialVersion :
            default :

                // for version 0 this cast fails and the list built above is kept
                try { m_results = (ArrayList) m.get("results"); } catch( Exception ignore ){;}
        }
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append('{');

        for( int iTemp = 0; iTemp < m_results.size(); iTemp++ )
        {
            if( iTemp > 0 )
                buf.append(' ');

            Object[] entry = (Object[])m_results.get(iTemp);
            buf.append('[').append(entry[0]).append(']');
            // Shows the exception if one was recorded, otherwise the result, which may print as
            // "null".
            buf.append(entry[2] == null ? entry[1] : entry[2]);
        }
        buf.append('}');
        return buf.toString();
    }

    public String toXMLFragment()
    {
        ///////////////////////////////////////////////////
        // Create a fragment of the form:
        //
        // <collectiveOpStatus>
        //    <result>
        //       <target>container1</target>
        //       <return>return value</return>
        //    </result>
        //    <result>
        //       <target>container2</target>
        //       <exception>exception.toString()</exception>
        //    </result>
        // </collectiveOpStatus>
        ///////////////////////////////////////////////////

        StringBuffer         buf = new StringBuffer();
        buf.append("<collectiveOpStatus>");
        for( int iTemp = 0; iTemp < m_results.size(); iTemp++ )
        {
            Object[] entry = (Object[])m_results.get(iTemp);
            buf.append("<result>");
            buf.append("<target>").append(entry[0]).append("</target>");

            // Values are inserted without XML escaping unless they supply their own fragment.
            if( entry[2] == null )
            {
                if( entry[1] == null )
                    buf.append("<return>null</return>");
                else
                    buf.append("<return>")
                       .append( (entry[1] instanceof IXMLFragment) ? ((IXMLFragment)entry[1]).toXMLFragment() : entry[1].toString() )
                       .append("</return>");
            }
            else buf.append("<exception>")
                    .append( (entry[2] instanceof IXMLFragment) ? ((IXMLFragment)entry[2]).toXMLFragment() : entry[2].toString() )
                    .append("</exception>");

            buf.append("</result>");
        }
        buf.append("</collectiveOpStatus>");

        return buf.toString();
    }

}
