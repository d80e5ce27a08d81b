package com.bradetec.mf.gui.runtime;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one file type, given as its extension with the dot (".txt"): shows
 * folders and the files ending in it.
 */
public class CustomFileFilter extends FileFilter
{
    /**
     * The extension with its dot, as passed in; accept lowercases it on every call, so it is never
     * lowercased in place.
     */
    private String m_type;

    public CustomFileFilter(String type)
    {
        m_type = type;
    }

    /**
     * @return the extension, with its dot
     */
    public String getFilterType()
    {
        return m_type;
    }

    public boolean accept(File file)
    {
        // Both sides are lowercased, so "REPORT.TXT" passes a ".txt" filter; folders always pass
        // so the user can move between directories.
        return file.isDirectory() || file.getName().toLowerCase().endsWith(m_type.toLowerCase());
    }

    public String getDescription()
    {
        // For ".txt" the description reads "*.txt".
        return "*" + m_type;
    }
}
