/*
 * Base for management-bean factories: it holds one transactional config-server utility and wraps
 * listing, folder, element and bean operations on it, turning almost every failure into a
 * MgmtException with the original as cause. Subclasses register bean classes per element type in a
 * shared registry. createBeanObject then reads a loaded element's type, finds the registered
 * class, checks its DS_C_VERSION, builds it with this factory and attaches the element. Calls that
 * reach getConfigServer need a connect overload first; changes made through beans are applied or
 * discarded with commit, rollback or flush.
 */
package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.TxnConfigServerUtility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for all the Factories
 * 
 */
public abstract class AbstractMgmtBeanFactory
{

    /**
     * Registry keyed by type name alone; each value is a Map holding "_CLASS", "_TYPE",
     * "_C_VERSION" and "_P_VERSION" (or a map a subclass supplied). Because the version is not
     * part of the key, only one registration per type can exist. Writes happen under a lock on
     * this map.
     */
    private HashMap m_registered = new HashMap();

    /**
     * Every server call goes through this utility. It starts as a fresh instance and is replaced
     * wholesale by connect(TxnConfigServerUtility).
     */
    private TxnConfigServerUtility m_csu = new TxnConfigServerUtility();

    /**
     * Any Throwable from the utility, Errors included, is wrapped so callers only ever see
     * MgmtException.
     */
    public void connect(String domain, String url, String user, String password)
            throws MgmtException
    {
        try
        {
            m_csu.connect(domain, url, user, password, true);
        }
        catch (Throwable e)
        {
            throw new MgmtException("Failed to connect to domain : " + e.getMessage(), e);
        }
    }

    public void connect(IDirectoryFileSystemService dsProxy)
            throws MgmtException
    {
        try {
            m_csu.connect(dsProxy, true);
        }
        catch (Throwable e)
        {
            throw new MgmtException("Failed to connect to domain : " + e.getMessage(), e);
        }

    }

    /**
     * Swaps in the caller's utility without disconnecting the current one; later calls and
     * disconnect act on the new instance.
     */
    public void connect(TxnConfigServerUtility csu)
    {
        m_csu = csu;
    }

    public void disconnect() throws ConfigServiceException
    {
        m_csu.disconnect();
    }

    public String getDomain()
    {
        return m_csu.getDomain();
    }

    /**
     * Most server-backed methods go through here, so a missing server shows up as this unchecked
     * exception. Inside the try blocks that catch Throwable it is rewrapped as MgmtException;
     * pathExists has no such block and lets it through.
     */
    public IConfigServer getConfigServer()
    {
        IConfigServer ret = m_csu.getConfigServer();
        if (ret==null)
            throw new RuntimeException("ConfigServer is not connected");
        return ret;
    }

    public ConfigServerUtility getConfigServerUtility()
    {
        return m_csu;
    }

    /**
     * commit, rollback and flush each delegate straight to the server and wrap any failure with an
     * operation-specific message.
     */
    public void commit() throws MgmtException
    {
        try {
            getConfigServer().commit();
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to commit changes - " + e.getMessage(), e);
        }
    }

    public void rollback() throws MgmtException
    {
        try {
            getConfigServer().rollback();
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to rollback changes - " + e.getMessage(), e);
        }
    }

    public void flush() throws MgmtException
    {
        try{
            getConfigServer().flush();
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to flush changes - " + e.getMessage(), e);
        }
    }

    /**
     * @param parent
     * @return List of folder names
     */
    public List getFolderNames(String parent) throws MgmtException
    {
        try
        {
            return new ArrayList(getConfigServer().listFolders(parent));
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to getFolderNames - " + e.getMessage(), e);
        }
    }

    public List getConfigurationNames(String parentFolder)
            throws MgmtException
    {
        try
        {
            // Server names come back as paths and are cut to their last segment, e.g. "/a/b/cfg"
            // becomes "cfg". A name with no slash gives lastIndexOf -1, so substring(0) keeps the
            // whole name.
            Set names = getConfigServer().listConfigElements(parentFolder);
            ArrayList list = new ArrayList(0);
            Iterator i = names.iterator();
            while (i.hasNext())
            {
                String name = (String)i.next();
                list.add(name.substring(name.lastIndexOf("/")+1));
            }
            return list;
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to getConfigurationNames - " + e.getMessage(), e);
        }
    }
    
