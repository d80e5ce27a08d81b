/*
 * Holds one query condition that pairs an attribute name with a single value to be tested for list
 * membership. Other code evaluates it through getFirstOperand and getSecondOperand. Each public
 * constructor limits the value to one of eight types and passes both arguments to a private
 * constructor that rejects a null attribute name. Serialization writes a version number followed
 * by a two-entry map, and readObject must read them back in that same order.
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
  * List contains expression.
  */
@SuppressWarnings("serial")
public final class ListContainsExpression extends BooleanExpression implements Serializable, IDualOperandExpression
{
    private static final long serialVersionUID = 0L;

    public ListContainsExpression(AttributeName operand1, String operand2) {
        // The Object casts pick the private constructor; without them this call would resolve to
        // this same overload and fail to compile.
        this((Object)operand1, (Object)operand2);
    }

    public ListContainsExpression(AttributeName operand1, Integer operand2) {
        this((Object)operand1, (Object)operand2);
    }

    public ListContainsExpression(AttributeName operand1, Boolean operand2) {
        this((Object)operand1, (Object)operand2);
    }

    public ListContainsExpression(AttributeName operand1, byte[] operand2) {
        this((Object)operand1, (Object)operand2);
    }

    public ListContainsExpression(AttributeName operand1, Long operand2) {
        this((Object)operand1, (Object)operand2);
    }

    public ListContainsExpression(AttributeName operand1, BigDecimal operand2) {
        this((Object)operand1, (Object)operand2);
    }

    public ListContainsExpression(AttributeName operand1, Reference operand2) {
        this((Object)operand1, (Object)operand2);
    }

    public ListContainsExpression(AttributeName operand1, Date operand2) {
        this((Object)operand1, (Object)operand2);
    }

    /**
     * The value is not checked, so operand2 may be null, though a literal null argument needs a
     * cast to choose among the public overloads.
     */
    private ListContainsExpression( Object operand1, Object operand2 ) {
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
        return (m_op1 + " = " + m_op2);
    }

    // serialization //////////////////////////////////////////////////////////

    private static final int SERIALIZATION_VERSION = 3;

    /**
     * Held as Object so that one private constructor and one map layout serve every accepted value
     * type.
     */
    private Object m_op1;
    private Object m_op2;

    // serialize the object
    private void writeObject(ObjectOutputStream s) throws IOException {
        // write the version
        s.writeInt(SERIALIZATION_VERSION);

        // fill in map
        final HashMap<String, Object> table = new HashMap<String, Object>(2,1f);
        // These keys must match the ones readObject looks up; a capacity of 2 with load factor 1
        // fits both entries without a resize.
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
            // Any version other than 3 goes to Util.throwSerialVersionMismatch before the map is
            // read.
            Util.throwSerialVersionMismatch( version, SERIALIZATION_VERSION );
        }

        // get table
        @SuppressWarnings("unchecked")
        final HashMap<String, Object> table = (HashMap<String, Object>)s.readObject();

        // get data from table
        m_op1 = table.get("op1");
        m_op2 = table.get("op2");
    }

}
