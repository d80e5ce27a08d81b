// Stand-in for the object store's character iterator (com.zenvenix.util.CharIterator), written
// from its subclasses (StringCharIterator, MapKeys.ByteToCharIterator) and from PatternMatcher and
// the index iterators, which walk a string key one character at a time.
package com.zenvenix.util;

public abstract class CharIterator {

    public abstract boolean hasNext();

    /**
     * Returns the next character; throws java.util.NoSuchElementException past the end.
     */
    public abstract char next();

    /**
     * True if the key being walked is null rather than empty.
     */
    public abstract boolean isNull();
}
