/*
 * Represents a file stored as a config bean: file metadata (creation and modification times, size,
 * creator, permissions, hidden flag) is kept as bean attributes, and the file body is kept as a
 * stream in the base class. A new bean gets type MF_FILE, version 100 and default metadata. A bean
 * loaded from a directory element takes its attributes from that element. setContents buffers the
 * whole input, stores a re-readable copy, and updates SIZE and LAST_MODIFIED_TIME. getContents
 * hands back the stored stream. File beans cannot act as a source for prototypes.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBeanFile;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ConfigBeanFile extends ConfigBeanImpl implements IConfigBeanFile
{

    public static final String CONFIG_TYPE = "MF_FILE";
    public static final String CONFIG_VERSION = "100";
    public static final String PRODUCT_VERSION = "2.1";
    
    
    public static final IConfigPath CREATION_TIME = ConfigFactory.createConfigPath("CREATION_TIME");
    public static final IConfigPath LAST_MODIFIED_TIME = ConfigFactory.createConfigPath("LAST_MODIFIED_TIME");
    public static final IConfigPath SIZE = ConfigFactory.createConfigPath("SIZE");
    public static final IConfigPath CREATED_BY = ConfigFactory.createConfigPath("CREATED_BY");
    public static final IConfigPath PERMISSIONS = ConfigFactory.createConfigPath("PERMISSIONS");
    public static final IConfigPath HIDDEN = ConfigFactory.createConfigPath("HIDDEN");
    
    public static final String IDENTITY_ELEMENT_TYPE_STRING = "MF_FILE";
 


    protected ConfigBeanFile(String name, String createdBy,  ConfigServer configServer)
    throws ConfigServiceException 
    {
        super(name, CONFIG_TYPE, CONFIG_VERSION, configServer);
        // One value feeds both timestamps, so a freshly built bean reports the same creation and
        // last-modified time.
        Long now = new Long(System.currentTimeMillis());
        setAttribute(CREATION_TIME, now);
        setAttribute(LAST_MODIFIED_TIME, now);
        setAttribute(SIZE, new Integer(0));
        // A null creator is stored as an empty string, so getCreateBy does not return null for
        // beans built by this constructor.
        setAttribute(CREATED_BY, createdBy != null ? createdBy : "");
        setAttribute(PERMISSIONS, "");
        setAttribute(HIDDEN, Boolean.FALSE);
    }




    protected ConfigBeanFile(IDirElement dsce, ConfigServer configServer)
    throws ConfigServiceException 
    {
        super(dsce, configServer);
    }




    public IConfigPrototype createPrototype(String childPrototypeName)
    throws ConfigServiceException
    {
        // Overrides ConfigBeanImpl.createPrototype and always throws, so no prototype can be
        // derived from a file bean.
        throw new ConfigServiceException("cbf-create-proto-not-supported");
    }




    public long getCreationTime()
    {
        // The attribute must hold a Long, as the constructor stores it; any other type makes this
        // cast throw ClassCastException.
        return ((Long)getAttribute(CREATION_TIME)).longValue();
    }
    
    
    public long getLastModifiedTime()
    {
        return ((Long)getAttribute(LAST_MODIFIED_TIME)).longValue();
    }




    public String getCreateBy()
    {
        return (String)getAttribute(CREATED_BY);
    }




    public int getFileSize()
    {
        // SIZE must hold an Integer; setContents stores the byte count of the last contents
        // written.
        return ((Integer)getAttribute(SIZE)).intValue();
    }




    /**
     * @param is the InputStream containing the the contents to set.
     * @throws ConfigServiceException if could not set the inputstream.
     * @see com.bradetec.mx.config.IConfigBeanFile#setContents(InputStream)
     */
    public void setContents(InputStream is) 
    throws ConfigServiceException
    {
        try
        {
            // The stream is read to its end, so SIZE is the stream's full length.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The stream is read in 4096-byte chunks until read returns -1; for example, a
            // 10000-byte stream arrives as 4096, 4096 and 1808 bytes.
            byte[] chunk = new byte[4096];
            int n;
            while ((n = is.read(chunk)) != -1)
            {
                buffer.write(chunk, 0, n);
            }
            byte[] data = buffer.toByteArray();
            int available = data.length;
            // The stored stream wraps the buffered bytes rather than the caller's stream, which is
            // neither kept nor closed here.
            setInputStream(new ByteArrayInputStream(data));
            // SIZE and the modification time are set only after setInputStream succeeds, so a
            // failure there leaves both at their previous values.
            setAttribute(SIZE, new Integer(available));
            setAttribute(LAST_MODIFIED_TIME, new Long(System.currentTimeMillis()));
        }
        catch (Exception e)
        {
            // Any failure, including from reading the stream, is rethrown as a checked
            // ConfigServiceException.
            throw new ConfigServiceException("cbf-set-contents-failed", e);
        }
        
    }




    /**
     * @see com.bradetec.mx.config.IConfigBeanFile#getContents()
     */
    public InputStream getContents() throws ConfigServiceException
    {
        return getInputStream();
    }

}
