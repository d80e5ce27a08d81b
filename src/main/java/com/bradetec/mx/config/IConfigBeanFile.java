package com.bradetec.mx.config;

import java.io.InputStream;

/**
 * A config bean that stands for a file kept in the directory service.
 */
public interface IConfigBeanFile extends IConfigBean
{
    /**
     * Replaces the file content kept in the directory service with the stream's bytes.
     */
    public void setContents(InputStream is) throws ConfigServiceException;
}
