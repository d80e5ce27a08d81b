/*
 * Holds a starts-with query condition made of an attribute name and a String prefix, which other
 * code reads through the two operand getters. Unlike the multi-type expressions, it stores typed
 * fields. Its serialized form is a version int followed by a map with keys op1 and op2.
 */
package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
  * Starts with expression.
  */
@SuppressWarnings("serial")
public final class StartsWithExpression extends BooleanExpression implements Serializable, IDualOperandExpression
{
    private static final long serialVersionUID = 0L;

    /**
     * A null attribute name is rejected with NullPointerException; a null prefix is stored as
     * given.
     */
    public StartsWithExpression(AttributeName operand1, String operand2) {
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

    public String toString() {
        return (m_op1 + " startsWith " + m_op2);
    }

    // serialization //////////////////////////////////////////////////////////

    private static final int SERIALIZATION_VERSION = 3;

    /**
     * Stored with concrete types; the getters widen them to Object for IDualOperandExpression.
     */
    private AttributeName m_op1;
    private String m_op2;

    // serialize the object
    private void writeObject(ObjectOutputStream s) throws IOException {
        // write the version
        s.writeInt(SERIALIZATION_VERSION);

        // fill in map
        final HashMap<String, Object> table = new HashMap<String, Object>(2,1f);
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
            // A version other than 3 is passed to Util.throwSerialVersionMismatch before the map
            // is touched.
            Util.throwSerialVersionMismatch( version, SERIALIZATION_VERSION );
        }

        // get table
        @SuppressWarnings("unchecked")
        final HashMap<String, Object> table = (HashMap<String, Object>)s.readObject();

        // get data from table
        m_op1 = (AttributeName)table.get("op1");
        // The casts throw ClassCastException if the map holds values of other types under these
        // keys.
        m_op2 = (String)table.get("op2");
    }

}
