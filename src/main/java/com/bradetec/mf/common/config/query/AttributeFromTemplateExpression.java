package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Class which represents an <CODE>attribute = value-from-template</CODE>
 * boolean expression used in a query to select the subset of elements
 * referenced by a directory element list.
 */
public final class AttributeFromTemplateExpression
  extends BooleanExpression implements Serializable, IDualOperandExpression
{
    private static final long serialVersionUID = 0;

    private static final int SERIALIZATION_VERSION = 3;

    private Object m_op1;
    private Object m_op2;

  // Constructor

    public AttributeFromTemplateExpression(AttributeName attributeName,
                                           boolean value)
    {
        // The boolean is boxed, so the second operand is always a Boolean.
        this (attributeName, new Boolean (value));
    }

  /**
    @param attributeName Name of the attribute to compare. Cannot be null.
    @param value The value to compare this attribute to.  Cannot be null.*/

    private AttributeFromTemplateExpression(AttributeName attributeName,
                                            Boolean value)
    {
        if  (attributeName == null)
            throw  new  NullPointerException();

        // An empty attribute name would address the top-level set itself, which is rejected here.
        if  (attributeName.getComponentCount () == 0)
            throw  new  IllegalArgumentException
                            ("The top level attribute set " +
                             "cannot be specified.");

        m_op1 = attributeName;
        m_op2 = value;
    }

  // Interface IDualOperandExpression

    public Object getFirstOperand() { return  m_op1; }
    public Object getSecondOperand() { return  m_op2; }

  // Override

    public  String  toString()  {  return  m_op1 + " = " + m_op2;  }

  // Serialization

    private void  writeObject (ObjectOutputStream out) throws IOException
    {
        // The version number is written first, so that a reader with a different format fails fast
        // before reading the map.
        out.writeInt (SERIALIZATION_VERSION);
        // The operands are written as a keyed map; the key names "op1" and "op2" are part of the
        // serialized format and must stay stable.
        HashMap  map = new HashMap (2, 1);
        map.put ("op1", m_op1);
        map.put ("op2", m_op2);
        out.writeObject (map);
    }

    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        int  inVersion = in.readInt();
        
        // Any version other than the current one throws an IOException; no older formats are read.
        if  (inVersion != SERIALIZATION_VERSION)
            Util.throwSerialVersionMismatch (inVersion, SERIALIZATION_VERSION);

        HashMap  map = (HashMap) in.readObject();
        m_op1 = map.get ("op1");
        m_op2 = map.get ("op2");
    }
}
