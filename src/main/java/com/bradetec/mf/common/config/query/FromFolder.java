package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Query source naming a single folder; the name is kept as given and goes into the serialized form
 * under the key "nm".
 */
public class FromFolder extends From implements Serializable {
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 3;

    private String m_folder;
    
    /**
     * Constructor with name of folder to query
     * @param	folder	the folder name
     */
    public FromFolder(String folder) {
		// A null folder is rejected here, so every instance built through this constructor has a
		// non-null name.
		if (folder == null) {
			throw new NullPointerException();
		}
        m_folder = folder;
    }
    
    @Override
    public String toString() {
        return "FOLDER " + m_folder;
    }
    
    public String getFolderName() {
        return m_folder;
    }
    
	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The version int must come before the map; readObject reads them in the same order.
		out.writeInt(SERIALIZATION_VERSION);	// write the serialization version number
		HashMap map = new HashMap(1, 1);
		map.put("nm", m_folder);
		out.writeObject(map);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// get the serial version of the stream and compare with 
		// the version for this class to identify if there is a
		// mismatch
		int ssver = in.readInt();
		// Any version other than 3 is refused, so streams written with another layout are not
		// read.
		if (ssver != SERIALIZATION_VERSION) {
			Util.throwSerialVersionMismatch(ssver, SERIALIZATION_VERSION);
		}
		HashMap map = (HashMap)in.readObject();
		// This key must match the one used in writeObject, or the folder name comes back null.
		m_folder = (String)map.get("nm");
	}

}
