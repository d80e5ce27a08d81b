package com.bradetec.mf.common.util;

import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class is used for compressing and decompressing <code>Serializable</code> objects
 * using the GZIP compression algorithm.
 */
public class ZipUtils {

    /** Default size of byte buffer. */
    private static final int DEFAULT_BUFFER_SIZE = 128;

    /**
     * Compress the given array of elements.
     * The initial compression buffer size is the buffer default value multiplied by the
     * number of elements.
     * 
     * @param serializables Elements array to compress.
     * @return The compressed array of elements.
     * @throws IOException Propagated IOException from streams.
     */
    public static byte[] asZippedBytes(IDirElement[] serializables) throws IOException {
        // The initial buffer grows with the element count, for example 10 elements give 1280
        // bytes; it is only a starting size.
        int buffer = DEFAULT_BUFFER_SIZE * serializables.length;
        return asZippedBytes(serializables, buffer);
    }
    
    /**
     * Compress the given object.
     * 
     * @param serializable Arbitrary <code>Serializable</code> object to compress.
     * @return The compressed <code>Serializable</code> object.
     * @throws IOException Propagated IOException from streams.
     */
    public static byte[] asZippedBytes(Serializable serializable) throws IOException {
      
        return asZippedBytes(serializable, DEFAULT_BUFFER_SIZE);
    }
    
    /**
     * Compress the given object.
     * 
     * @param serializable Arbitrary <code>Serializable</code> object to compress.
     * @param buffer The buffer to use when compressing. In case it less than DEFAULT_BUFFER_SIZE it
     *         would be ignored.
     * @return The compressed <code>Serializable</code> object.
     * @throws IOException Propagated IOException from streams.
     */
    public static byte[] asZippedBytes(Serializable serializable, int buffer) throws IOException {
        // The buffer never starts smaller than 128 bytes, whatever is passed in.
        ByteArrayOutputStream bac = new ByteArrayOutputStream(Math.max(DEFAULT_BUFFER_SIZE, buffer));
        ObjectOutputStream oos = null;
        GZIPOutputStream gzos = null;
      
        try {
            gzos = new GZIPOutputStream(bac);
            oos = new ObjectOutputStream(gzos);
            oos.writeObject(serializable);
            gzos.flush();
            // finish() writes the GZIP trailer, so the bytes must be copied after it and before
            // close. A copy taken earlier would be a truncated stream.
            gzos.finish();
            
            return bac.toByteArray();
        } finally {
            // If the GZIPOutputStream constructor throws, gzos is still null here and a
            // NullPointerException replaces the original exception.
            gzos.close();
        }
    }
    
    /**
     * Decompress the given byte array of serialized elements.
     * 
     * @param serializedArrayBytes Compressed elements array to decompress.
     * @return The decompressed array of elements.
     * @throws IOException Propagated IOException from streams.
     * @throws ClassNotFoundException If the array elements class is not found.
     */
    public static IDirElement[] fromZippedBytes(byte[] serializedArrayBytes) 
    throws IOException, ClassNotFoundException {
        
        ObjectInputStream ois = null;
        ByteArrayInputStream bai = null;
        GZIPInputStream gzis = null;
        
        try {
            bai = new ByteArrayInputStream(serializedArrayBytes);
            gzis = new GZIPInputStream(bai);
            ois = new ObjectInputStream(gzis);
            IDirElement[]  array = (IDirElement[]) ois.readObject();
            
            return array;
        } finally {
            // Closing ois also closes the GZIP and byte streams. If construction failed earlier,
            // nothing is closed.
            if (ois != null) {
                ois.close();
            }
        }
    }
}
