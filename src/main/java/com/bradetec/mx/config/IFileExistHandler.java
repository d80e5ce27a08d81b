package com.bradetec.mx.config;

import java.io.File;

/**
 * Asked what to do when an export is about to write a file that exists already.
 */
public interface IFileExistHandler
{
    /**
     * @param file     the file that exists
     * @param multiple true when more files follow in the same export
     * @return 0 to cancel the whole export, 1 to skip this file, 2 to replace it, 3 to replace it and
     *         every further one without asking
     */
    public int fileExists(File file, boolean multiple);
}
