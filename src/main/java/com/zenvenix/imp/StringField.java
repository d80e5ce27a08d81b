package com.zenvenix.imp;

/**
  A String field, which may optionally be stored embedded with a
  fixed maximum length.
*/
public class StringField
extends Field
{
  private boolean isEmbeddedField = false;
  private int maxEmbeddedLength;

  /**
   * 0x7FFF is 32767, the largest value a signed 16-bit length can hold.
   */
  public final static int MAX_LENGTH = 0x7FFF;  // longest string we'll accept

public StringField (String name)
{super (name, (byte) 9);}


/**
 * Write a string representing this field into the StringBuffer.
 */
public void encode (StringBuffer strBuf, boolean excludeNamesAndKind)
{
    if (isEmbeddedField)
    {
	// The embedded form is written as the member name followed by a fixed array of
	// maxEmbeddedLength + 1 entries. For example, a limit of 20 encodes as "E[21]l".
	strBuf.append('M').append(name).append(';');
	strBuf.append("E[" + (maxEmbeddedLength + 1) + "]l");
    }
    else
    {
      super.encode(strBuf,excludeNamesAndKind);
    }
}


/**
  Return the maximum number of bytes that an embedded String
  field will be able to store.
*/
public int getMaxEmbeddedLength()
{
    return maxEmbeddedLength;
}


/**
  Make this an embedded string field.  The value maxEmbeddedLength indicates
  the maximum number of characters that the field will hold.
*/
public com.zenvenix.Field makeEmbedded (int maxEmbeddedLength)
{
    // Embedded and indexable cannot be combined. The check runs before any state changes, so a
    // rejected call leaves the field as it was.
    if (maxEmbeddedLength <= 0)
		throw new IllegalArgumentException (
	    "The embedded String field \""+name+"\" must have a positive maximum length, not:"+maxEmbeddedLength);
    else if (isIndexable())
		throw new IllegalArgumentException (
	    "The embedded String field \""+name+"\" cannot also be indexable.");

    // The flag is set before the upper bound check. A too-long request therefore throws but still
    // leaves the field marked embedded, with its earlier length.
    isEmbeddedField = true;

    if (maxEmbeddedLength > MAX_LENGTH)
	    throw new IllegalArgumentException (new StringBuilder().append("string length:").append(maxEmbeddedLength).append(" exceeds maximum:").append(MAX_LENGTH).append(" for an embedded string.").toString());

    this.maxEmbeddedLength = maxEmbeddedLength;
    return this;
}


/**
  Return true if this is an embedded field, otherwise false.
*/
public final boolean isEmbedded()
{return isEmbeddedField;}


}
