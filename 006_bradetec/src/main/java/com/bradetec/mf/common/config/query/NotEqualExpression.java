package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * Condition that an attribute is not equal to a value; the typed constructors limit which value
 * types can be built.
 */
public final class NotEqualExpression extends BooleanExpression implements Serializable, IDualOperandExpression {
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 3;

    private Object m_op1;
    private Object m_op2;
    
    @Override
    public String toString() {
        return m_op1 + " != " + m_op2;
    }
    
    public NotEqualExpression(AttributeName operandOne, String operandTwo) {
        // The casts to Object are needed so this() resolves to the private constructor and not
        // back to a typed one.
        this((Object)operandOne, (Object)operandTwo);
    }
    
    public NotEqualExpression(AttributeName operandOne, Integer operandTwo) {
        this((Object)operandOne, (Object)operandTwo);
    }
    
    public NotEqualExpression(AttributeName operandOne, Boolean operandTwo) {
        this((Object)operandOne, (Object)operandTwo);
    }
    
    /**
     * The array is kept by reference and not copied.
     */
    public NotEqualExpression(AttributeName operandOne, byte[] operandTwo) {
        this((Object)operandOne, (Object)operandTwo);
    }
    
    public NotEqualExpression(AttributeName operandOne, Long operandTwo) {
        this((Object)operandOne, (Object)operandTwo);
    }
    
    public NotEqualExpression(AttributeName operandOne, BigDecimal operandTwo) {
        this((Object)operandOne, (Object)operandTwo);
    }

    public NotEqualExpression(AttributeName operandOne, Reference operandTwo) {
        this((Object)operandOne, (Object)operandTwo);        
    }
    
    public NotEqualExpression(AttributeName operandOne, Date operandTwo) {
        this((Object)operandOne, (Object)operandTwo);
    }
    
    /**
     * This is the top level constructor that all public constructors delegate to.
     * @param   operandOne  the attribute name, must not be null
     * @param   operandTwo  the value it must not be equal to
     * @throws  NullPointerException if operandOne is null
     */
    private NotEqualExpression(Object operandOne, Object operandTwo) {
		// Every public constructor passes through here, so the first operand is never null after
		// construction.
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
    
	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.

	private void writeObject(ObjectOutputStream out)
		throws IOException {
		out.writeInt(SERIALIZATION_VERSION);
		// Capacity 2 with load factor 1 fits both entries without a resize.
		HashMap map = new HashMap(2, 1);
    	map.put("op1", m_op1);
    	map.put("op2", m_op2);
    	out.writeObject(map);
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		// get the serial version of the stream and compare with 
		// the version for this class to identify if there is a
		// mismatch
		int ssver = in.readInt();
		// Only version 3 is accepted; a stream written with another layout fails here, before the
		// map is read.
		if (ssver != SERIALIZATION_VERSION) {
			Util.throwSerialVersionMismatch(ssver, SERIALIZATION_VERSION);
		}
		HashMap map = (HashMap)in.readObject();
    	// Fields come back as Object, so no type check is made on what the stream held.
    	m_op1 = map.get("op1");
    	m_op2 = map.get("op2");
	}
}
