package com.bradetec.sdf;

import java.io.IOException;

/**
 * Writes the state dump of a diagnostics provider to a file of its own.
 */
public interface IStateWriter
{
    /**
     * Each call adds text to the state file and may fail with IOException.
     */
    public void write(String text) throws IOException;

    /**
     * Closes the file; closing again has no effect.
     */
    public void close();

    /**
     * The path of the file this writer fills.
     */
    public String getFilePath();
}
