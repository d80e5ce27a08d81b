package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.IXMLFragment;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collective operation status. Each entry is [componentName, returnValue, exceptionThrown].
 */
public class CollectiveOpStatus implements ICollectiveOpStatus, IXMLFragment, Serializable
{

	/**
	 * m_results holds Object[3] entries: [0] component name, [1] return value, [2] throwable.
	 */
	private static final long serialVersionUID = 163719925118650399L;
	private static final short m_serialVersion = 1;

	// entries of [componentName, returnValue, exceptionThrown]
    private ArrayList m_results;

	/**
	 * Create a status that will hold numEntries.
	 * <br>
	 * Note that the term entry refers to a status as in the status of an operation
	 * invoked on a specific container. 
	 *
	 * @param numEntries the number of expected entries
	 */
	public CollectiveOpStatus(int numEntries)
	{
		// each entry has componentName and a tuple of returnValue-exceptionThrown
		m_results = new ArrayList(numEntries);
	}
	
	/**
	 * Add an operation status related to a componentName
	 *
	 * @param componentName the target component
	 * @param returnValue the return value of operation invocation (null for
	 * 			successful ops with no actual return value)
	 * @param e exception thrown (null for succesful ops)
	 */
	public void addResult(String componentName, Object returnValue, Throwable e)
	{
		// Duplicates are not checked; one component can appear more than once.
		m_results.add( new Object[] {componentName, returnValue, e} );
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.ICollectiveOpStatus#getCount()
	 */
	public int getCount()
	{
		return m_results.size();
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.ICollectiveOpStatus#getComponentName(int)
	 */
	public String getComponentName(int index) 
	{
		// Only the upper bound is checked here; a negative index throws IndexOutOfBoundsException
		// from the list.
		if (index >= m_results.size())
			throw new IllegalArgumentException("Entry [" + index + "] does not exist");
		
		Object[] result = (Object[]) m_results.get(index);
		return (String)result[0];
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.ICollectiveOpStatus#operationIsSuccessful(int)
	 */
	public boolean operationIsSuccessful(int index) 
	{
		if (index >= m_results.size())
			throw new IllegalArgumentException("Entry [" + index + "] does not exist");
		
		Object[] result = (Object[]) m_results.get(index);
		// Success means no throwable recorded; the return value may be null either way.
		return (result[2] == null);
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.ICollectiveOpStatus#getReturnValue(int)
	 */
	public Object getReturnValue(int index) 
	{
		if (index >= m_results.size())
			throw new IllegalArgumentException("Entry [" + index + "] does not exist");
		
		Object[] result = (Object[]) m_results.get(index);
		return result[1];
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.ICollectiveOpStatus#getThrowable(int)
	 */
	public Throwable getThrowable(int index) 
	{
		if (index >= m_results.size())
			throw new IllegalArgumentException("Entry [" + index + "] does not exist");
		
		Object[] result = (Object[]) m_results.get(index);
		return (Throwable) result[2];
	}


	/**
	 * Serialize appending to the stream.
	 */
	private void writeObject(ObjectOutputStream out) 
	throws IOException
	{
		// Written as name/value pairs headed by their count; readObject looks them up by name, so
		// the order is free.
		out.writeInt(2);
		out.writeUTF("serialVersion");
		out.writeObject( new Short(m_serialVersion) );
		out.writeUTF("results");
		out.writeObject(m_results);
	}

	/**
	 * De-serialize retrieving from the name-value pairs written in the stream.
	 */
	private void readObject(ObjectInputStream in) 
	throws IOException, ClassNotFoundException
	{
		
		// Pairs are gathered first so that the version can pick how "results" is read.
		int size = in.readInt();
		HashMap attributes = new HashMap(size);

		for ( int i=0; i < size; ++i)
			attributes.put( in.readUTF(), in.readObject() );
		
		// upgrade de-serialization
		switch((Short)attributes.get("serialVersion"))
		{
			// Version 0 stored results as Object[][]. There is no break, so case 1 runs next and
			// casts the array to ArrayList; the exception is swallowed and the converted list
			// stays.
			case 0:
				try{
					// results as Object[][] array
					Object[][] results = (Object[][]) attributes.get("results");
					m_results = new ArrayList(results.length);
					for ( int i=0; i < results.length; ++i )
						m_results.add(results[i]);
				}catch(Exception ex){}
			// A stream with no serialVersion entry gives null, and unboxing it in the switch
			// throws NullPointerException.
			case 1:
			default:		
				try{
					m_results = (ArrayList)attributes.get("results");
				}catch(Exception ex){}
		}
	}

	/**
	 * Formatted (human readable) string representation of the operation
	 * status
	 * @return a string representation of this
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append( '{' );

		for ( int i=0; i < m_results.size(); ++i )
		{
			if ( i > 0 )
				sb.append( ' ' );
			
			Object[] result = (Object[]) m_results.get(i);
			
			// append target
			sb.append( '[' ).append( result[0] ).append(']');
			
			// append status return value (1->ret val, 2->exception)
			int idx = (result[2] == null) ? 1 : 2;
			sb.append(result[idx]);
		}

		sb.append( '}' );

		return sb.toString();
	}

	/**
	 * Formatted (human readable) xml-tagged representation of the operation
	 * status
	 * @return a (xml) string representation of this
	 */
	public String toXMLFragment()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "<collectiveOpStatus>" );

		for ( int i=0; i < m_results.size(); ++i )
		{
			Object[] result = (Object[]) m_results.get(i);
			
			
			// report component name and status result
			sb.append( "<result>" );
			
			sb.append("<target>").append(result[0]).append("</target>" );
            // A null return is written as the text "null"; a non-null one uses its own XML form
            // when it is an IXMLFragment.
            if ( result[2] == null ){
                if (result[1] == null){
                    sb.append("<return>null</return>" );
                }else{
                    sb.append("<return>")
                        .append(result[1] instanceof IXMLFragment ? ((IXMLFragment)result[1]).toXMLFragment() : result[1].toString())
                        .append("</return>" );
                }
            }else{
                sb.append("<exception>")
                .append(result[2] instanceof IXMLFragment ? ((IXMLFragment)result[2]).toXMLFragment() : result[2].toString())
                .append("</exception>" );
            }
			
			sb.append( "</result>" );
		}
		
		sb.append( "</collectiveOpStatus>" );
		return sb.toString();
	}
	
}
