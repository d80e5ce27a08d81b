package com.bradetec.sdf;

import java.io.IOException;

/**
 * Appends time-stamped trace lines of a diagnostics provider to its trace file.
 */
public interface ITracer
{
    /**
     * @param withStackTrace also write the stack of the calling thread
     */
    public void trace(String message, boolean withStackTrace) throws IOException;

    /**
     * Closes the trace file of the provider.
     */
    public void close();

    /**
     * The path of the trace file the lines are appended to.
     */
    public String getFilePath();
}
