package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * Simple interface for note writers.
 * 
 */
interface INoteWriter
{
    /**
     * Write bytes to the stream.
     * 
     * @param data  The array of the bytes to write with the offset and the length in it.
     * @param off  Offset in the data array.
     * @param len  Length of the data.
     * 
     * @throws IOException  If the attempt to write to the stream fails.
     */
    void write(byte[] data, int off, int len) throws IOException;
    
    /**
     * Write a single byte to the stream.
     * 
     * @param data  The byte to write.
     * 
     * @throws IOException  If the attempt to write to the stream fails.
     */
    void write(byte data) throws IOException;
    
}
