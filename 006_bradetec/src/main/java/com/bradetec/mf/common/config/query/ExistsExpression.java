package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Class which represents an <CODE>attribute = "ANY"</CODE>
 * boolean expression used in a query to select the subset of elements
 * referenced by a directory element list.
 */
public final class ExistsExpression
  extends BooleanExpression implements Serializable, IDualOperandExpression
{
    private static final long serialVersionUID = 0;

    private static final int SERIALIZATION_VERSION = 3;

    private Object m_op1;
    private Object m_op2;

  // Constructor

    /**
     * @param attName Name of the attribute to compare. Cannot be null */

    public ExistsExpression(AttributeName attName)
    {
        // The literal "ANY" is the second operand that marks this as an existence test. It is also
        // what toString prints.
        this (attName, "ANY");
    }

    private ExistsExpression(Object op1, Object op2)
    {
        if  (op1 == null)
            throw  new  NullPointerException();

        m_op1 = op1;
        m_op2 = op2;
    }


  // Interface IDualOperandExpression

    public Object getFirstOperand() { return  m_op1; }
    public Object getSecondOperand() { return  m_op2; }

  // Override

    public  String  toString()  {  return  m_op1 + " = " + m_op2;  }

  // Serialization

    private void  writeObject (ObjectOutputStream out) throws IOException
    {
        // The layout is a version int followed by a map keyed "op1" and "op2"; these keys must not
        // change.
        out.writeInt (SERIALIZATION_VERSION);
        HashMap  map = new HashMap (2, 1);
        map.put ("op1", m_op1);
        map.put ("op2", m_op2);
        out.writeObject (map);
    }

    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        int  inVersion = in.readInt();
        
        // Deserialization rejects any version other than 3.
        if  (inVersion != SERIALIZATION_VERSION)
            Util.throwSerialVersionMismatch (inVersion, SERIALIZATION_VERSION);

        HashMap  map = (HashMap) in.readObject();
        m_op1 = map.get ("op1");
        m_op2 = map.get ("op2");
    }
}
