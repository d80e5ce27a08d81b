/*
 * Where-clause test that an attribute exists, held as the operand pair that IDualOperandExpression
 * exposes: the AttributeName first and the string "ANY" second. toString joins both with " = ",
 * and serialization writes a version int followed by a map of both operands.
 */
package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Tests whether or not the specified attribute exists in the element. 
 * No additional operands are accepted.
 */
public final class ExistsExpression extends BooleanExpression implements Serializable, IDualOperandExpression
{
    private static final long serialVersionUID = 0L;
    
    private static final int SERIALIZATION_VERSION                        = 3;

    private Object m_op1;
    private Object m_op2;
    
    
    /**
     * Constructor that takes the AttributeName operand
     */
    public ExistsExpression(AttributeName id)
    {
        // Every instance built through the public constructor gets "ANY" as its second operand; a
        // null id reaches the private constructor's check and raises NullPointerException.
        this(id, "ANY");
    }
    
    /**
     * Internal constructor
     */
    private ExistsExpression(Object op1, Object op2)
    {
        if (op1 == null)
        {
            throw new NullPointerException();
        }
        m_op1 = op1;
        m_op2 = op2;
    }
   
    /**
     * {@inheritDoc}
     */
    public Object getFirstOperand()
    {
        return m_op1;
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getSecondOperand() 
    {
        return m_op2;
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        return m_op1 + " = " + m_op2;
    }
  
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);
        // The operands are stored under the keys "op1" and "op2", which readObject reads back, so
        // renaming a key stops earlier streams from loading.
        HashMap pmap = new HashMap(2,1);
        pmap.put("op1",m_op1);
        pmap.put("op2",m_op2);
        out.writeObject(pmap);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		if(version != SERIALIZATION_VERSION)
		{
			Util.throwSerialVersionMismatch(version,SERIALIZATION_VERSION);
		}
		
   		HashMap pmap = (HashMap) in.readObject() ;
		m_op1 = pmap.get("op1");
		m_op2 = pmap.get("op2");
	}
}
