package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Wraps the comparator that sets the sort order of query results.
 */
public class OrderedBy implements Serializable {
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 1;

    private ElementComparator<IDirElement> m_comparator;
    
    /**
     * Constructor.  The comparator defines the attribute to order by and the order.
     * @param	comparator
     */
    public OrderedBy( ElementComparator<IDirElement> comparator) {
        // Null is not rejected, so a caller of getComparator must allow for null.
        m_comparator = comparator;
    }
    
    /**
     * Get the comparator used to order the query.
     * @return the comparator
     */
    public ElementComparator<IDirElement> getComparator() {
        return m_comparator;
    }
    
	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(SERIALIZATION_VERSION);	// write the serialization version number
		HashMap map = new HashMap(1, 1);
		// The comparator is serialized with the map, so its class has to be serializable too; both
		// comparators shown here write their own versioned form.
		map.put("comp", m_comparator);
		out.writeObject(map);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// get the serial version of the stream and compare with 
		// the version for this class to identify if there is a
		// mismatch
		int ssver = in.readInt();
		// This version is 1, unlike the 3 used by the expression classes; each class checks only
		// its own constant.
		if (ssver != SERIALIZATION_VERSION) {
			Util.throwSerialVersionMismatch(ssver, SERIALIZATION_VERSION);
		}
		HashMap map = (HashMap)in.readObject();
		// Unchecked cast: the generic type is not checked at runtime, so a wrong comparator type
		// only fails when it is used.
		m_comparator = (ElementComparator<IDirElement>)map.get("comp");
	}

   
    
}
