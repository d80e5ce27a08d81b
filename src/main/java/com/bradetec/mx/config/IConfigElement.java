package com.bradetec.mx.config;

import java.io.InputStream;
import java.util.HashMap;

/**
 * A configuration element stored in the directory service under its name (a path); its content is
 * an attribute map. An element may be an instance of a prototype (template), from which it takes the
 * values it does not set itself.
 */
public interface IConfigElement extends IAttributeMap
{
    public String getName();

    /**
     * Renames the element; the new name takes effect when the element is stored.
     */
    public void setName(String name) throws ConfigServiceException;

    public IConfigServer getConfigServer();

    public boolean isNew();

    public boolean isModified();

    public boolean isRemoved();

    /**
     * Reloads the element from the directory service, dropping local changes.
     */
    public void refresh() throws ConfigServiceException;

    public InputStream getInputStream() throws ConfigServiceException;

    /**
     * Replaces the element's content with the content read from the stream.
     */
    public void setInputStream(InputStream in) throws ConfigServiceException;

    /**
     * @return the attributes of other elements that refer to this element
     */
    public IConfigPath[] getReferences() throws ConfigServiceException;

    public HashMap getMetaAttributes() throws ConfigServiceException;

    public void setMetaAttributes(HashMap metaAttributes);

    /**
     * Changes to meta attributes are reported here, apart from isModified.
     */
    public boolean isMetaAttributesModified();

    /**
     * When true, getPrototype gives the template this element takes its unset values from.
     */
    public boolean isPrototypeInstance();

    public IConfigPrototype getPrototype();

    public IConfigPrototype createPrototype(String name) throws ConfigServiceException;

    /**
     * @return a new instance of the same prototype, under the given name
     */
    public Object clonePrototypeInstance(String newName);

    /**
     * Turns a prototype instance into a stand-alone element holding all of its values.
     */
    public void unshare() throws ConfigServiceException;

    public long getCreationTime();

    public void setAnnotation(String annotation);

    public String getAnnotation();
}
