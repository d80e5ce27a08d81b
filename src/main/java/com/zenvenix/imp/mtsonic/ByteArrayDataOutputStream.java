package com.zenvenix.imp.mtsonic;

import java.io.DataOutputStream;

/** A DataOutputStream to output a set of bytes to a byte[].  This class
    allows a DataOutputStream to write bytes to a byte array which
    may then be obtained.  It also allows for the reuse of a
    DataOutputStream. */
public class ByteArrayDataOutputStream
    extends DataOutputStream {
    static class ByteArrayOutputStream
    extends java.io.ByteArrayOutputStream {
        ByteArrayOutputStream(int size) {
            super(size);
        }
        
        // get a reference to this objects byte[] rather than copying it.
        final byte[] getBytes() {
            // Returns the live internal buffer without copying: it may be longer than the bytes
            // written, and later writes or reset() change its contents.
            return buf;
        }
    }
    
    public ByteArrayDataOutputStream (int initialCapacity) {
        super(new ByteArrayOutputStream (initialCapacity));
    }
    
    public void reset () {
        byteStream.reset();
        // Also zeroes DataOutputStream's byte counter, so size() starts again at 0 for the reused
        // stream.
        written = 0;
    }
    
    public byte[] getBytes () {
        return byteStream.getBytes();
    }
    
    private ByteArrayOutputStream byteStream;
    {
        byteStream = (ByteArrayOutputStream)out;
    }
}
