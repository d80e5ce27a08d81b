package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.ReadOnlyException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Maps each attribute name to the Integer position it was added at; the map entries themselves are
 * not written by writeObject, only the scalar fields below.
 */
final class AttributeSetType extends HashMap implements IAttributeSetType, Serializable
{	private static final long serialVersionUID = 0L;
	
	private static final int SERIALIZATION_VERSION = 3;
	
	String 	m_name;
	
	private int		m_numInstances = 0;
	private int		m_currentAttribute;
	private boolean m_readOnly = false;
	
	private transient Set m_set;
	
	AttributeSetType (String name)
	{
		m_name = name;
		m_currentAttribute = 0;
		// Cached live view of the keys; it is transient, so readObject must rebuild it or
		// getAttributeNames would fail after deserialization.
		m_set = this.keySet();
	}
	
	/*
	 * Returns true if the another object is an AttributeSetType with the same name
	 * and attribute names. Method ignores inheritance.
	 */
	public boolean equals (Object other)
	{
		if (other == null)
		{
			return false;
		}

		if (!(other instanceof AttributeSetType))
		{
			return false;
		}
		
		AttributeSetType another = (AttributeSetType)other;
		
		//	The names of two sets must be the equals, for our intents and purposes.
		if (another.getName().equals(this.m_name) == false)
		{
			return false;
		}

		String otherAtts[] = another.getAttributeNames();
		String myAtts[] = this.getAttributeNames();
		
		// Both directions are checked because containment one way only would let a superset
		// compare equal; positions stored as values are not compared.
		for (int i = 0; i < otherAtts.length; i++)
		{
			//	Confirm that our set contains all of the other sets attributes
			if (this.get(otherAtts[i]) == null)
			{
				return false;
			}
		}
		
		for (int i = 0; i < myAtts.length; i++)
		{
			//	Confirm that the other set contains all of our attributes
			if (another.get(myAtts[i]) == null)
			{
				return false;
			}
		}

		//	Looks like it's the same!
		return true;			
	}	// end equals
	
	int estimateSize()
	{
		int total = Util.estimateSize(this.m_name) + 16;
		total += Util.estimateHashMapSize(this);
		return total;
	}	// end estimateSize
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{	out.writeInt(SERIALIZATION_VERSION);
		out.writeObject(this.m_name);
		out.writeInt(this.m_numInstances);
		out.writeInt(this.m_currentAttribute);
		out.writeBoolean(this.m_readOnly);
	}

	/**
	 * Only version 3 is accepted; any other stream goes to Util.throwSerialVersionMismatch before
	 * fields are read.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{	int version = in.readInt();
		if(version != SERIALIZATION_VERSION)
		{	Util.throwSerialVersionMismatch (version, SERIALIZATION_VERSION);
		}
		this.m_name = (String)in.readObject();
		this.m_numInstances = in.readInt();
		this.m_currentAttribute = in.readInt();
		this.m_readOnly = in.readBoolean();
		this.m_set = this.keySet();
	}
	
	
	void setReadOnly (boolean value)
	{
		//	If we've already created instances, then adding new attributes would not be
		//	prudent.
		if (m_numInstances > 0 && value == false)
		{
			return;
		}
		
		m_readOnly = value;
	}

	/**
	 * get the name of this attribute 
	 * @return String
	 */	
	String getName ()
	{
		return m_name;
	}
	
	//	Creates a TypedAttSet and increments the total number of instances.  This is
	//	used as adding attributes to a set would then affect our already created
	//	instances.
	TypedAttSet createTypedSet ()
	{
		Object nullArray[] = new Object[this.size()];
		return createTypedSet (nullArray);
	}

	TypedAttSet createTypedSet (Object values[])
	{
		TypedAttSet newatt = new TypedAttSet (this);
		// Every call counts one instance and locks the type, even if setValues then fails.
		++m_numInstances;
		
		//	Once we've created a attribute set, then we can't add new items into the sets.
		m_readOnly = true;
		
		newatt.setValues (values);
		
		return newatt;
	}
	
	void removeTypedSet (TypedAttSet set)
	{
		// Nothing stops the count going below zero if a set is removed twice.
		--m_numInstances;
	}

	boolean hasInstances ()
	{
		return m_numInstances > 0;
	}

	public void addAttributeName (String name) 
		throws ReadOnlyException
	{
		if (m_readOnly)
		{
			//	Once we've built an attribute set, then the types can't be changed
			//	as we'd already given away some instances
			throw new ReadOnlyException ("New attributes cannot be added to type ", m_name);
		}

		if (containsKey (name))
		{
			return;		//	Oops, trying to re-add an attribute
		}

		// Positions come from a counter that never goes back, so a name re-added after a duplicate
		// check keeps its first slot; e.g. adding "a", "b", "a" gives a=0, b=1.
		put (name, new Integer (m_currentAttribute++));
	}

	public String[] getAttributeNames ()
	{	String names[] = new String[this.size()];
		Iterator iter = this.m_set.iterator();
		for(int ii=0;ii<names.length;ii++)
		{	names[ii] = (String)iter.next();
		}
		return names;
	}
}