    public String[] getFolders(String parentFolder) throws MgmtException
    {
        try
        {
            Set dirs = getConfigServer().listFolders(parentFolder);
            // Unlike getConfigurationNames, the folder strings are returned exactly as the server
            // listed them, not cut to their last segment.
            return (String[])dirs.toArray(new String[0]);
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to get folders" + e.getMessage(), e);
        }
    } 

    /**
     * Checks whether a path exists.
     * @param path absolute or relative path
     * @return true if exists, false otherwise 
     */
    public boolean pathExists(String path)
    {
        return getConfigServer().pathExists(path);
    }
    
    /**
     * @param type
     * @return List of config element paths
     */
    public List listConfigElements(String type) throws MgmtException
    {
        try
        {   

            // Selects elements by element type rather than by folder.
            Query query = new Query().setFrom(new FromElementType(type));
            Set elements = getConfigServer().listConfigElements(query);
            ArrayList names = new ArrayList(elements.size());
            if (!elements.isEmpty()) {
                String name;
                Iterator i = elements.iterator();
                name = "";
                while (i.hasNext()) {
                        name = (String)i.next();
                        // Paths ending in one of these three suffixes are replaced by their parent
                        // path, e.g. "/x/y/foo_Default" becomes "/x/y". The list is not
                        // de-duplicated, so two such elements in one folder yield the parent
                        // twice.
                        if (name.endsWith("_Default") ||
                            name.endsWith("_MFDomainDescriptor") ||
                            name.endsWith("_MQPolicyDescriptor")) {
                            name = name.substring(0, name.lastIndexOf("/"));
                        }
                        names.add(name);
                }
            }
            return names;
        } catch (Throwable ce)
        {
            throw new MgmtException("Can't get config elements. Type: " + type,
                    ce);
        }
    }

    /**
     * @param path
     * @return List of the last path segments of the folders and elements at the path
     */
    public List list(String path) throws MgmtException
    {
        try
        {
            // Each entry is read as a HashMap. Folders carry "_FOLDER_NAME" and elements carry
            // "_ELEMENT_IDENTITY"; an entry with neither key is skipped. A non-HashMap entry
            // throws ClassCastException, which is wrapped below.
            Set names = getConfigServer().list(path);
            ArrayList list = new ArrayList(0);
            Iterator i = names.iterator();
            while (i.hasNext())
            {
                HashMap entry = (HashMap)i.next();
                String name = null;
                if (entry.containsKey("_FOLDER_NAME")) {
                    name = (String)entry.get("_FOLDER_NAME");
                }
                else if (entry.containsKey("_ELEMENT_IDENTITY")){
                    name = ((IElementIdentity)entry.get("_ELEMENT_IDENTITY")).getName();
                }
                if (name != null) {
                    list.add(name.substring(name.lastIndexOf("/")+1));
                }
            }
            return list;
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to list  - " + e.getMessage(), e);
        }
    }
    
    /**
     * Create folder with defined MetaAttributes.
     * @param pathParam - full folder path.
     * @param attributes - MetaAttributes of the folder to be created.
     * @throws MgmtException
     */
    public void createFolder(String pathParam, Map attributes) throws MgmtException
    {
        String path = pathParam;
        try
        {
            // The server is always handed a path with a trailing slash; a null path fails here and
            // is wrapped as MgmtException.
            path = pathAddSlash(path);
            getConfigServer().createFolder(path, attributes, false);
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to create folder with meta-attributes - " + e.getMessage(), e);
        }
    }
    /**
     * @param pathParam - full folder path
     */
    public void createFolder(String pathParam) throws MgmtException
    {
        String path = pathParam;
        try
        {
            path = pathAddSlash(path);
            getConfigServer().createFolder(path);
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to create folder -" + e.getMessage(), e);
        }
    }
    
    /**
     * Appends "/" only when missing, so "/a/b" and "/a/b/" both give "/a/b/".
     */
    private static String pathAddSlash(String pathParam)
    {
        String path = pathParam;
        if (!path.endsWith("/"))
            path = path + "/";
        return path;
    }

    /**
     * @param path - full folder path
     */
    public void deleteFolder(String path) throws MgmtException
    {
        try
        {
            // Deletes only the folder itself through the server, whereas deleteFolderPath goes
            // through the utility's deleteBeanPath.
            getConfigServer().deleteFolder(path);
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to create folder -" + e.getMessage(), e);
        }
    }

