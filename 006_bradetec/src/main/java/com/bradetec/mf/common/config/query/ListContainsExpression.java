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
 * Condition that a list attribute contains a given value; the typed public constructors limit what
 * the search value can be.
 */
public final class ListContainsExpression extends BooleanExpression implements Serializable, IDualOperandExpression {
	private static final long serialVersionUID = 0L;
	// identifier used internally for version control of the 
	// serialized form for this class 
	private static final int SERIALIZATION_VERSION = 3;

    private Object m_op1;
    private Object m_op2;
    
    /**
     * This is the top level constructor that all public constructors delegate to.
     * @param   operandOne  the list attribute, must not be null
     * @param   operandTwo  the object to search for
     * @throws  NullPointerException if operandOne is null
     */
    private ListContainsExpression(Object operandOne, Object operandTwo) {
		// Only the list attribute is required; the search value may be null.
		if (operandOne == null) {
			throw new NullPointerException();
		}
        m_op1 = operandOne;
        m_op2 = operandTwo;
    }
    
    /**
     * Constructor.
     * @param   listAttribute   name of attribute that is checked
     * @param   searchObject    the object to search for
     */
    public ListContainsExpression(AttributeName listAttribute, String searchObject) {
        // The casts to Object select the private constructor, since calling this() with the typed
        // arguments would match this same constructor again.
        this((Object)listAttribute, (Object)searchObject);
    }
    
    /**
     * Constructor.
     * @param   listAttribute
     * @param   searchObject
     */
    public ListContainsExpression(AttributeName listAttribute, Integer searchObject) {
        this((Object)listAttribute, (Object)searchObject);
    }
    
    /**
     * Constructor.
     * @param   listAttribute
     * @param   searchObject
     */
    public ListContainsExpression(AttributeName listAttribute, Boolean searchObject) {
        this((Object)listAttribute, (Object)searchObject);
    }
    
    /**
     * Constructor.
     * @param   listAttribute
     * @param   searchObject
     */
    public ListContainsExpression(AttributeName listAttribute, byte[] searchObject) {
        // The byte array is stored as passed, so later changes to it by the caller show up in this
        // expression.
        this((Object)listAttribute, (Object)searchObject);
    }
    
    /**
     * Constructor.
     * @param   listAttribute
     * @param   searchObject
     */
    public ListContainsExpression(AttributeName listAttribute, Long searchObject) {
        this((Object)listAttribute, (Object)searchObject);
    }
    
    /**
     * Constructor.
     * @param   listAttribute
     * @param   searchObject
     */
    public ListContainsExpression(AttributeName listAttribute, BigDecimal searchObject) {
        this((Object)listAttribute, (Object)searchObject);
    }

    /**
     * Constructor.
     * @param   listAttribute
     * @param   searchObject
     */
    public ListContainsExpression(AttributeName listAttribute, Reference searchObject) {
        this((Object)listAttribute, (Object)searchObject);
    }
    
    /**
     * Constructor.
     * @param   listAttribute
     * @param   searchObject
     */
    public ListContainsExpression(AttributeName listAttribute, Date searchObject) {
        this((Object)listAttribute, (Object)searchObject);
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
        // Prints with "=" although the test is containment, so this text matches an equality with
        // the same operands.
        return m_op1 + " = " + m_op2;
    }
 

	// Serialization methods: the stream holds the serialization version
	// number followed by a map of the member data.

	private void writeObject(ObjectOutputStream out)
		throws IOException {
		out.writeInt(SERIALIZATION_VERSION);
		// Capacity 2 with load factor 1 holds both entries without growing.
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
		// The version must be exactly 3; the readInt before this must match the writeInt order in
		// writeObject.
		if (ssver != SERIALIZATION_VERSION) {
			Util.throwSerialVersionMismatch(ssver, SERIALIZATION_VERSION);
		}
		HashMap map = (HashMap)in.readObject();
    	// The null check from the constructor is not repeated here, so a stream without "op1"
    	// leaves the first operand null.
    	m_op1 = map.get("op1");
    	m_op2 = map.get("op2");
	}
}
