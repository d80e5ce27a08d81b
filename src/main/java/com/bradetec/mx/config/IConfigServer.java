package com.bradetec.mx.config;

import com.bradetec.mf.common.config.query.Query;

import java.util.Map;
import java.util.Set;

/**
 * Access to the configuration held by the directory service: config elements and beans, their types
 * and the folders they sit in. A transacted server (connectTransacted) keeps changes until commit;
 * a plain one writes them at once and throws on commit and rollback.
 */
public interface IConfigServer
{
    /* Basic */

    public void close() throws ConfigServiceException;

    /**
     * @return a new server over the same directory service connection
     */
    public IConfigServer connect() throws ConfigServiceException;

    /**
     * @return a new transacted server over the same directory service connection
     */
    public IConfigServer connectTransacted() throws ConfigServiceException;

    /**
     * True only for servers from connectTransacted; only those accept commit and rollback.
     */
    public boolean isTransacted();

    /* Elements */

    public IConfigBean createConfigBean(String name, String configType, String configTypeVersion, boolean isPrototype)
        throws ConfigServiceException;

    public IConfigBeanFile createConfigBeanFile(String name, String fileName) throws ConfigServiceException;

    /**
     * The name is the element's path in the directory service.
     */
    public IConfigElement loadConfigElement(String name) throws ConfigServiceException;

    /**
     * @return the elements of the folder
     */
    public Set loadConfigElements(String location) throws ConfigServiceException;

    /**
     * @return the names of the elements the query selects
     */
    public Set listConfigElements(Query query) throws ConfigServiceException;

    /**
     * @return the names of the elements in the folder
     */
    public Set listConfigElements(String path) throws ConfigServiceException;

    /**
     * On a transacted server the write stays pending until commit; a plain server writes it at
     * once.
     */
    public void storeConfigElement(IConfigElement elem) throws ConfigServiceException;

    /**
     * namesToDelete lists elements removed in the same call that stores the given elements.
     */
    public void storeConfigElements(IConfigElement[] elements, String[] namesToDelete) throws ConfigServiceException;

    public void removeConfigElement(String name) throws ConfigServiceException;

    public void removeConfigElements(String[] names) throws ConfigServiceException;

    public String exportConfigBean(IConfigBean config);

    public String exportDSBootConfiguration(IConfigElement config);

    public String exportContainerBootConfiguration(IConfigElement configIn, String name);

    /* Types */

    public IConfigType loadConfigType(String name, String version) throws ConfigServiceException;

    /* Folders and paths */

    public boolean pathExists(String path);

    public void createPath(String path, boolean createRef) throws ConfigServiceException;

    public void createFolder(String path) throws ConfigServiceException;

    /**
     * createParents decides whether missing folders above the path are created too.
     */
    public void createFolder(String path, Map metaAttributes, boolean createParents) throws ConfigServiceException;

    public void deleteFolder(String path) throws ConfigServiceException;

    /**
     * Renames at the server by name, whereas IConfigElement.setName takes effect only when the
     * element is stored.
     */
    public void rename(String oldName, String newName) throws ConfigServiceException;

    /**
     * @return one map per folder ("_FOLDER_NAME") or element ("_ELEMENT_IDENTITY") in the folder
     */
    public Set list(String path) throws ConfigServiceException;

    /**
     * Gives only the folders under the path; list gives both folders and elements.
     */
    public Set listFolders(String path) throws ConfigServiceException;

    public Map getMetaAttributes(String path) throws ConfigServiceException;

    public void setMetaAttributes(String path, Map meta) throws ConfigServiceException;

    public String storageToLogical(String path) throws ConfigServiceException;

    /**
     * Reverse of storageToLogical: turns a logical path into the form used in storage.
     */
    public String logicalToStorage(String path) throws ConfigServiceException;

    /* Change listeners */

    /**
     * @param name the element to listen to; null for all elements
     */
    public void addConfigChangeListener(String name, IConfigChangeListener l, IConfigChangeFilter filter, Object handback);

    /**
     * Give the same name, listener, filter and handback as the matching addConfigChangeListener
     * call. A null name stands for all elements, as it does there.
     */
    public void removeConfigChangeListener(String name, IConfigChangeListener l, IConfigChangeFilter filter, Object handback)
        throws ConfigServiceException;

    /* Transactions */

    public void commit() throws ConfigServiceException;

    /**
     * Like commit, this throws on a server that is not transacted.
     */
    public void rollback() throws ConfigServiceException;

    /**
     * Writes the pending changes without ending the transaction.
     */
    public void flush() throws ConfigServiceException;
}
