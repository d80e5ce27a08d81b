/*
 * Schema exception whose message reports that the given number of array dimensions exceeds the
 * implementation limit.
 */
package com.zenvenix;

public final class BadArrayDimensionsException extends SchemaException {
    public BadArrayDimensionsException(int nDimensions) {
        super("An array of the specified array dimensions:"+
              Integer.toString(nDimensions)+" exceeds the implementation limit.");
    }
}
