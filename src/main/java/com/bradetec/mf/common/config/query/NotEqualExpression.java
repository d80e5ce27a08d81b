/*
 * Holds a not-equal query condition between an attribute name and one value, which other code
 * reads through the two operand getters. The public constructors accept eight value types and all
 * pass both arguments to a private constructor that refuses a null attribute name. The fields are
 * serialized as a version int and a map keyed op1 and op2, and are read back in the same order.
 */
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
  * Not equality expression.
  */
@SuppressWarnings("serial")
public final class NotEqualExpression extends BooleanExpression implements Serializable, IDualOperandExpression
{
    private static final long serialVersionUID = 0L;

    public String toString(){
        // String concatenation prints a null second operand as the text null.
        return (m_op1 + " != " + m_op2);
    }

    public NotEqualExpression(AttributeName operand1, String operand2) {
        // Casting both arguments to Object routes the call to the private constructor instead of
        // back to this overload.
        this((Object)operand1, (Object)operand2);
    }

    public NotEqualExpression(AttributeName operand1, Integer operand2) {
        this((Object)operand1, (Object)operand2);
    }

    public NotEqualExpression(AttributeName operand1, Boolean operand2) {
        this((Object)operand1, (Object)operand2);
    }

    public NotEqualExpression(AttributeName operand1, byte[] operand2) {
        this((Object)operand1, (Object)operand2);
    }

    public NotEqualExpression(AttributeName operand1, Long operand2) {
        this((Object)operand1, (Object)operand2);
    }
	
    public NotEqualExpression(AttributeName operand1, BigDecimal operand2) {
        this((Object)operand1, (Object)operand2);
    }
	
    public NotEqualExpression(AttributeName operand1, Reference operand2) {
        this((Object)operand1, (Object)operand2);
    }

    public NotEqualExpression(AttributeName operand1, Date operand2) {
        this((Object)operand1, (Object)operand2);
    }

	/**
	 * Only the attribute name is validated; the value may be null.
	 */
	private NotEqualExpression( Object operand1, Object operand2 ) {
        // additional validation
        if (operand1 == null) {
            throw new NullPointerException();
        }

        m_op1 = operand1;
        m_op2 = operand2;
    }

    /**
      * @see IDualOperandExpression;
      */
    public Object getFirstOperand() {
        return m_op1;
    }

    /**
      * @see IDualOperandExpression;
      */
    public Object getSecondOperand() {
        return m_op2;
    }

    // serialization //////////////////////////////////////////////////////////

    private static final int SERIALIZATION_VERSION = 3;

    /**
     * Both fields are Object, so values of every accepted type share one representation.
     */
    private Object m_op1;
    private Object m_op2;

    // serialize the object
    private void writeObject(ObjectOutputStream s) throws IOException {
        // write the version
        s.writeInt(SERIALIZATION_VERSION);

        // fill in map
        final HashMap<String, Object> table = new HashMap<String, Object>(2,1f);
        // writeObject does not call defaultWriteObject, so this map is the only place the operands
        // reach the stream; the keys must stay in step with readObject.
        table.put("op1", m_op1);
        table.put("op2", m_op2);

        // write the map out
        s.writeObject( table );
    }

    // read the object
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // read the version
        final int version = s.readInt();

        // is version ok?
        if (version != SERIALIZATION_VERSION) {
            Util.throwSerialVersionMismatch( version, SERIALIZATION_VERSION );
        }

        // get table
        @SuppressWarnings("unchecked")
        final HashMap<String, Object> table = (HashMap<String, Object>)s.readObject();

        // get data from table
        m_op1 = table.get("op1");
        // A key absent from the map leaves the field null.
        m_op2 = table.get("op2");
    }

}
