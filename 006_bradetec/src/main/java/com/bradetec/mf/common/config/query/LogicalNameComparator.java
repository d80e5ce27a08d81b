package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Orders elements by the name from their identity, using String natural order, so it is
 * case-sensitive.
 */
public class LogicalNameComparator extends AbstractElementComparator {
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 1;
	
	/**
	 * Compare the name attribute between two {@link IDirElement} objects.
	 */
	@Override
	public int compare(IDirElement o1, IDirElement o2) {
		// Throws NullPointerException if either element, its identity or its name is null.
		return o1.getIdentity().getName().compareTo(o2.getIdentity().getName());
	}


	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(SERIALIZATION_VERSION);	// write the serialization version number
        // An empty map is still written so this class keeps the same stream layout as the others:
        // a version followed by a map.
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
		// The map has to be read to consume it from the stream, even though it holds nothing used.
		HashMap map = (HashMap)in.readObject();
	}

}