    /**
     * Deletes an entity at the path.
     * <p>
     * <b>Note:</b>If the path points to a container entity then all contained
     * elements are deleted as well.
     * @param path  - absolute or relative path
     * @throws MgmtException
     */
    public void deleteFolderPath(String path) throws MgmtException
    {
        try
        {
            m_csu.deleteBeanPath(path);
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to create folder -" + e.getMessage(), e);
        }
    }
    
    /**
     * Returns the same last-segment names as getConfigurationNames, as an array.
     */
    public String[] getConfigurations(String parentFolder) throws MgmtException
    {
        List list = getConfigurationNames(parentFolder);
        return (String[])list.toArray(new String[list.size()]);
    }
    
    /**
     * @param name
     * @param folder
     * @return true if a configuration element with such name exists in the folder, false otherwise
     */
    public boolean doesConfigurationNameExist(String name, String folder)
    {
        // Every failure, including no connection or a missing folder, yields false, so false
        // cannot tell "absent" from "unreachable". The match is against last-segment names, so
        // name must be a bare name, not a path.
        try
        {
            List names = getConfigurationNames(folder);
            return names.contains(name);
        } catch (Throwable e)
        {
            return false;
        }
    }

    /**
     * Looks up a registered value for the bean's type
     * @param bean
     * @param key
     * @return the registered value, or null
     */    
    public Object lookupValue(IConfigBean bean, Object key)
    {
        // The version is read from the element's config type and passed on, but the registry
        // lookup uses only the type.
        String type = bean.getConfigType().getName();
        String version = bean.getConfigType().getVersion();

        return lookupValue(type, version, key);    
    }
    
    /**
     * Looks up the registered class reference for the type
     * @param type
     * @param version
     * @return the registered class, or null
     */    
    public Class lookupReference(String type, String version)
    {
        // "_CLASS" is set by registerBean(Class, ...), and registerBean(Map) refuses maps without
        // it, so a non-null result is the class to instantiate.
        return (Class)lookupValue(type, version, "_CLASS");    
    }
    
    /**
     * Looks up a registered value for the type
     * @param type
     * @param version
     * @param key
     * @return the registered value, or null
     */    
    public Object lookupValue(String type, String version, Object key)
    {
        Object ret = null;
        
        // The version argument plays no part. The result is null when the type was never
        // registered or its map lacks the key.
        Map map = (Map)m_registered.get(type);
        ret = (map != null ? map.get(key) : null);
        
        return ret;
    }
    
    /**
     * Same as listConfigElements. For subclass.
     * @param type
     * @return List of config element paths
     */    
    public List listFolderElements(String type) throws MgmtException
    {
        return listConfigElements(type);
    }
    
    public List listFolders(String parentFolder) throws MgmtException
    {
        try
        {
            Set dirs = getConfigServer().listFolders(parentFolder);
            // Copies the server's set into a new list in iteration order.
            List result = new ArrayList(dirs.size());
            Iterator i = dirs.iterator();
            while (i.hasNext())
                result.add(i.next());
            return result;
        } catch (Throwable e)
        {
            throw new MgmtException("Failed listFolders - " + e.getMessage(), e);
        }
    }

    /**
     * Simple recursive folder deletion method. It deletes only folders, not the configuration elements loaded to
     * these folders. For the complete cleanup @see deleteFolderPath
     * @param path
     */    
    protected void deleteFolders(String path) throws MgmtException
    {
        // getFolders returns every descendant with children before parents, and the root is
        // appended last, so deletion proceeds bottom-up. Example: root R with child A, which has
        // child B, gives [B, A], then [B, A, R].
        List folders = getFolders(new ArrayList(), path);
        folders.add(path);
        Iterator iter = folders.iterator();
        while (iter.hasNext())
            deleteFolder((String)iter.next());
    }

    /**
     * Each child is inserted at index 0 before recursing into it, so its own descendants land in
     * front of it. This keeps every folder ahead of its parent in the list.
     */
    protected List getFolders(List list, String path) throws MgmtException
    {
        String [] folders = getFolders(path);
        for (int i=0; i<folders.length; i++) {
            String folder = folders[i];
            
            // The contains check stops duplicates, but recursion into the folder still happens
            // either way.
            if (!list.contains(folder))
                list.add(0, folder);
            
            getFolders(list, folder);
        }
        return list;
    }
    
    /**
     * Set Meta-Attributes to folder.
     * @param path
     * @param attributes
     */    
    public void setFolderMetaAttributes(String path, Map attributes) throws MgmtException
    {
        try
        {
            getConfigServer().setMetaAttributes(path, attributes);
        } catch (Throwable e)
        {
            throw new MgmtException("Can't set folder meta-attributes - " + e.getMessage(), e);
        }
    }
    
