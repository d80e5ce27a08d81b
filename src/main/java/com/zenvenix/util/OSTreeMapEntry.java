package com.zenvenix.util;

import java.util.Map;

/**
 *<BR>  Entry class for the <code>OSTreeMap</code>.
 */
class OSTreeMapEntry implements Map.Entry
{
  private Object theKey;
  private Object theValue;

  /** Constructor
   * 
   * @param k
   * @param v
   */
  OSTreeMapEntry(Object k, Object v)
	{
		// Key and value are held as given, so the entry does not follow later changes to the map.
		theKey = k;
		theValue = v;
	}

  /**
   * <BR>Gets the key of the object.
   *
   * @return <code>Object</code>&nbsp;The key.
   */
	public Object getKey()
	{
		return theKey;
	}
 /** 
  * <BR>Gets the value of the object.
  * 
  * @return <code>Object</code>&nbsp;The value object.
  */
  public Object getValue()
	{
		return theValue;
	}
 /** 
  * <BR>Not supported.
  * 
  * @param newValue
  * @throws UnsupportedOperationException always
  */
  public Object setValue(Object newValue)
	{
		throw new UnsupportedOperationException("Map.Entry.setValue");
	}
 /** 
  * <BR>checks if the object is equal.
  * 
  * @param obj Object to be cmopared for equality.
  * @return <code>boolean</code>
  */
  public boolean equals(Object obj)
	{
		if (obj instanceof Map.Entry)
		{
			Map.Entry ent = (Map.Entry) obj;
			// Null-safe comparison of both key and value, so these entries compare equal to
			// matching entries of other Map implementations.
			return (theKey == null ?
				ent.getKey() == null : theKey.equals(ent.getKey())) &&
				(theValue == null ?
				ent.getValue() == null : theValue.equals(ent.getValue()));
		}
		return false;
	}
  /**
   * <BR>XOR for the hashcode.
   */
  public int hashCode()
	{
		// Key hash XOR value hash, with null counting as 0, which keeps equal entries hashing
		// alike.
		return (theKey == null ? 0 : theKey.hashCode()) ^
				(theValue == null ? 0 : theValue.hashCode());
	}
}
