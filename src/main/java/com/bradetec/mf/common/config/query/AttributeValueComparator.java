package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * This class is used to compare two elements by comparing given attribute values.
 * Every result of getAttribute() will be converted to a string by
 * result.toString(). The comparisons are done on those resulting strings.
 * Missing values sort before present ones.
 */
public class AttributeValueComparator extends AbstractElementComparator
{
	private static final long serialVersionUID = 0L;
	
	private static final int SERIALIZATION_VERSION = 1;
	private AttributeName m_attrName = null;
	
	public AttributeValueComparator(AttributeName attrName)
	{
		// A null name is not checked here; it is simply passed to getAttribute.
		m_attrName = attrName;
	}
	public int compare(IDirElement el1, IDirElement el2)
	{
		// Both sides are compared as strings, so numbers order lexically, e.g. "10" before "9".
		Object attrValue1 = el1.getAttribute(m_attrName);
		Object attrValue2 = el2.getAttribute(m_attrName);

		// A missing value sorts before a present one; two missing values compare equal.
		if(attrValue1 != null)
		{
			if(attrValue2 != null)
				return attrValue1.toString().compareTo(attrValue2.toString());
			else
				return 1;
		}
		else
		{
			if(attrValue2 != null)
				return -1;
			else
				return 0;
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Only the attribute name is written. The format is a version int followed by a map
		// holding key "AN".
		out.writeInt(SERIALIZATION_VERSION);
	
		HashMap pmap = new HashMap(1,1);
		pmap.put("AN",m_attrName);
		out.writeObject(pmap);
	}

	/**
	 * A mismatched version goes to Util, and the map is read only after that call returns.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		if(version != SERIALIZATION_VERSION)
		{
			Util.throwSerialVersionMismatch(version,SERIALIZATION_VERSION);
		}

		HashMap pmap = (HashMap) in.readObject() ;
		m_attrName = (AttributeName) pmap.get("AN");
	}	
}
