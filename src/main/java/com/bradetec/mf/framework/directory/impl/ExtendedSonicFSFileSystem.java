package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mx.config.util.SonicFSException;
import com.bradetec.mx.config.util.SonicFSFile;
import com.bradetec.mx.config.util.SonicFSFileSystem;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The file system view of the directory service with what the DS component needs to check the
 * permissions of a copy: canonical paths, details of files and folders alike, deep listings.
 */
public class ExtendedSonicFSFileSystem extends SonicFSFileSystem
{
    private String m_base;

    /**
     * @param userID the user named as creator of new files (may be null)
     * @param base   the folder relative paths start from (null: the root)
     */
    public ExtendedSonicFSFileSystem(IDirectoryFileSystemService dfs, String userID, String base)
    {
        super(dfs, userID);
        // A null base makes relative paths resolve from the root.
        m_base = base == null ? separator : base;
    }

    /**
     * The absolute path without ".", ".." and empty components; "/" for the root.
     */
    public String getCanonical(String path)
    {
        // Relative paths are joined to m_base. StringTokenizer skips empty tokens, so doubled or
        // trailing separators vanish.
        String full = path.startsWith(separator) ? path : m_base + separator + path;
        ArrayList components = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(full, separator);
        while (tokens.hasMoreTokens())
        {
            String component = tokens.nextToken();
            if (component.equals("."))
            {
                continue;
            }
            if (component.equals(".."))
            {
                // ".." at the top stays at the root: "/a/../../b" gives "/b".
                if (!components.isEmpty())
                {
                    components.remove(components.size() - 1);
                }
                continue;
            }
            components.add(component);
        }
        if (components.isEmpty())
        {
            return separator;
        }
        StringBuffer canonical = new StringBuffer();
        for (int i = 0; i < components.size(); i++)
        {
            canonical.append(separatorChar).append(components.get(i));
        }
        return canonical.toString();
    }

    /**
     * @return the folder of a canonical path
     */
    public String getParent(String canonicalPath)
    {
        int last = canonicalPath.lastIndexOf(separatorChar);
        // "last <= 0" covers both "/" and top-level paths: "/a" gives "/".
        return last <= 0 ? separator : canonicalPath.substring(0, last);
    }

    /**
     * @return the details of the file or folder, or null if there is none
     */
    public SonicFSFile getFileDetails(String name)
    {
        try
        {
            return getDetails(name);
        }
        catch (SonicFSException e)
        {
            // Any SonicFSException, not only a missing path, yields null.
            return null;
        }
    }

    /**
     * The details of all the files and folders below a folder, at any depth.
     */
    public SonicFSFile[] deepListDetails(String folder) throws SonicFSException
    {
        ArrayList result = new ArrayList();
        // A file or a missing folder gives an empty array rather than an error.
        if (isDirectory(folder))
        {
            collect(folder, result);
        }
        return (SonicFSFile[])result.toArray(new SonicFSFile[result.size()]);
    }

    /**
     * Depth first: each folder is followed by its whole contents before its next sibling.
     */
    private void collect(String folder, ArrayList into) throws SonicFSException
    {
        SonicFSFile[] kids = listDetails(folder);
        for (int i = 0; i < kids.length; i++)
        {
            into.add(kids[i]);
            if (kids[i].isDirectory())
            {
                collect(kids[i].getFullName(), into);
            }
        }
    }
}
