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
 * Compares an attribute with a specified operand to 
 * determine if the following equality evaluates to true:
 * <pre>
 * EL(<code>AttributeName</code>) = OP(System Type)
 * </pre>
 */
public final class EqualExpression extends BooleanExpression implements Serializable, IDualOperandExpression
{
    /**
     * Equality between an attribute name and a typed operand; the typed constructors restrict
     * which operand kinds can be built.
     */
    private static final long serialVersionUID = 0L;
    
    private static final int SERIALIZATION_VERSION                        = 3;

    private Object m_op1;
    private Object m_op2;
    
    /**
     * Constructs an expression that compares the value of the <code>AttributeName</code>
     * to the specified <code>String</code>
     */
    public EqualExpression( AttributeName id, String val )
    {
        this( (Object)id, (Object)val );
    }
    
    /**
     * Constructs an expression that compares the value of the <code>AttributeName</code>
     * to the specified <code>Integer</code>
     */
    public EqualExpression( AttributeName id, Integer val )
    {
        // Each typed constructor funnels into the private Object constructor, which only checks
        // that the attribute name is not null.
        this( (Object)id, (Object)val );
    }
    
    /**
     * Constructs an expression that compares the value of the <code>AttributeName</code>
     * to the specified <code>Boolean</code>
     */
    public EqualExpression( AttributeName id, Boolean val )
    {
        this( (Object)id, (Object)val );
    }
    
    /**
     * Constructs an expression that compares the value of the <code>AttributeName</code>
     * to the specified byte array
     */
    public EqualExpression( AttributeName id, byte[] val )
    {
        this( (Object)id, (Object)val );
    }
    
    /**
     * Constructs an expression that compares the value of the <code>AttributeName</code>
     * to the specified <code>Long</code>
     */
    public EqualExpression( AttributeName id, Long val )
    {
        this( (Object)id, (Object)val );
    }
    
    /**
     * Constructs an expression that compares the value of the <code>AttributeName</code>
     * to the specified <code>BigDecimal</code>
     */
    public EqualExpression( AttributeName id, BigDecimal val )
    {
        this( (Object)id, (Object)val );
    }
    
    /**
     * Constructs an expression that compares the attribute whose name
     * is the specified <code>AttributeName</code> with the specified 
     * <code>Reference</code>
     */
    public EqualExpression( AttributeName id, Reference val )
    {
        this( (Object)id, (Object)val );
    }    

    
    /**
     * Constructs an expression that compares the attribute whose name
     * is the specified <code>AttributeName</code> with the specified 
     * <code>Date</code>
     */

  public EqualExpression( AttributeName id, Date val )
   {
	   this( (Object)id, (Object)val );
   }
    
    /**
     * This is a convenience constructor used internally
     */
    private EqualExpression( Object op1, Object op2 )
    {
        // The attribute name is required; a null second operand is still accepted through any
        // typed constructor.
        if (op1 == null)
        {
            throw new NullPointerException();
        }
        m_op1 = op1;
        m_op2 = op2;
    }
    
    public Object getFirstOperand()
    {
        return m_op1;
    }
    
    public Object getSecondOperand() 
    {
        return m_op2;
    }
    
    /**
     * This is a convenience function can be used to test the contents of the where clause
     */
    public String toString()
    {
        // Debug form such as "a|b = 5"; operands are printed with their own toString.
        return m_op1 + " = " + m_op2;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);
        
        // Both operands go in one map under "op1" and "op2"; readObject looks up these same keys.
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
		// Operands are restored as plain Objects, with no check on their types.
		m_op1 = pmap.get("op1");
		m_op2 = pmap.get("op2");
	}
}
