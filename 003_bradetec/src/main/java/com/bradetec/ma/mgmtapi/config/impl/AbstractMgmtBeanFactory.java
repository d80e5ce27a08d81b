/*
 * Wraps a transactional config-server connection and turns stored config beans into management
 * bean objects built from classes that subclasses register. A caller first connects, either with
 * domain credentials, with a directory service or by handing over a prepared utility. Every later
 * server call goes through getConfigServer. Folder, element and bean operations delegate to the
 * server or the utility and rewrap any failure as MgmtException. createBeanObject finds the
 * registered class by type name, checks the stored version against that class, then builds the
 * object reflectively with this factory as the constructor argument.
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
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.TxnConfigServerUtility;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMgmtBeanFactory {

    /**
     * Maps a bean type name to a Map holding "_CLASS", "_TYPE", "_C_VERSION" and "_P_VERSION"
     * entries; the first registration for a name wins, and writes synchronize on this map.
     */
    private HashMap m_registered = new HashMap();

    /**
     * Created eagerly so the two connecting overloads work on this instance;
     * connect(TxnConfigServerUtility) swaps it out.
     */
    private TxnConfigServerUtility m_csu = new TxnConfigServerUtility();

    public void connect(
        String domain,
        String securityFile,
        String username,
        String password)
        throws MgmtException {
        try {
            // Any Throwable, including Errors, is wrapped so callers only need to handle
            // MgmtException.
            m_csu.connect(domain, securityFile, username, password, true);
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to connect to domain : " + t.getMessage(), t);
        }
    }

    public void connect(IDirectoryFileSystemService directoryService) throws MgmtException {
        try {
            m_csu.connect(directoryService, true);
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to connect to domain : " + t.getMessage(), t);
        }
    }

    public void connect(TxnConfigServerUtility csu) {
        // The supplied utility is used as given; no connect call is made on it, so it should
        // already be connected before server methods are used.
        m_csu = csu;
    }

    public void disconnect() throws ConfigServiceException {
        m_csu.disconnect();
    }

    public String getDomain() {
        return m_csu.getDomain();
    }

    public IConfigServer getConfigServer() {
         IConfigServer iConfigServer = m_csu.getConfigServer();
         // An unchecked exception here; callers inside the try blocks below turn it into a
         // MgmtException, while pathExists lets it escape.
         if (iConfigServer == null) throw new RuntimeException("ConfigServer is not connected");
         return iConfigServer;
    }
    
    public ConfigServerUtility getConfigServerUtility(){
        return m_csu;
    }

    public void commit() throws MgmtException {
        try {
            getConfigServer().commit();
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to commit changes - " + t.getMessage(), t);
        }
    }

    public void rollback() throws MgmtException {
        try {
            getConfigServer().rollback();
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to rollback changes - " + t.getMessage(), t);
        }
    }

    public void flush() throws MgmtException {
        try {
            getConfigServer().flush();
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to flush changes - " + t.getMessage(), t);
        }
    }

    public List getFolderNames(String parentPath) throws MgmtException {
        try {
            Set names = getConfigServer().listFolders(parentPath);
            // Copies the server's set into a new list, so the result's order is the set's
            // iteration order.
            return new ArrayList(names);
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to getFolderNames - " + t.getMessage(), t);
        }
    }


    public List getConfigurationNames(String parentPath) throws MgmtException {
        try {
            Set names = getConfigServer().listConfigElements(parentPath);

            List out = new ArrayList(0);
            Iterator names_it = names.iterator();

            while (names_it.hasNext()) {
                String name = ((String) names_it.next());
                // Keeps only the last path segment, e.g. "a/b/c" gives "c"; a name with no slash
                // gives lastIndexOf -1, so substring(0) returns the whole name.
                out.add(name.substring(name.lastIndexOf("/") + 1));
            }
            return out;
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to getConfigurationNames - " + t.getMessage(), t);
        }
    }


    public String[] getFolders(String parentPath) throws MgmtException {
        try {

            Set names = getConfigServer().listFolders(parentPath);
            return (String[]) names.toArray(new String[0]);
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to get folders" + t.getMessage(), t);
        }
    }

    
    public boolean pathExists(String path) 
    {
    	return getConfigServer().pathExists(path);
    }
    
    
	/**
	 * Queries by element type rather than by path, returning element paths in the set's iteration
	 * order.
	 */
	public List listConfigElements(String elementType) throws MgmtException {
		List out = null;
		
		try {
			Query q = new Query();
			q.setFrom(new FromElementType(elementType));
			Set s = getConfigServer().listConfigElements(q);
			
			out =  new ArrayList(s.size());
			
			if(s.size() > 0) {
				Iterator si = s.iterator();

				while (si.hasNext()) {
					String se = (String) si.next();
				
					// For these three suffixes the parent path is reported instead, e.g.
					// "/x/y/z_Default" becomes "/x/y"; several such elements in one folder produce
					// repeated entries, since the list is not deduplicated.
					if(se.endsWith("_Default") || se.endsWith("_MFDomainDescriptor") || se.endsWith("_MQPolicyDescriptor") ) 
					{
						se = se.substring(0, se.lastIndexOf("/"));
					}
				
					out.add( se );
				}						
			}	
			
		}
		catch (Throwable t) {
			// Unlike the other wrappers, the cause's message is not appended, only the type name.
			throw new MgmtException("Can't get config elements. Type: " + elementType , t);
		}

		return out;
	}
    
	
	// elements are set of HashMap
    public List list(String parentPath) throws MgmtException {
      try {
          Set names = getConfigServer().list(parentPath);

          List out = new ArrayList(0);
          Iterator names_it = names.iterator();

          while (names_it.hasNext()) {
          	String name = null;
          	
          	// A folder entry is recognised first; if a map has neither key, name stays null and
          	// the substring call throws, which surfaces as MgmtException.
          	HashMap map = (HashMap) names_it.next();
          	
          	if ( map.containsKey( "_FOLDER_NAME" ) ){
              	name = (String) map.get("_FOLDER_NAME");
              	
          	} else if ( map.containsKey( "_ELEMENT_IDENTITY" ) ) {
          		IElementIdentity eid = (IElementIdentity) map.get("_ELEMENT_IDENTITY");
          		
          		name = eid.getName();
          	}
              	
              // Same last-segment rule as getConfigurationNames.
              out.add(name.substring(name.lastIndexOf("/") + 1));
          }

          return out;
      } catch (Throwable t) {
          throw new MgmtException("Failed to list  - " + t.getMessage(), t);
      }
  } 
    


    public void createFolder(String folderPath, Map metaAttributes) throws MgmtException {
        try {
            // Folder paths are normalised to end in a slash, e.g. "a/b" becomes "a/b/";
            // deleteFolder does no such normalisation.
            if (!folderPath.endsWith("/")) folderPath += "/";
            getConfigServer().createFolder(folderPath, metaAttributes, false);
        }
        catch (Throwable t) {
            throw new MgmtException(
                "Failed to create folder with meta-attributes - " + t.getMessage(),
                t);
        }
    }


    public void createFolder(String folderPath) throws MgmtException {
        try {
            if (!folderPath.endsWith("/")) folderPath += "/";
            getConfigServer().createFolder(folderPath);
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to create folder -" + t.getMessage(), t);
        }
    }


    public void deleteFolder(String folderName) throws MgmtException {
        try {           
            getConfigServer().deleteFolder(folderName);
        } catch (Throwable t) {
            throw new MgmtException("Failed to create folder -" + t.getMessage(), t);
        }
    }

    public void deleteFolderPath(String folderName) throws MgmtException {
        try {
            // Goes through the utility's bean-path deletion instead of the server's deleteFolder
            // used above.
            m_csu.deleteBeanPath(folderName);
        } catch (Throwable t) {
            throw new MgmtException("Failed to create folder -" + t.getMessage(), t);
        }
    }
    
    
    public String[] getConfigurations(String parentPath) throws MgmtException {
        List names = getConfigurationNames(parentPath);
        return (String[]) names.toArray(new String[names.size()]);
    }

    public boolean doesConfigurationNameExist(String configurationName, String parentPath) {
        try {
            // Matches against last path segments only, and any failure, including an unconnected
            // server, answers false instead of throwing.
            return getConfigurationNames(parentPath).contains(configurationName);
        }
        catch (Throwable t) {
            return false;
        }
    }

    public Object lookupValue(IConfigBean bean, Object key) {
        // Only the name part of the lookup selects an entry, because lookupValue ignores the
        // version argument.
        return lookupValue(
            bean.getConfigType().getName(),
            bean.getConfigType().getVersion(),
            key);
    }

    public Class lookupReference(String beanName, String beanVersion) {
        return (Class) lookupValue(beanName, beanVersion, "_CLASS");
    }

    public Object lookupValue(String beanName, String beanVersion, Object key) {
        // The registry is keyed by type name alone, so beanVersion has no effect; an unregistered
        // name gives null.
        Map bean = (Map) m_registered.get(beanName);
        return ((bean != null) ? bean.get(key) : null);
    }

    public List listFolderElements(String folderPath) throws MgmtException 
    {
        return listConfigElements(folderPath);
    }

    public List listFolders(String folderPath) throws MgmtException {
        try {
            Set s = getConfigServer().listFolders(folderPath);
            List l = new ArrayList(s.size());
            Iterator i = s.iterator();
            while (i.hasNext()) {
                l.add(i.next());
            }
            return l;
        }
        catch (Throwable t) {
            throw new MgmtException("Failed listFolders - " + t.getMessage(), t);
        }
    }

    protected void deleteFolders(String name) throws MgmtException {
        // Collects every descendant with deeper folders ahead of their parents, then appends the
        // folder itself, so deletion runs children first. For r containing a and c, with b inside
        // a, the order is c, b, a, r.
        List folders = getFolders(new ArrayList(), name);
        folders.add(name);

        Iterator folderI = folders.iterator();
        while (folderI.hasNext()) {
            name = (String) folderI.next();
            deleteFolder(name);
        }

    }

    protected List getFolders(List toFill, String name) throws MgmtException {
        String[] folders = getFolders(name);
        for (int index = 0; index < folders.length; index++) {
            String folderName = folders[index];
            // Each new folder is inserted at the front, and its own children are inserted in front
            // of it by the recursive call below; a name already present is not added again but is
            // still descended into.
            if (!toFill.contains(folderName))
                toFill.add(0, folderName);
            getFolders(toFill, folderName);
        }
        return toFill;
    }

    public void setFolderMetaAttributes(String folderName, Map metaAttributes)
        throws MgmtException {

        try {
            getConfigServer().setMetaAttributes(folderName, metaAttributes);
        }
        catch (Throwable t) {
            throw new MgmtException("Can't set folder meta-attributes - " + t.getMessage(), t);
        }
    }

    public List loadBeansInDirectory(String beanFolder) throws MgmtException {
        List beans = new ArrayList();
        try {
            // Loading the folder is the only step whose failure aborts the whole call.
            Iterator configBeans = getConfigServer().loadConfigElements(beanFolder).iterator();
            while (configBeans.hasNext()) {
                try {
                    // A bean that cannot be built, such as an unregistered type or a version newer
                    // than its class, is silently skipped, so the list can be shorter than the
                    // folder's elements.
                    beans.add(createBeanObject(((IConfigBean) configBeans.next())));
                }
                catch (Throwable t) {
                    //ignore it
                }
            }

            return beans;
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to load beans - " + t.getMessage(), t);
        }
    }

    public void saveBean(IMgmtBeanBase bean) throws MgmtException {
        if (bean == null)
            throw new MgmtException("Attempt to save a null bean");
        try {
            ((MgmtBeanBase) bean).saveBean();
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to save bean - " + t.getMessage(), t);
        }
    }

    public void saveBeans(IMgmtBeanBase[] beans) throws MgmtException {
        try {
            // Stops at the first failing bean; beans saved before it are not undone here, and the
            // failure message ends up wrapped twice.
            for (int index = 0; index < beans.length; index++)
                saveBean(beans[index]);
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to save beans - " + t.getMessage(), t);
        }
    }

    public String exportContainerBootConfiguration(
        IMgmtBeanBase container,
        String outputPath)
        throws MgmtException {
        if (container == null)
            throw new MgmtException("Attempt to export container boot configuration of a null bean");
        try {
            // The result is returned from the utility, which does the export of the container's
            // underlying config bean.
            return m_csu.exportContainerBootConfiguration(
                container.getConfigBean(),
                outputPath);
        }
        catch (Throwable t) {
            throw new MgmtException(t.getMessage(), t);
        }
    }

    public String exportDSBootConfiguration(IMgmtBeanBase dominoServer)
        throws MgmtException {

        try {
            // There is no null check here, so a null argument fails with NullPointerException
            // wrapped as MgmtException.
            return m_csu.exportDSBootConfiguration(
                dominoServer.getConfigBean());

        }
        catch (Throwable t) {
            throw new MgmtException(t.getMessage(), t);
        }
    }

    public IMgmtBeanBase getBean(String beanPath) throws MgmtException {

        IMgmtBeanBase bean = null;
        try {
            // Loads the single element at the path and converts it with createBeanObject; a
            // missing element or unregistered type both surface as "Failed to get bean".
            IConfigBean configBean = (IConfigBean) getConfigServer().loadConfigElement(beanPath);
            bean = createBeanObject(configBean);
            return bean;
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to get bean - " + beanPath + "." + t.getMessage(), t);
        }
    }

    public void deleteBean(IMgmtBeanBase bean) throws MgmtException {
        if (bean == null)
            throw new MgmtException("Attempt to delete a null bean");
        try {
            ((MgmtBeanBase) bean).deleteBean();
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to delete bean - " + t.getMessage(), t);
        }
    }

    public void deleteBeans(IMgmtBeanBase[] beans) throws MgmtException {
        try {
            for (int index = 0; index < beans.length; index++)
                deleteBean(beans[index]);
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to delete beans - " + t.getMessage(), t);
        }
    }

    public String createUniqueName() {
        return ConfigFactory.createGUID();
    }

    protected void registerBean(
        Class referenceClass,
        String beanName,
        String cVersion,
        String pVersion) {

        String key = beanName;
        // A later registration under an existing name is ignored even if its class or versions
        // differ.
        synchronized (m_registered) {
            if (!m_registered.containsKey(key)) {
                HashMap bean = new HashMap();
                bean.put("_CLASS", referenceClass);
                bean.put("_TYPE", beanName);
                bean.put("_C_VERSION", cVersion);
                bean.put("_P_VERSION", pVersion);

                m_registered.put(key, bean);
            }
        }
    }

    protected void registerBean(
        String beanName,
        String cVersion,
        String pVersion,
        Map bean) {
        String key = beanName;
        synchronized (m_registered) {
            // The caller's map is stored as is; only beanName decides the key.
            if (!m_registered.containsKey(key))
                m_registered.put(key, bean);
        }
    }

    protected void registerBean(Map bean) {
        String beanName = (String) bean.get("_TYPE");
        String cVersion = (String) bean.get("_C_VERSION");
        String pVersion = (String) bean.get("_P_VERSION");
        Class refClass = (Class) bean.get("_CLASS");

        // _TYPE, _C_VERSION and _CLASS are required while _P_VERSION may be null; a map missing
        // any required entry is dropped without error.
        if (beanName != null && cVersion != null && refClass != null)
            registerBean(beanName, cVersion, pVersion, bean);
    }

    public IMgmtBeanBase createBeanObject(IConfigBean configBean) throws MgmtException {
        String beanType = configBean.getConfigType().getName();
        String beanVersion = configBean.getConfigType().getVersion();

        Class beanClass = lookupReference(beanType, beanVersion);
        // Thrown outside the try block, so this message reaches callers without an extra wrapping
        // layer.
        if (beanClass == null) {
            throw new MgmtException(
                "Factory '"
                    + this.getClass().getName()
                    + "' can't create beans of type "
                    + beanType
                    + " and version "
                    + beanVersion);
        }

        try {
            // The version check runs before any instance exists, so a rejected bean never has its
            // constructor invoked.
            checkBeanVersion(beanClass, beanVersion);
            // Bean classes need a public constructor taking MgmtBeanFactory; passing this only
            // works when the concrete factory is a MgmtBeanFactory, otherwise newInstance fails
            // and is wrapped.
            Constructor beanConstructor = beanClass.getConstructor(new Class[] { MgmtBeanFactory.class });
            IMgmtBeanBase bean =
                (IMgmtBeanBase) beanConstructor.newInstance(new Object[] { this });
            ((MgmtBeanBase) bean).setBean(configBean);
            return bean;
        }
        catch (Throwable t) {
            throw new MgmtException("Failed to create bean for " + beanType +" - " + t.getMessage(), t);
        }

    }

    protected String generateNameFromOldName(String[] names, String oldName) {
        // An oldName with no slash makes lastIndexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        String folderPath = oldName.substring(0, oldName.lastIndexOf('/'));

        for (int index = 0; index < names.length; index++) {
            String folder = (String) names[index];
            folder = folder.substring(0, folder.lastIndexOf('/'));
            // The first name sharing oldName's parent folder is the seed. With oldName "/a/b/x"
            // and names {"/c/y", "/a/b/z"}, "/a/b/z" is used; if none match the result is null.
            if (folder.equals(folderPath))
                return ConfigFactory.generateDSName(names[index]);
        }

        return null;
    }

    /**
     * Rejects a bean whose release version is newer than the bean class's public static
     * DS_C_VERSION field. Versions are compared segment by segment, numerically where both
     * segments are numbers, so "10.0" counts as greater than "9.0". If the class has no such field,
     * getField throws, and createBeanObject reports it as a creation failure.
     */
    protected void checkBeanVersion(Class beanClass, String upcomingVersion) throws Exception {
        Class configFactoryClass = beanClass;
        // DS_C_VERSION must be a public String field; for a static field the argument to get is
        // ignored, and a non-String value raises ClassCastException.
        String dsVersion = (String) configFactoryClass.getField("DS_C_VERSION").get(configFactoryClass);
        if (compareVersions(upcomingVersion, dsVersion) > 0)
            throw new MgmtException("Current API release version "
              + dsVersion
              + " cannot handle greater bean release version "
              + upcomingVersion);
    }

    private static int compareVersions(String a, String b) {
        // split drops trailing empty strings, so "1.2." has two segments.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing segments count as "0", so "1.2" and "1.2.0" compare equal.
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int c;
            try {
                // Numeric segments compare by value after trimming, so "10.0" against "9.1"
                // returns positive at the first segment.
                c = Long.valueOf(sa.trim()).compareTo(Long.valueOf(sb.trim()));
            } catch (NumberFormatException e) {
                // If either segment is not a number, including an empty one, the untrimmed strings
                // are compared lexically, e.g. "1.a" is less than "1.b".
                c = sa.compareTo(sb);
            }
            if (c != 0)
                return c;
        }
        return 0;
    }

}
