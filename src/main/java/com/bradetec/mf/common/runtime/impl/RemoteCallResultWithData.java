package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.IRemoteCallResult;

import java.io.Serializable;

/**
 * Implementation of the basic <tt>IRemoteCallResult</tt> interface with additional data.
 */
public final class RemoteCallResultWithData
	extends RemoteCallResult
	implements
		IRemoteCallResult, 
        Serializable
{	
	private static final long serialVersionUID = 0L;

	/**
     * Data payload associated with the result
     */
    protected Object	m_data;
	
    public RemoteCallResultWithData( 
    	boolean successfulCompletion,
		String errorMessage,
		Object data )
    {
    	super( successfulCompletion, errorMessage );
    	
        m_data = data;
    }
    
    public Object getData()
    {
    	return m_data;
    }
		
}
