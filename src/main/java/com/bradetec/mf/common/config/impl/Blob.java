/*
 * Holds a directory element together with its binary content, which is either a byte array, an
 * input stream, or bytes in hand followed by further chunks fetched on demand through a chunk
 * streamer. Custom serialization writes a version number and stores the logical-name flag inside
 * the element's system attribute set. It then writes the element and the bytes, and reading checks
 * the version and recovers the flag from that same attribute. Static helpers read and write
 * entries in that system attribute set and test whether a jar file should be expanded. The inner
 * stream reads the held bytes and, when a streamer is present, swaps in the next chunk each time
 * one million bytes of a chunk have been read.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IChunkedBlobStreamer;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;


public class Blob implements IBlob,Serializable
{
    /**
     * This stays fixed; compatibility is checked instead by the SERIALIZATION_VERSION integer that
     * writeObject writes first and readObject compares exactly.
     */
    private static final long serialVersionUID = 0L;
// constants  -------------------------------------------------------------------------
    private static final int SERIALIZATION_VERSION = 3;
    /**
     * Key of the Boolean entry in the system attribute set that carries m_logical through
     * serialization, since the flag itself is not written as a separate value.
     */
    private static final String IS_LOGICAL_NAME_ATTR = "IS_LOGICAL_NAME";
    
// fields  ----------------------------------------------------------------------------
    
    IDirElement         m_element;
    byte[]              m_blob;
    /**
     * Transient, like m_blobStream below, so a deserialized blob has only its element and bytes,
     * and its stream ends at the end of those bytes with no further chunk fetches.
     */
    transient IChunkedBlobStreamer     m_streamer;
    transient InputStream m_blobStream;
    /**
     * Chooses between getFSBlob and getBlob when the inner stream fetches later chunks.
     */
    boolean             m_logical = false;

// implementation  --------------------------------------------------------------------

