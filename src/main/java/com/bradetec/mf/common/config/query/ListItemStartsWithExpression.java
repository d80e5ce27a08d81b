package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Condition that some item of a list attribute starts with the given string.
 */
public final class ListItemStartsWithExpression extends BooleanExpression implements Serializable, IDualOperandExpression {
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 3;

    private AttributeName m_op1;
    private String m_op2;
    
    public ListItemStartsWithExpression(AttributeName operandOne, String operandTwo) {
		// The attribute is required, while the prefix may be null.
		if (operandOne == null) {
			throw new NullPointerException();
		}
        m_op1 = operandOne;
        m_op2 = operandTwo;
    }
    
    public Object getFirstOperand() {
        return m_op1;
    }

    public Object getSecondOperand() {
        return m_op2;
    }

    @Override
    public String toString() {
        return m_op1 + " item starts with " + m_op2;
    }

	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(SERIALIZATION_VERSION);			// write the serialization version number
		HashMap<String, Object> map = new HashMap<String, Object>(2, 1);
		// The keys "op1" and "op2" are the serialized form and must match readObject.
		map.put("op1", m_op1);
		map.put("op2", m_op2);
		out.writeObject(map);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// get the serial version of the stream and compare with 
		// the version for this class to identify if there is a
		// mismatch
		int ssver = in.readInt();
		if (ssver != SERIALIZATION_VERSION) {
			Util.throwSerialVersionMismatch(ssver, SERIALIZATION_VERSION);
		}
		HashMap map = (HashMap)in.readObject();
		// These casts fail with ClassCastException if the stream holds other types under these
		// keys.
		m_op1 = (AttributeName)map.get("op1");
		m_op2 = (String)map.get("op2");
	}

}
