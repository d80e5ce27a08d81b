package com.bradetec.mx.config;

/**
 * Receives the changes of the config elements it is registered for (IConfigServer.addConfigChangeListener);
 * each change carries the handback given at registration.
 */
public interface IConfigChangeListener
{
    public void elementAdded(ConfigChange change);

    public void elementUpdated(ConfigChange change);

    public void elementDeleted(ConfigChange change);

    public void elementReplaced(ConfigChange change);

    /**
     * Reports a renamed element, from IConfigElement.setName or IConfigServer.rename.
     */
    public void rename(ConfigChange change);

    /**
     * Reports changes to meta attributes rather than to the attribute map.
     */
    public void metaAttributesChanged(ConfigChange change);

    public void folderAdded(ConfigChange change);

    public void folderDeleted(ConfigChange change);
}
