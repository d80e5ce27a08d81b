package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Orders elements by the type from their identity, using String natural order.
 */
public class TypeComparator extends AbstractElementComparator {
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 1;
	
	public TypeComparator(){
		
	}
	
    /**
	 * Compare the type attribute between two {@link IDirElement} objects.
	 */
    @Override
    public int compare(IDirElement one, IDirElement two) {
    	// Throws NullPointerException if either element, its identity or its type is null.
    	return one.getIdentity().getType().compareTo(two.getIdentity().getType());
    	
    }

	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(SERIALIZATION_VERSION);	// write the serialization version number
        // An empty map keeps the stream layout shared by the other query classes: a version
        // followed by a map.
        out.writeObject(new HashMap());		// member data n/a to serialize 
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// get the serial version of the stream and compare with 
		// the version for this class to identify if there is a
		// mismatch
		int ssver = in.readInt();
		if (ssver != SERIALIZATION_VERSION) {
			Util.throwSerialVersionMismatch(ssver, SERIALIZATION_VERSION);
		}
		// The map is read only to consume it from the stream; it carries no state.
		HashMap map = (HashMap)in.readObject();
	}

}
