/*
 * Represents one entry of a slash-separated remote file system: a full path plus a directory flag,
 * with size, timestamps and creator filled in only when built from a directory element. Instances
 * come from the static factories, not the protected constructors. Static path helpers split a full
 * name into segments and rebuild it, and getParent, getParentFile and isParent are built on them.
 * Equality and hashing use only the full name and the directory flag, so metadata never affects
 * comparisons.
 */
package com.bradetec.mx.config.util;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.StringTokenizer;

public class SonicFSFile 
{
    /**
     * These metadata fields stay zero or null unless createFile(IDirElement) sets them; the
     * name-only factories leave them unset.
     */
    protected long m_creationTimestamp;
    protected long m_lastModified;
    protected int m_size;
    protected String m_createdBy;
    protected String m_fullname;
    protected boolean m_isDir = false;
    
    // copy constructor
    protected SonicFSFile(SonicFSFile file)
    {
        m_creationTimestamp = file.m_creationTimestamp;
        m_lastModified = file.m_lastModified;
        m_size = file.m_size;
        m_createdBy = file.m_createdBy;
        m_fullname = file.m_fullname;
        m_isDir = file.m_isDir;
        
    }
    
    /**
     * Only the name is set here; m_isDir keeps its false default until a factory assigns it.
     */
    protected SonicFSFile(String fullname)
    {
       super();
       m_fullname = fullname;
    }

    static SonicFSFile createFile(String fullname)
    {       
        SonicFSFile result = new SonicFSFile(fullname);
        result.m_isDir = false;
        return result;
    }

    static SonicFSFile createDirectory(String fullname)
    {
        SonicFSFile result = new SonicFSFile(fullname);
        result.m_isDir = true;
        return result;
    }
    
    /**
     * The name comes from the element's identity and four attributes are read by fixed keys; if a
     * numeric attribute comes back null or as another type, the cast or unboxing throws instead of
     * leaving a default.
     */
    static SonicFSFile createFile(IDirElement dirEntry)
    {        
        // create a file entry for the element
        SonicFSFile result = createFile(dirEntry.getIdentity().getName());
        
        // now get the information
        IAttributeSet attributes = dirEntry.getAttributes();
        result.m_creationTimestamp = ((Long)attributes.getAttribute("CREATION_TIME")).longValue();
        result.m_lastModified = ((Long)attributes.getAttribute("LAST_MODIFIED_TIME")).longValue();
        result.m_size = ((Integer)attributes.getAttribute("SIZE")).intValue();
        result.m_createdBy = (String)attributes.getAttribute("CREATED_BY");

        return result;    

    }
        

    public static String toName(String fullname)
    {
        // With no slash, lastIndexOf gives -1 and the whole string is returned; "/a/b.txt" gives
        // "b.txt", and "/a/" gives an empty name.
        int lastIndex = fullname.lastIndexOf((int)'/');
        return fullname.substring(lastIndex + 1);
    }
    
    public long getCreationTimestamp()
    {
        return m_creationTimestamp;
    }
    
    public long getLastModified()
    {
        return m_lastModified;
    }
    
    public String getName()
    {
       // compute name
       return toName(getFullName());
    }
    
    public String getFullName()
    {
        return m_fullname;
    }
    
    public int getSize()
    {
        return m_size;
    }

    public String getCreatedBy()
    {
        return m_createdBy;    
    }
    
    public boolean isFile()
    {
       return !m_isDir;
    }
    
    public boolean isDirectory()
    {
        return m_isDir;
    }
    
    public boolean isAbsolute()
    {
        // is this name an absolute name
        return getFullName().startsWith("/");
    }
    
    /**
     * The candidate parent is always built as a directory and equals also compares the directory
     * flag, so this is true only when this entry is a directory whose full name equals the rebuilt
     * parent path, e.g. "/a/b" for the file "/a/b/c.txt".
     */
    public boolean isParent(SonicFSFile file)
    {    
        boolean isParent = false;
        if(file != null)
        {
            SonicFSFile parentFile = file.getParentFile();
            if((parentFile != null) && parentFile.equals(this))
                isParent = true;
        }
        
        return isParent;
    }
        
    public String getParent()
    {
        return toParent(getFullName());
    }

    public static String toParent(String fullname)
    {
        // The tokenizer drops empty segments: "/a/b/c.txt" gives a, b, c.txt and the parent
        // "/a/b"; "/a" gives "/"; "/" or "" gives no segments and so null. A relative name such as
        // "a/b" gets the absolute parent "/a".
        String[] paths = split(fullname);
        String parent = null;
        if(paths.length >= 1)
           parent = combine(paths, 0, paths.length-1);
        return parent;
    }
    
    public SonicFSFile getParentFile()
    {
        SonicFSFile parent = null;
        String parentName = getParent();
        if(parentName != null)
        {
            // The parent is always marked a directory and carries no metadata.
            parent = createDirectory(parentName);
        }

        return parent;

    }
    
    protected static String[] split(String fullname)
    {
        StringTokenizer st = new StringTokenizer(fullname, "/");
        String[] paths = new String[st.countTokens()];
        int index = 0;
        while(st.hasMoreTokens())
        {
           String token = st.nextToken();
           paths[index++] = token;
        }
        
        return paths;
    }

    protected static String combine(String[] paths, int fromIndex, int endIndex)
    {
        // endIndex is exclusive and the result always starts with a slash, so combining zero
        // segments gives "/".
        StringBuffer stb = new StringBuffer("/");
        for(int i = fromIndex; i < endIndex; i++)
        {
            if(i != fromIndex) stb.append('/');
            stb.append(paths[i]);
        } 
        return stb.toString();
    }

    public String toURL()
    {
        StringBuffer sb = new StringBuffer("sonicfs://");
        sb.append(getFullName());
        return sb.toString(); 
    }
    
    public String toString()
    {
        return getFullName();
    }
    
    /**
     * A file and a directory with the same full name are not equal; hashCode is derived from the
     * same fields.
     */
    public boolean equals(Object obj)
    {
        if(obj == null)
            return false;
            
        if(!(obj instanceof SonicFSFile))
            return false;
            
        if(((SonicFSFile)obj).isDirectory() != this.isDirectory())
            return false;
            
        return ((SonicFSFile)obj).getFullName().equals(this.getFullName());
    }

    public int hashCode()
    {
        String fullname = getFullName();
        int hash = (fullname == null) ? 0 : fullname.hashCode();
        return 31 * hash + (isDirectory() ? 1 : 0);
    }
}
