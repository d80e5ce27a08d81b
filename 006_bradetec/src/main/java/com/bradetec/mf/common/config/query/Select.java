package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The array of attributes that are to be returned from the query.
 */
public final class Select implements Serializable {
	/**
	 * The attributes a query returns; the array is kept as passed and not copied.
	 */
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 3;

    AttributeName[] m_attributes;
    
    @Override
    public String toString() {
        String retstr = "";
        // An empty array prints as "". A null array, possible after reading a stream without
        // "att", would throw here.
        for (int i = 0; i < m_attributes.length; i++) {
            retstr += "\n\t" + m_attributes[i];
        }
        return retstr;
    }
    
    public Select(AttributeName[] attributeList) {
		// Null is rejected, but an empty array is accepted.
		if (attributeList == null) {
			throw new NullPointerException();
		}
		m_attributes = attributeList;
    }
    
    public AttributeName[] getSelectionList() {
        return m_attributes;
    }
    
	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.

	private void writeObject(ObjectOutputStream out)
		throws IOException {
		out.writeInt(SERIALIZATION_VERSION);
		HashMap map = new HashMap(1, 1);
    	// The key "att" must match the one used in readObject.
    	map.put("att", m_attributes);
    	out.writeObject(map);
		
	}

	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException {
		// get the serial version of the stream and compare with 
		// the version for this class to identify if there is a
		// mismatch
		int ssver = in.readInt();
		// Only streams with version 3 are read; any other version is refused before the map is
		// read.
		if (ssver != SERIALIZATION_VERSION) {
			Util.throwSerialVersionMismatch(ssver, SERIALIZATION_VERSION);
		}
		HashMap map = (HashMap)in.readObject();
    	m_attributes = (AttributeName[])map.get("att");
	}
}
