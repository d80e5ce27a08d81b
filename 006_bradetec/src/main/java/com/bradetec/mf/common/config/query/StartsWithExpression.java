package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Condition that a string attribute starts with the given prefix.
 */
public final class StartsWithExpression extends BooleanExpression implements Serializable, IDualOperandExpression {
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 3;

    private AttributeName m_op1;
    private String m_op2;

    /**
     * @param   operandOne
     * @param   operandTwo
     * @throws  NullPointerException
     */
    public StartsWithExpression(AttributeName operandOne, String operandTwo) {
		// Throws if the attribute is null; a null prefix is kept as it is.
		if (operandOne == null) {
			throw new NullPointerException();
		}
        m_op1 = operandOne;
        m_op2 = operandTwo;
    }
    
    /**
     * Returns the operandOne.
     * @return Object
     */
    public Object getFirstOperand() {
        return m_op1;
    }

    /**
     * Returns the operandTwo.
     * @return Object
     */
    public Object getSecondOperand() {
        return m_op2;
    }

    @Override
    public String toString() {
        // A null prefix is printed as "null".
        return m_op1 + " startsWith " + m_op2;
    }
    
	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(SERIALIZATION_VERSION);		// write the serialization version number
		// Capacity 2 with load factor 1 holds both operands without a resize.
		HashMap map = new HashMap(2, 1);
    	map.put("op1", m_op1);
    	map.put("op2", m_op2);
    	out.writeObject(map);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// get the serial version of the stream and compare with 
		// the version for this class to identify if there is a
		// mismatch
		int ssver = in.readInt();
		// The readInt here must come first, matching the writeInt placed first in writeObject.
		if (ssver != SERIALIZATION_VERSION) {
			Util.throwSerialVersionMismatch(ssver, SERIALIZATION_VERSION);
		}
		HashMap map = (HashMap)in.readObject();
    	// If the stream holds something other than these types under the keys, the casts throw
    	// ClassCastException.
    	m_op1 = (AttributeName)map.get("op1");
    	m_op2 = (String)map.get("op2");
	}

}