    /**
     * Load and create beans objects
     * @param dsPath
     * @return List of the created bean objects
     * @throws MgmtException
     */    
    public List loadBeansInDirectory(String dsPath) throws MgmtException
    {
        ArrayList list = new ArrayList();
        try
        {
            // Elements that createBeanObject rejects (unregistered type, too-new version, no
            // suitable constructor) are dropped, so the result can be shorter than the loaded set.
            Set set = getConfigServer().loadConfigElements(dsPath);
            Iterator iter = set.iterator();
            while (iter.hasNext())
                try
                {
                    list.add(createBeanObject((IConfigBean)iter.next()));
                } catch (Throwable e)
                {
                    // beans that cannot be created are skipped
                }
            
            return list;
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to load beans - " + e.getMessage(), e);
        }        
    }

    public void saveBean(IMgmtBeanBase bean) throws MgmtException
    {
        // The bean is then cast to MgmtBeanBase, so other IMgmtBeanBase implementations fail with
        // a ClassCastException that gets wrapped.
        if (bean == null)
            throw new MgmtException("Attempt to save a null bean");
        
        try
        {
            ((MgmtBeanBase)bean).saveBean();
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to save bean - " + e.getMessage(), e);
        }            
    }

    public void saveBeans(IMgmtBeanBase[] beans) throws MgmtException
    {
        try
        {
            // Stops at the first failing bean, including a null entry. Beans before it have
            // already been saved and are not undone here, and the inner MgmtException is wrapped
            // again.
            for (int i=0; i<beans.length; i++)
                saveBean(beans[i]);
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to save beans - " + e.getMessage(), e);
        }
    }

    /**
     * Method for exporting bean as container boot configuration
     * @return raw container boot configuration
     * @throws MgmtException
     */
    public String exportContainerBootConfiguration(IMgmtBeanBase bean, String domainName) throws MgmtException
    {
        if (bean == null)
            throw new MgmtException("Attempt to export container boot configuration of a null bean");
        try
        {
            // Passes the wrapped config element and domain name to the utility; the failure
            // message is the cause's own message.
            return m_csu.exportContainerBootConfiguration(bean.getConfigBean(), domainName);
        } catch (Throwable e)
        {
            throw new MgmtException(e.getMessage(), e);
        }
    }
    
    public String exportDSBootConfiguration(IMgmtBeanBase bean) throws MgmtException
    {
        try
        {
            // No null check here; a null bean fails on getConfigBean and is wrapped like any other
            // error.
            return m_csu.exportDSBootConfiguration(bean.getConfigBean());
        } catch (Throwable e)
        {
            throw new MgmtException(e.getMessage(), e);
        }
    }

    public IMgmtBeanBase getBean(String viewPath) throws MgmtException
    {
        IMgmtBeanBase bean = null;
        try
        {
            // The element at the path must be an IConfigBean whose type is registered; otherwise
            // the cast or createBeanObject fails. The message includes the path.
            IConfigElement cfgBean = getConfigServer().loadConfigElement(viewPath);
            bean = createBeanObject((IConfigBean)cfgBean);
            return bean;
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to get bean - " + viewPath + "." + e.getMessage(), e);
        }
    }

    public void deleteBean(IMgmtBeanBase bean) throws MgmtException
    {
        if (bean == null)
            throw new MgmtException("Attempt to delete a null bean");
        
        try
        {
            ((MgmtBeanBase)bean).deleteBean();
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to delete bean - " + e.getMessage(), e);
        }        
    }

    public void deleteBeans(IMgmtBeanBase[] beans) throws MgmtException
    {
        try
        {
            // Same stop-at-first-failure behaviour as saveBeans: earlier deletions stay done.
            for (int i=0; i<beans.length; i++)
                deleteBean(beans[i]);
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to delete beans - " + e.getMessage(), e);
        }
    }

    //=================================
    // Core part of the Factory
    //=================================    
    public String createUniqueName()
    {
        return ConfigFactory.createGUID();
    }
    
    /**
     * First registration for a type wins; later calls for the same type are ignored without
     * notice.
     */
    protected void registerBean(Class cls, String type, String cVersion, String pVersion)
    {
        String key = type;
        
        synchronized (m_registered)
        {
            if (!m_registered.containsKey(key))
            {
                HashMap map = new HashMap();
                map.put("_CLASS", cls);
                map.put("_TYPE", type);
                map.put("_C_VERSION", cVersion);
                map.put("_P_VERSION", pVersion);
                m_registered.put(key, map);
            }   
        }
    }

