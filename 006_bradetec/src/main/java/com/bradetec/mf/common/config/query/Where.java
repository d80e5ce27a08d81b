package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * WHERE clause: every expression in the array must hold, that is, they are joined by AND.
 */
public final class Where implements Serializable {
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 3;

    BooleanExpression[] m_andChain;
    
    @Override
    public String toString() {
        String retstr = "";
        for (int i = 0; i < m_andChain.length; i++) {
            retstr += "\n\t" + m_andChain[i];
            // " AND" is placed only between expressions, never after the last one.
            if (i+1 < m_andChain.length) {
                retstr += " AND";
            }
        }
        return retstr;
    }
    
    public Where(BooleanExpression[] andChain) {
		// A null chain is rejected, but an empty array is accepted.
		if (andChain == null) {
			throw new NullPointerException();
		}
		m_andChain = andChain;
    }
    
    public BooleanExpression[] getAndChain() {
        return m_andChain;
    }
    

	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.
	private void writeObject(ObjectOutputStream out)
		throws IOException {
		out.writeInt(SERIALIZATION_VERSION);
		HashMap map = new HashMap(1, 1);
    	// The array is serialized with its elements, so each expression must itself be
    	// serializable.
    	map.put("ch", m_andChain);
    	out.writeObject(map);
	}

	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException {
		// get the serial version of the stream and compare with 
		// the version for this class to identify if there is a
		// mismatch
		int ssver = in.readInt();
		// If the version is not 3 the stream is refused, and the chain is not read.
		if (ssver != SERIALIZATION_VERSION) {
			Util.throwSerialVersionMismatch(ssver, SERIALIZATION_VERSION);
		}
		HashMap map = (HashMap)in.readObject();
    	m_andChain = (BooleanExpression[])map.get("ch");
	}
}
