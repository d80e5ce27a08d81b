package com.bradetec.mf.common.config;

/**
 * A change of a file system element, which also carries its logical path.
 */
public interface IFSElementChange extends IElementChange
{
    /**
     * The logical name of the file system element.
     */
    public String getLogicalPath();
}
