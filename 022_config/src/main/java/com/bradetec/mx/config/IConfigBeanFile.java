package com.bradetec.mx.config;

import java.io.InputStream;

/**
 * A config bean that stands for a file kept in the directory service.
 */
public interface IConfigBeanFile extends IConfigBean
{
    public long getLastModifiedTime();

    public String getCreateBy();

    public int getFileSize();

    public void setContents(InputStream is) throws ConfigServiceException;

    public InputStream getContents() throws ConfigServiceException;
}
