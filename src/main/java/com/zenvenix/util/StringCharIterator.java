package com.zenvenix.util;

import java.util.NoSuchElementException;

/**
 * This class iterates over the characters of a string. The general contract
 * is that, after construction, and after calling reset(String), the iterator
 * is at the start of the string.
 **/

public final class StringCharIterator extends CharIterator
{
    private int pos, length;
    private char[] chars;
    private boolean isNull;

    public StringCharIterator (String string)
    {
        // Starts at 128 chars and is reused across resets; it only ever grows.
        chars = new char[128];
        reset( string );
    }
       
    public void reset( String string ) 
    {
        pos = 0;
	// A null string acts as empty for iteration; isNull tells it apart from "".
	if (string == null) 
	{
		length = 0;
		isNull = true;
	}
	else
	{
	    length = string.length();
	    isNull = false;

            /* If we need more space, get enough to hold the string, rounded
               up to a multiple of 128. */
            if (length > chars.length) {
                // Rounds up to a multiple of 128: length 200 gives 256, and 129 gives 256. A
                // length of exactly 128 still fits without growing.
                chars = new char[(length + 127) & ~127];
            }
            // Chars past length may be left from an earlier, longer string; hasNext and next never
            // read beyond length.
            string.getChars(0, length, chars, 0);
	}
    }

    /**
     * Returns true if we have more entries.
     */
    public boolean hasNext()
    {
        return pos < length;
    }
    
    /**
     * Returns the next character. Starts pointing to the first character.
     */
    public char next ()
    {
        if (pos < length)
            return chars[pos++];
        else
            throw new NoSuchElementException();
    }

  
    /**
     * Returns true if the associated string is null.
     */
    public boolean isNull ()
    {
        return isNull;
    }
}
