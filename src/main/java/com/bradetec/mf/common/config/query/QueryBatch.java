package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds one batch of query results together with the position of that
 * batch within the full result list, used to page through the results
 * with 'next()'.
 */
public class QueryBatch implements Serializable {
	/**
	 * Paging state over a result array. A positive size pages forward from the last index, a
	 * negative size pages back from the first index.
	 */
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 1;

    private int m_size; // if pos then next elements, else previous elements
    private int m_firstIndex;
    private int m_lastIndex;
    private IDirElement[] m_resultElements;
    
    public int getSize() {
		return m_size;
	}
    
	public void setSize(int newSize) {
		m_size = newSize;
	}
    
    public IDirElement[] getElements() {
        return m_resultElements;
    }
    
    
     
	public QueryBatch( IDirElement[] results, QueryBatch lastBatch) {
		// The defaults are a page size of 100 and indexes of -1, so the first forward page starts
		// at index 0.
		m_size = 100;
		m_firstIndex = -1;
		m_lastIndex = -1;
		m_resultElements = null;
		
		this.m_resultElements = results;
		
    	if (lastBatch != null) {
    		// Copies the position and size from the previous batch so that next() continues from
    		// where it stopped.
    		this.m_firstIndex = lastBatch.m_firstIndex;
    		this.m_lastIndex = lastBatch.m_lastIndex;
    		this.m_size = lastBatch.m_size;
    	}
	}
	
	public QueryBatch() {
		m_size = 100;
		m_firstIndex = -1;
		m_lastIndex = -1;
		m_resultElements = null;
    	
	}

    public void next(IDirElement[] queryResults) {
		int startIndex;
		int endIndex;
		if( m_size >= 0) {
			// page forward from the end of the current batch
			endIndex = m_lastIndex + m_size;
			// A size of 0 gives startIndex = lastIndex + 1 and endIndex = lastIndex, so the
			// clamped copy takes one element.
			startIndex = endIndex - ( m_size - 1);
		}
		else {
			// page backward from the start of the current batch
			startIndex = m_firstIndex + m_size;
			endIndex = startIndex - ( m_size + 1);
		}
		
		// If the range is wholly outside the results, the batch is emptied and the indexes are
		// left as they were.
		if(	( startIndex >= queryResults.length) ||
			( endIndex < 0) ) {
			m_resultElements = new IDirElement[0];
			return;
		}
		
		// Clamping to the array bounds makes the final page shorter, for example 250 results give
		// 200..249.
		m_firstIndex = startIndex < 0 ? 0 : startIndex;
		m_lastIndex = endIndex >= queryResults.length ? queryResults.length - 1 : endIndex;
			
		IDirElement[] resultsArray = new IDirElement[ m_lastIndex - m_firstIndex + 1];
		System.arraycopy( queryResults, m_firstIndex, resultsArray, 0, m_lastIndex - m_firstIndex + 1);
		m_resultElements = resultsArray;
			
	}
     

	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(SERIALIZATION_VERSION);		// write the serialization version number
		// The map holds 4 entries, so it grows once past the stated capacity of 3.
		HashMap map = new HashMap(3, 1);
    	map.put("size", new Integer(m_size));
    	map.put("start", new Integer(m_firstIndex));
    	map.put("end", new Integer(m_lastIndex));
    	map.put("els", m_resultElements);
    	out.writeObject(map);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
System.out.println("QueryBatch.readObject");
		// get the serial version of the stream and compare with 
		// the version for this class to identify if there is a
		// mismatch
		int ssver = in.readInt();
		if (ssver != SERIALIZATION_VERSION) {
			Util.throwSerialVersionMismatch(ssver, SERIALIZATION_VERSION);
		}
		HashMap map = (HashMap)in.readObject();
    	// Auto-unboxing throws NullPointerException if a key is missing.
    	m_size = (Integer)map.get("size");
    	m_firstIndex = (Integer)map.get("start");
    	m_lastIndex = (Integer)map.get("end");
		
    	IDirElement[] elements = (IDirElement[])map.get("els");
    	m_resultElements = elements;
System.out.println("size, firstIndex, lastIndex " + m_size + " "  + m_firstIndex + " "  + m_lastIndex );

	}
    
}