// Serialization stuff -------------------------------------------------
    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        // write the serialization version
        out.writeInt(Blob.SERIALIZATION_VERSION);
        
        // The flag has to go into the element before the element is written, because readObject
        // reads it back from the element rather than from its own field.
        try
        {
            // write that the blob's logical flag
            storeLogicalFlag();
        }
        catch (Exception e)
        {
            // Any failure here, including the cast of m_element to Element inside
            // storeLogicalFlag, is rethrown as an IOException naming the element.
            throw new IOException("Unable to serialize logical flag for blob "+m_element.getIdentity().getName()+": "+e.toString());
        }        
        
        // write the object
        out.writeObject(m_element);
        out.writeObject(m_blob);

    }
    
    private void storeLogicalFlag() throws Exception
    {
        // Requires m_element to be an Element; markBlobState creates the system attribute set if
        // it is missing.
        markBlobState( (Element)m_element, new Boolean(m_logical), IS_LOGICAL_NAME_ATTR);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        // read version info first
        int serializationVersion = in.readInt();
        // Any version other than exactly 3 is rejected before the element or bytes are read.
        if (serializationVersion != Blob.SERIALIZATION_VERSION)
        {
            throw new IOException("Serialization version mismatch. Serialized object version: "+serializationVersion+" class version: "+Blob.SERIALIZATION_VERSION);
        }
        
        // read the element
        m_element = (IDirElement)in.readObject();
        
        // read the blob
        m_blob = (byte[])in.readObject();
        
        // set the logical name flag
        m_logical = this.retrieveLogicalFlag();
    }
    
    private boolean retrieveLogicalFlag()
    {
        boolean logicalName = false;
        
        // Returns false when the system attribute set or the flag entry is missing.
        IAttributeSet systemAttrs = (IAttributeSet)m_element.getAttributes().getAttribute("_MF_SYSTEM_ATTRIBUTES");
        if (systemAttrs != null)
        {
            Boolean logicalVal = (Boolean)systemAttrs.getAttribute(IS_LOGICAL_NAME_ATTR);
            if (logicalVal != null)
            {
                logicalName = logicalVal.booleanValue();
            }
        }
        
        return logicalName;
    }

    public Blob replaceElement(IDirElement newElement)
    {
        // The copy shares the same byte array, streamer and logical flag; m_blobStream is not
        // passed on.
        return new Blob(newElement, m_blob, m_streamer, m_logical);
    }

    public static boolean isExpandableFile(File file)
    {
        // Returns false for a missing file or anything thrown while opening or reading it as a
        // jar. A manifest main attribute, when present, decides on its own and only the exact text
        // "true" counts, so "TRUE" gives false without scanning entries. Without it, the result is
        // true only if an entry name, lowercased, equals a fixed name under META-INF.
        if (file.exists())
        {
            try
            {
                JarFile zipFile = new JarFile(file);
                Manifest manifest = zipFile.getManifest();
                if (manifest !=  null)
                {
                    Attributes attributes = manifest.getMainAttributes();

                    String expandAttribute = attributes.getValue("SONIC_EXPAND_IN_CACHE");
                    if (expandAttribute != null)
                    {
                        zipFile.close();
                        return expandAttribute.equals("true");
                    }
                }

                for (Enumeration en = zipFile.entries(); en.hasMoreElements();)
                {
                    JarEntry  entry = (JarEntry) en.nextElement();
                    if (entry.getName().toLowerCase().equals("meta-inf/sonic.xml"))
                    {
                        zipFile.close();
                        return true;
                    }
                }
                if (zipFile != null) zipFile.close();
                return false;
            }
            catch (Throwable t)
            {
                return false;
            }
        }
        return false;

    }

    public static boolean isIncompleteBlob(IDirElement element)
    {
        IAttributeSet systemAttributes = (IAttributeSet)
                element.getAttributes().getAttribute("_MF_SYSTEM_ATTRIBUTES");
        Integer value = null;
        if (systemAttributes != null)
        {
            value = (Integer)systemAttributes.getAttribute("LARGE_FILE_STATE");
        }
        // True only when the system set holds a LARGE_FILE_STATE Integer equal to INCOMPLETE; a
        // missing set or entry gives false.
        return (value != null && value.equals(INCOMPLETE));
    }


    public static void markBlobState(Element dirElement, Object val, String attrName) throws Exception
    {
        // Read-only is lifted on the element, its attribute set and the system set so the write
        // can succeed. Only Integer, String and Boolean values are written; any other type leaves
        // the entry untouched, though read-only is still restored.
        boolean elementReadOnly = dirElement.isReadOnly();
        dirElement.setReadOnly(false);
        final IAttributeSet atrSet = dirElement.getAttributes();
        AttributeSet mfBuiltInAtrs = (AttributeSet) atrSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
        ((AttributeSet) atrSet).setReadOnly(false);
        if (mfBuiltInAtrs == null)
        {
            mfBuiltInAtrs = (AttributeSet) atrSet.createAttributeSet("_MF_SYSTEM_ATTRIBUTES");
        }
        mfBuiltInAtrs.setReadOnly(false);
        if (val instanceof Integer)
        {
            mfBuiltInAtrs.setIntegerAttribute(attrName, ((Integer)val).intValue());
        }
        else if (val instanceof String)
        {
            mfBuiltInAtrs.setStringAttribute(attrName, (String)val);
        }
        else if (val instanceof Boolean)
        {
            mfBuiltInAtrs.setBooleanAttribute(attrName, ((Boolean)val).booleanValue());
        }
        // all levels get the element's original read-only state back
        dirElement.setReadOnly(elementReadOnly);
        ((AttributeSet) atrSet).setReadOnly(elementReadOnly);
        mfBuiltInAtrs.setReadOnly(elementReadOnly);
    }

    public static Object getBlobState(Element dirElement, String attrName)
    {
        final IAttributeSet atrSet = dirElement.getAttributes();
        // Null when either attribute level is missing; otherwise whatever is stored under
        // attrName, which may itself be null.
        if (atrSet == null) return null;
        final IAttributeSet build = (IAttributeSet) atrSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
        if (build == null) return null;
        return build.getAttribute(attrName);
    }
    
    public Blob(IDirElement element, byte[] blob, IChunkedBlobStreamer streamer)
    {
        m_element    = element;
        m_blob       = blob;
        m_streamer   = streamer;
    }
    
    public Blob(IDirElement element, byte[] blob)
    {
        m_element    = element;
        m_blob       = blob;
        m_streamer   = null;
    }
    
    public Blob(IDirElement element, InputStream blob)
    {
        // m_blob stays null, so getBlobBytes returns null and getBlobStream hands back this same
        // stream object on every call.
        m_element       = element;
        m_streamer      = null;
        m_blobStream    = blob;
    }
    
    Blob(IDirElement element, byte[] blob, IChunkedBlobStreamer streamer, boolean isLogical)
    {
        this(element, blob, streamer);
        m_logical = isLogical;
    }
    
    public IDirElement getElement()
    {
        return m_element;
    }

    public void setLogical(boolean set)
    {
        m_logical = set;
    }
    
    public boolean isLogicalName()
    {
        return m_logical;
    }

    public InputStream getBlobStream()
    {
        // A held stream takes precedence. Otherwise each call wraps the bytes in a new
        // BlobInputStream starting at position 0, so separate callers do not share a read
        // position.
        if (m_blobStream != null)
        {
            return m_blobStream;
        }
        else
        {
            if (m_blob == null)
            {
                return null;
            }
            else
            {
                return new BlobInputStream(m_blob);
            }
        }
    }

    public byte[] getBlobBytes()
    {
        if (m_blob == null)
        {
            return null;
        }
        else
        {
            // The held array itself is returned, not a copy, so changes the caller makes show up
            // in this blob.
            return m_blob;
        }
    }
    
    /**
     * Non-static, so it reads the enclosing blob's streamer, logical flag and element name when it
     * fetches chunks. It reads the array in place without copying it.
     */
    class BlobInputStream extends InputStream
    {  
        BlobInputStream(byte[] blob)
        {  
            m_buf = blob;
            m_count = m_buf.length;
        }
        
        public int available() 
        {
            // Counts only bytes left in the current chunk, not in chunks still to be fetched.
            return m_count - m_pos;
        } 
    
        public int read() 
        {      
            try
            {
                // is it time to get the next chunk?
                if (m_streamer != null && m_pos == 1000000)
                {
                    // After one million bytes of a chunk, the next chunk is requested at offset
                    // m_chunkIndex times m_pos, which is still 1000000 here: the first refill asks
                    // for 1000000, the second for 2000000. A chunk shorter than one million ends
                    // the stream, since m_pos reaches m_count first.
                    m_chunkIndex++;
                    IBlob chunk = null;
                    if(m_logical)
                    {
                         chunk = m_streamer.getFSBlob(m_element.getIdentity().getName(), false, m_chunkIndex*m_pos);
                    }
                    else
                    {
                         chunk = m_streamer.getBlob(m_element.getIdentity().getName(), false, m_chunkIndex*m_pos);
                    }                    
                    m_buf = chunk.getBlobBytes();
                    m_pos = 0;
                    m_count = m_buf.length;
                }
                
                // return a byte
                if ((m_buf ==  null) || (m_pos == m_count))
                {  
                    return -1;  
                }   
                else
                {   
                    // Masking with 255 maps the signed byte to 0..255, so only end of stream
                    // yields -1.
                    return m_buf[m_pos++] & 255;    
                }  
        
            }
            catch (Exception e)
            {
                // read declares no checked exceptions, so any fetch failure, including a null
                // chunk, surfaces as an Error carrying the exception's text.
                throw new Error(e.toString());
            }
        }  
        
        
        /**
         * Chunks fetched so far, which scales the fetch offset.
         */
        int m_chunkIndex = 0;
        
        int m_pos = 0;
        
        int m_count;
        
        byte[] m_buf;
        
    }  
}
