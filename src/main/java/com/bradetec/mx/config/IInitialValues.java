package com.bradetec.mx.config;

import java.io.File;
import java.util.Iterator;

/**
 * The initial values of a config type: an XML document giving values for attribute paths, applied to
 * each new bean of the type.
 */
public interface IInitialValues
{
    /**
     * getType and getVersion name the config type these values belong to.
     */
    public String getType();

    public String getVersion();

    /**
     * @return true while the values have not been saved to a file
     */
    public boolean isNew();

    /**
     * Iterates over the attribute paths that have an initial value here.
     */
    public Iterator pathIterator();

    public Object get(IConfigPath path);

    public void set(IConfigPath path, Object value);

    public Object remove(IConfigPath path);

    /**
     * Checks the values against the config type.
     */
    public void validate() throws ConfigServiceException;

    public void save() throws Exception;

    public void saveAs(File file) throws Exception;

    /**
     * @return the XML document
     */
    public String toString();
}