    /**
     * The caller's map is stored itself, not a copy, so later changes to it are visible to
     * lookups. cVersion and pVersion are not used here.
     */
    protected void registerBean(String type, String cVersion, String pVersion, Map register)
    {
        String key = type;
        
        synchronized (m_registered)
        {
            if (!m_registered.containsKey(key))
            {
                m_registered.put(key, register);
            }   
        }
    }

    /**
     * Registers only when type, "_C_VERSION" and "_CLASS" are all present ("_P_VERSION" may be
     * null). Otherwise the map is ignored.
     */
    protected void registerBean(Map register)
    {
        String type = (String)register.get("_TYPE");
        String cVersion = (String)register.get("_C_VERSION");
        String pVersion = (String)register.get("_P_VERSION");
        Class cls = (Class)register.get("_CLASS");        

        if (type != null && cVersion != null && cls != null)
            registerBean(type, cVersion, pVersion, register);
    }

    public IMgmtBeanBase createBeanObject(IConfigBean bean) throws MgmtException
    {
        String name = bean.getConfigType().getName();
        String version = bean.getConfigType().getVersion();
        // A type with no registered class fails at once, before any reflection.
        Class cls = lookupReference(name, version);
        
        if (cls == null)
            throw new MgmtException("Factory '" + getClass().getName() + "' can't create beans of type " + name + " and version " + version);
        
        try
        {
            // The version is checked before construction. The class then needs a public
            // constructor taking MgmtBeanFactory, and this factory is passed to it, so the
            // concrete factory must be a MgmtBeanFactory or newInstance fails.
            checkBeanVersion(cls, version);
            Constructor constr = cls.getConstructor(new Class[]{MgmtBeanFactory.class});
            IMgmtBeanBase base = (IMgmtBeanBase)constr.newInstance(new Object[]{this});
            ((MgmtBeanBase)base).setBean(bean);
            return base;            
        } catch (Throwable e)
        {
            throw new MgmtException("Failed to create bean for " + name + " - " + e.getMessage(), e);
        }
    }
    
    //==========================
    // Tool methods
    //==========================
    protected String generateNameFromOldName(String[] patterns, String name)
    {
        // Picks the first pattern whose parent path equals the name's parent path. Example: name
        // "/a/b/x" with patterns ["/c/y", "/a/b/z"] returns generateDSName("/a/b/z"). It returns
        // null when no pattern matches; a name without '/' makes substring throw.
        String namePath = name.substring(0, name.lastIndexOf('/'));
        for (int i = 0; i < patterns.length; i++)
        {
            String patternPath = patterns[i].substring(0, patterns[i].lastIndexOf('/'));
            if (patternPath.equals(namePath))
                return ConfigFactory.generateDSName(patterns[i]);
        }
        return null;
    }

    protected void checkBeanVersion(Class cls, String elVersionStr) throws Exception
    {
        // The bean class must declare a public field DS_C_VERSION holding a String; a missing
        // field throws NoSuchFieldException, which createBeanObject wraps.
        Field beanAPIVersionField = cls.getField("DS_C_VERSION");
        String beanAPIVersionStr = (String)beanAPIVersionField.get(cls);
        // Versions are compared segment by segment, numerically where both segments are numbers,
        // so "10" sorts after "9". An element version equal to or lower than the class's
        // DS_C_VERSION is accepted; only a greater one is rejected.
        if (compareVersions(elVersionStr, beanAPIVersionStr) > 0)
            throw new MgmtException("Current API release version " + beanAPIVersionStr + " cannot handle greater bean release version " + elVersionStr);
    }

    private static int compareVersions(String a, String b)
    {
        // Splits on dots and pads the shorter version with "0" segments, so "1.2" equals "1.2.0".
        // The sign of the first differing segment is returned.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int c;
            try
            {
                // Uses a numeric comparison when both trimmed segments parse as longs. Otherwise
                // it falls back to comparing the untrimmed strings: "2" against "x" gives a
                // negative result because '2' sorts before 'x'.
                c = Long.valueOf(sa.trim()).compareTo(Long.valueOf(sb.trim()));
            } catch (NumberFormatException e)
            {
                c = sa.compareTo(sb);
            }
            if (c != 0)
                return c;
        }
        return 0;
    }
}
