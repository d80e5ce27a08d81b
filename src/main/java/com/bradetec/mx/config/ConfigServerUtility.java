package com.bradetec.mx.config;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mx.config.impl.ConfigBeanDocument;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeDocument;
import com.bradetec.mx.config.impl.ConfigTypeImpl;
import com.bradetec.mx.config.impl.InitialValuesImpl;
import com.bradetec.mx.config.impl.Util;
import com.bradetec.mx.config.util.ConfigHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

public class ConfigServerUtility
{
    /** Keys used for special metadata attributes on config elements. */
    public static final String TYPE = "TYPE";
    public static final String CONFIG_VERSION = "CONFIG_VERSION";
    public static final String PRODUCT_VERSION = "PRODUCT_VERSION";
    public static final String TEMPLATE_TYPE = "TEMPLATE_TYPE";
    public static final String EXCLUDE_TEMPLATE_TYPE = "EXCLUDE_TEMPLATE_TYPE";
    
    public static final String DEFAULT_SUFFIX = "_Default";
    public static final String DOMAIN_DESCRIPTOR_SUFFIX = "_MFDomainDescriptor";
    public static final String POLICY_DESCRIPTOR_SUFFIX = "_MQPolicyDescriptor";
    public static final String TEMPLATE_TYPE_PROTOTYPE = "prototype";
    public static final String TEMPLATE_TYPE_INSTANCE  = "instance";

    /** Configuration Server which we are connected with */
    protected IConfigServer                 m_configServer  = null;
    /** Connection to remote MBeanServer */
    protected IRemoteMBeanServer            m_server        = null;    
    /** Connection to remote BDS */
    protected IDirectoryFileSystemService   m_dfs           = null; 
    /**  Connected to Local Domain */
    protected boolean                       m_isLocalDS     = false;
    /** User information */
    protected String                        m_user          = null;
    
    /** JMS Connection Timeout */
    protected long m_connectTimeout = -1;
    /** JMS Request Timeout */
    protected long m_requestTimeout = -1;
    /** JMS Load Balancing */
    protected boolean m_loadBalancing = true;
    /** JMS Use DRA */
    protected boolean m_useDRA = false;
    /** JMS Management Node name */
    protected String m_managementNode = null;
    /** JMS Socket Connection Timeout */
    private int m_socketConnectTimeout = -1;


	/** 
	 *  long getConnectTimeout()
	 * 
	 */
	public long getConnectTimeout() {
		return m_connectTimeout;
	}   
    /** 
     *  void setConnectTimeout(long connectTimeout)
     * 
     *  used to set the timeout in seconds
     */  
    public void setConnectTimeout(long connectTimeout){
        m_connectTimeout = connectTimeout;
    }

    /** 
     *  long getRequestTimeout()
     */
    public long getRequestTimeout(){
        return m_requestTimeout;
    }
    /** 
     *  void setRequestTimeout(long timeout)
     * 
     *  used to set the timeout in seconds
     */  
    public void setRequestTimeout(long timeout){
        m_requestTimeout = timeout;
    }

	/** 
	 *  boolean isLoadBalancing()
	 */
	public boolean isLoadBalancing() {
		return m_loadBalancing;
	}
	/** 
	 *  void setLoadBalancing(boolean flag)
	 * 
	 *   (default is true)
	 */
	public void setLoadBalancing(boolean flag) {
		m_loadBalancing = flag;
	}

	/** 
	 *  boolean isUseDRA()
	 * 
	 */
	public boolean isUseDRA() {
		return m_useDRA;
	}
	/** 
	 *  void setUseDRA(boolean flag)
	 * 
	 */
	public void setUseDRA(boolean flag) {
		m_useDRA = flag;
	}
	
    /** 
     *  String getManagementNode()
     * 
     */
    public String getManagementNode() {
        return m_managementNode;
    }
    /** 
     *  void setManagementNode(String mnName)
     * 
     */
    public void setManagementNode(String mnName) {
        m_managementNode = mnName;
    }    
   
    public void setRequiredVersion(String requiredVersion)
    {
    	m_requiredVersion = requiredVersion;
    }
   
    public String getRequiredVersion()
    {
    	return m_requiredVersion;
    } 

    /** Required version to connect to BDS */
    protected String m_requiredVersion = null;

    /**
     *  boolean isLocal
     */
    public boolean isLocal()
    {
        return m_isLocalDS;
    }


    
    /**
     * Connect to a local (offline) Directory Service file or to a remote Directory Service
     */
    public void connect(String domain, String dirService, String user, String pass, boolean filterAll) throws ConfigServiceException
    {
		m_user = user;
        try
        {
            // A path ending in ".xml" is an exported Directory Service configuration opened
            // locally; anything else is passed on as JMS connection URLs for a remote domain.
            if (dirService.endsWith(".xml") )
            {
                connect( createDSConnection(dirService, pass), filterAll);
            }
            else
            {
                m_server = createMBeanServerConnection(dirService, user, pass);
                connect( createDSConnection(m_server, domain), filterAll);
            }
        }
        catch (ConfigServiceException e)
        {
            // Already-wrapped errors pass through unchanged so their own message key is kept;
            // anything else is wrapped once under "csu-connect-failed-error".
            throw e;
        }
        catch (Exception e)
        {
            ConfigServiceException ex  = new ConfigServiceException("csu-connect-failed-error", e);
            ex.setErrorArgs(new String[] {e.getMessage()});
            throw ex;
        }
    }
    
    
    /**
     * Connect using specified Directory Service
     */
    public void connect(IDirectoryFileSystemService dfs, boolean filterAll) throws ConfigServiceException
    {
        try
        {
            // The ping comes before the version check and before m_dfs is assigned, so a failed
            // connect leaves m_dfs and m_configServer as they were.
            pingDirectoryService(dfs);
            checkForRequiredVersion(dfs);
            m_dfs = dfs;
            m_configServer = createConfigServer(m_dfs, filterAll);            
            ((ConfigServer)m_configServer).setFilterDefaults( true);
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            ConfigServiceException ex = new ConfigServiceException("csu-connect-failed-error", e);
            ex.setErrorArgs(new String[] {e.getMessage()});
            throw ex;
        } 
                
    }
    
    
    /**
     * Fail unless the Directory Service release version starts with the required version.
     */
    private void checkForRequiredVersion(IDirectoryFileSystemService dfs) throws ConfigServiceException
    {
    	// quit early if no required version
    	if (m_requiredVersion == null)
    	{
    		return;
    	}
    	
    	String dsVersion = null;
    	try
    	{    		
    		// Any failure here, including a ClassCastException when dfs is not an admin service,
    		// leaves dsVersion null and so fails the check below.
    		dsVersion = ((IDirectoryAdminService)dfs).getDirectoryServiceReleaseVersion();
    		
    	}
    	catch (Exception e)
    	{
    	}
    	
    	// check version
    	if (dsVersion == null || !dsVersion.startsWith(m_requiredVersion))
    	{
    		throw new ConfigServiceException("csu-invalid-ds-version");
    	}   	    	
    }
    
    
    /**
     * Create the config server on top of the given Directory Service.
     */
    protected IConfigServer createConfigServer(IDirectoryFileSystemService dfs,  boolean filterAll) throws ConfigServiceException
    {
        return ConfigServerFactory.connectConfigServer(dfs,  filterAll);
    }
    
    
    /**
     * Create a JMS connection to the remote management MBean server
     */
    public IRemoteMBeanServer createMBeanServerConnection(String connectURL, String user, String password) throws Exception
    {
        JMSConnectorAddress destAddress;
        
        IRemoteMBeanServer server = null;
        
        JMSConnectorClient client = new JMSConnectorClient();

        // Timeouts are kept in seconds and converted to milliseconds here; -1 means unset, which
        // leaves the client's own default in place.
        if (getRequestTimeout() != -1)       {
            client.setRequestTimeout(getRequestTimeout() * 1000);
        }        if (getSocketConnectTimeout() != -1)       {
            client.setSocketConnectTimeout(getSocketConnectTimeout() * 1000);
        }        long startupTimeout = 10*1000;              
        if (getConnectTimeout() != -1)       {
        	client.setConnectTimeout(getConnectTimeout() * 1000);
        }        
        // With this flag set, calls made while disconnected fail instead of waiting for a
        // reconnect.
        client.setFailWhenDisconnected( true);

        Hashtable props = new Hashtable();
        
        // Connection Url is used for regular JMS provider connection
        props.put("ConnectionURLs", connectURL);

		  // Connection user name
		  if (user != null)
		  {
			  props.put("DefaultUser", user);
		  }

		  // Connection user password
		  if (password != null) 
		  {
			  props.put("DefaultPassword", password);
		  }

		  props.put("LoadBalancingBoolean", new Boolean(isLoadBalancing()));
		  destAddress = new JMSConnectorAddress(props);
		  
		  String managementNode = getManagementNode();
		  boolean useDRA = isUseDRA();		  
		  // The management node is applied only when DRA is enabled and the name is not empty;
		  // otherwise it is ignored.
		  if (useDRA && managementNode != null && managementNode.length() > 0)
		  {
			  destAddress.setManagementNode(managementNode);
		  }
		  
		  client.connect(destAddress, startupTimeout);
		  
		  server = client;

        return server;
    }

    /**
	 * Create a connection to Directory Service
	 */
	private IDirectoryFileSystemService createDSConnection( IRemoteMBeanServer connection, String domain ) throws Exception
	{
		DirectoryServiceProxy dfsProxy;
		m_isLocalDS = false;
		// Builds an ObjectName of the form "<domain>.DIRECTORY SERVICE:ID=DIRECTORY SERVICE"; for
		// domain "Domain1" that is "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE".
		dfsProxy = new DirectoryServiceProxy(connection, new ObjectName(domain + ".DIRECTORY SERVICE" + ":ID=" + "DIRECTORY SERVICE"));
		return dfsProxy;
	}

    /**
	 * Create a connection to Directory Service
	 */
	private IDirectoryFileSystemService createDSConnection( String dsFileName, String password ) throws Exception
	{
	    IDirElement element;
	    
	    // An empty password is treated the same as no password when the file is imported.
	    if (password!=null && password.length()==0)
	    {
	        password = null;
	    }
	    
//	  See if this exported from a management container
	    element = ContainerUtil.importConfiguration( new File(dsFileName), password, "MF_DIRECTORY_SERVICE" );
	    
	    // see if this wasn't exported as primary and see if it was backup
	    if (element == null)
	    {
	        element = ContainerUtil.importConfiguration( new File(dsFileName), password, "MF_BACKUP_DIRECTORY_SERVICE" );
	    }
	    
	    // If neither the primary nor the backup import finds an element, element is null and this
	    // line throws NullPointerException, which connect wraps as a connect failure.
	    IAttributeSet attrs = element.getAttributes();
	    String dsHostDirectory = (String)attrs.getAttribute("HOST_DIRECTORY");
	    String domainName = (String)attrs.getAttribute("DOMAIN_NAME");
	    Object o = attrs.getAttribute("FILE_SYSTEM_STORAGE");
	    
	    // A missing DOMAIN_NAME falls back to "Domain1", even though the message below says it is
	    // required; only FILE_SYSTEM_STORAGE is enforced.
	    if (domainName == null)
	    {
	        domainName = "Domain1";
	    }
	    
	    if (o == null)
	    {
	        throw new Exception("Bad Directory Service Configuration - must contain DOMAIN_NAME and FILE_SYSTEM_STORAGE.");
	    }
	    else if (!(o instanceof IAttributeSet))
	    {
	        throw new Exception("Bad Directory Service Configuration - FILE_SYSTEM_STORAGE must be an attribute set.");
	    }
	    
	    // the file system storage settings are an attribute set
	    IAttributeSet storageSet = (IAttributeSet)o;
	    String fsHostDirectory = (String)storageSet.getAttribute("HOST_DIRECTORY");
	    String pw = (String)storageSet.getAttribute("PASSWORD");
	    
	    Hashtable props = new Hashtable();
	    props.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
        if (fsHostDirectory != null)
        {
            props.put("FS_HOST_DIRECTORY_ATTRIBUTE", fsHostDirectory);
        }
        if (dsHostDirectory != null)
        {
            props.put("HOST_DIRECTORY_ATTRIBUTE", dsHostDirectory);
        }
	    
        // An empty storage password is left out, the same as a missing one.
        if (pw != null && pw.length()!=0)
        {
            props.put("PASSWORD", pw);
        }
	    
	    DirectoryServiceFactory factory = new DirectoryServiceFactory(props);
        
	    IDirectoryFileSystemService dfsProxy;
		// Marks this Directory Service as opened here, so that disconnect() will close it.
		m_isLocalDS = true;        
		dfsProxy = factory.createDirectoryService(domainName);     
		
		return dfsProxy;
	}
    
    
    /**
     * Used only as a liveness probe: the returned version number is not used, and any exception
     * becomes "csu-ping-failed" with the domain name.
     */
    private int pingDirectoryService(IDirectoryFileSystemService df) throws ConfigServiceException
    {
        try
        {
            int version = df.getDirectoryServiceVersion();
            return version;
        }
        catch (Exception e)
        {
            ConfigServiceException ex = new ConfigServiceException("csu-ping-failed", new Object[] {df.getDomain()}, e);
            throw ex;
        }
    }
    
    
    /**
     * Disconnect from the Directory Service. 
     */
    public void disconnect() throws ConfigServiceException
    {
        // Only a locally opened Directory Service is closed; a remote proxy is just dropped. If
        // close fails, the exception is thrown before m_configServer and m_server are released.
        if (m_dfs != null)
        {
            try
            {
                // we only want to close DS that were opened here
                if (m_isLocalDS)
                {
                    ((IDirectoryService)m_dfs).close();
                }
            }
            catch (Exception e)
            {
                throw new ConfigServiceException("csu-disconnect-failed", e);
            }
        }
        
        m_dfs = null;
        
        if (m_configServer != null)
        {
            m_configServer.close();
            m_configServer = null;
        }
        
        if (m_server != null)
        {
            m_server.disconnect();
            m_server = null;
        }
    }

    /** 
     *  getConfigServer
     */
    public IConfigServer getConfigServer()
    {
        return m_configServer;
    }

    /**
     *  getMBeanServer
     */
    public IRemoteMBeanServer getMBeanServer()
    {

        return m_server;
    }
    
    /** 
     *  Normal get return domain name of service.
     */
    public String getDomain()
    {
        return m_dfs.getDomain();
    }

    /**
     *  Normal get Directory Service reference
     */
    public IDirectoryFileSystemService getDirectoryService()
    {
        return m_dfs;
    }

    /**
	 * Repair any dangling Bean references
	 */
    public void repairDanglingBeanReferences() throws ConfigServiceException
	{
        checkConnected();

		try
		{
			// for repairReferences, we want to send the persist roots
			final String paths[] = 
			{ 
				"/mx", "/_MF", "/_MQQoPs", "/_MQACLs"
			};
			
			m_dfs.repairReferences(paths);
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("csu-repair-references-failed", e);
		}
	}

	/**
	 * Import bean from URL into the Directory at mx folder and return it
	 */
    public IConfigBean importBean(String URL, boolean overwrite) throws ConfigServiceException
    {
        checkConnected();

        try
        {
            String url = Util.name2Url(URL);
            
            // The identity is parsed from the URL first, so the type and name are known before the
            // full bean is parsed.
            IConfigBean bean = _importBean( url,  ConfigBeanDocument.parseIdentity(url), false, overwrite);
            commitTransaction();
            return bean;
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-import-bean-failed", new Object[] {URL}, e);
        }
    }

    
    /**
     *  Import bean from String and return it
     */
    public IConfigBean importBeanContent(String content, boolean overwrite) throws ConfigServiceException
    {
        checkConnected();

        try
        {
            IConfigBean bean;
            bean = _importBean( content, ConfigBeanDocument.parseIdentityContent(content), true, overwrite);
            commitTransaction();
            return bean;
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-import-bean-content-failed", e);
        }
    }
    
    
    /**
     * Parse the bean from a URL or from XML content, store it and set its meta attributes.
     */
    private final IConfigBean _importBean(String url, ConfigBeanDocument.ConfigBeanIdentity identity, boolean fromString, boolean overwrite) throws Exception
    {
    	final String name = identity.m_name;
        final String type = identity.m_typeName;
        final String version = identity.m_version;
                        
        boolean isDefault = false;
        boolean isFolderMetaData = false;
        boolean isListEntry = false;        
        
        // Authentication, authorization and partner types, except MF_AUTHENTICATION_SPI, are
        // folder-level metadata; for them the "_Default" suffix check never runs.
        if ((type.startsWith("MF_AUTHENTICATION") && !type.equals("MF_AUTHENTICATION_SPI")) || type.startsWith("MQ_AUTHORIZATION") || type.startsWith("PIM_PARTNER"))
        {
        	isFolderMetaData = true;
        } 
        else if (name.endsWith(DEFAULT_SUFFIX) && !type.equals("MF_FILE"))
        {        	
            isDefault = true;
        }
        
        // List-entry types are folder metadata too, but they do not get their own folder created
        // or meta attributes written on their parent.
        if( type.equals("MF_AUTHENTICATION_GROUP") || type.equals("MF_AUTHENTICATION_USER") || type.equals("MQ_AUTHORIZATION_ACL") 
        	|| type.equals("MQ_AUTHORIZATION_QOP") || type.equals("PIM_PARTNER") )
        {
        	isListEntry = true;
        } 
        
        // The name must contain '/' or lastIndexOf returns -1 and substring throws; for "/a" this
        // gives "" and then "/".
        String parentFolder = name.substring(0, name.lastIndexOf('/') );
        
        if ( parentFolder.length() == 0 )
        {
            parentFolder = "/";
        }
        
        // Keeps the immediate parent before the metadata case trims it one level higher; the meta
        // attributes below are written to this immediate parent.
        final String onlyParentFolder = new String(parentFolder);

        // this is for folder level meta data and not-list meta data (DS stores some of this on parent folder)
        if( isFolderMetaData )
        {
        	// For "/x/y/bean" the parent "/x/y" becomes "/x". A parent of "/" becomes "", which
        	// the length check below skips.
        	parentFolder = parentFolder.substring( 0, parentFolder.lastIndexOf('/'));                        
        }
        
        if (
        	(isFolderMetaData == false || (isFolderMetaData == true && isListEntry == false ) ) 
        	&& !m_configServer.pathExists(parentFolder) && parentFolder != null && parentFolder.length() > 0 )
        {
            m_configServer.createPath(parentFolder, true);
        }

        IConfigBean bean;
        
        HashMap typeAttrs = new HashMap();
        typeAttrs.put(TYPE, type);
        typeAttrs.put(CONFIG_VERSION, version);
        if (identity.m_productVersion != null)
        {
            typeAttrs.put(PRODUCT_VERSION, identity.m_productVersion);
        }

        if ( fromString )
        {
            bean = ConfigBeanDocument.parseContent(url, m_configServer, overwrite);
        }
        else
        {
            bean = ConfigBeanDocument.parse(url, m_configServer, overwrite);
        }
        
        // Folder-metadata beans get no TYPE or version attributes of their own; in the non-list
        // case these go on the parent folder instead.
        if ( !isFolderMetaData )
        {
            bean.setMetaAttributes(typeAttrs);
        }
        
        m_configServer.storeConfigElement(bean);

        // "_Default" beans and non-list folder metadata also stamp their type and version on the
        // parent folder. This runs after the store, so the parent already exists.
        if( (isFolderMetaData && isListEntry == false) || isDefault )
        {
            m_configServer.setMetaAttributes(onlyParentFolder, typeAttrs);
        }

        return bean; 
    }
    

	/**
	 * Import all the Config Beans from the configuration path.
	 */
    public void importBeanPath(String dirPath, boolean overwrite) throws ConfigServiceException
    {
        checkConnected();

        try
        {
            List beanPathIdentities = new ArrayList();
            
            // All identities are collected before anything is imported, so a missing path fails
            // before any bean is stored.
            _getBeanPathIdentities(dirPath, beanPathIdentities);
                                
			for (int i=0; i < beanPathIdentities.size(); i++)
			{
				Object[] obj = (Object[])beanPathIdentities.get(i);
				 
				// Each entry is an array of {identity, url}, built in _getBeanPathIdentities.
				_importBean((String)obj[1], (ConfigBeanDocument.ConfigBeanIdentity)obj[0], false, overwrite);
			}
        	
            commitTransaction();
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-import-bean-failed", new Object[] {dirPath}, e);
        }
    }
    
   /**
    * Traverse the bean path and create a list of identies
    * 
     * @param dirPath
     * @param beanPathIdentities
     * @throws Exception
     */
    private void _getBeanPathIdentities(String dirPath, List beanPathIdentities) throws Exception
    {
        File f = new File(dirPath);
                
        // A path given by the caller that does not exist is an error; nested entries come from
        // listFiles, so they always exist.
        if( !f.exists()  )
        {
            // there was an error with the file/dir
            throw new ConfigServiceException("csu-import-bean-file-not-found", new Object[] {dirPath});
        }
        
        File[] files;

        if( f.isDirectory() )
        {
            files = f.listFiles();
        }
        else
        {
            files = new File[1];
            files[0] = f; 
        }

        // listFiles returns null on an I/O error, and then this directory is silently skipped.
        if( files != null )
        {
            // grab all the non-directories first and then the directories otherwise you'll get 
            // dependency issues if directories are before xml files in list
            for( int i = 0; i < files.length; i++ )
            {
                if ( files[i].isFile() && files[i].toString().endsWith(".xml") )
                {
                	String url = Util.name2Url(files[i].toString());
                	
                	try
                	{
                		ConfigBeanDocument.ConfigBeanIdentity beanIdentity = ConfigBeanDocument.parseIdentity(url);
                		// XML files that do not parse as a config bean identity are silently left
                		// out of the import.
                		beanPathIdentities.add(new Object[] {beanIdentity, url});
                	}
                	catch (Exception e)
                	{
                		// parseIdentity failed, prabably because it is not a valid config bean
                	}
                	
                }
            }

           
            // Subdirectories are visited after all files at this level, so parent-level beans come
            // first in the import order.
            for( int i = 0; i < files.length; ++i )
            {
                
                if ( files[i].isDirectory() )
                {
                    _getBeanPathIdentities(files[i].toString(), beanPathIdentities);
                }
            }
        }
    }
    

    /**
	 * Get the Xmlized config bean for the name passed in
	 */
    public String exportBean(String name) throws ConfigServiceException
    {
        checkConnected();

        Util.validateConfigBeanName(name);
        
        IConfigBean bean = null; 
        
        try
        {
            // Any load failure is ignored and results in a null return, the same as for a missing
            // bean.
            IConfigElement config = m_configServer.loadConfigElement(name);
            
            if ( config instanceof IConfigBean  )
            {
            	bean = (IConfigBean)config;
            }
        }
        catch (Exception e){}
        
        // File beans are not exported as XML; null is returned for them.
        if( ( bean instanceof IConfigBeanFile) || ( bean == null ))
        {
            return null;
        }
        else
        {
            return m_configServer.exportConfigBean(bean); 
        }
    }

	/** 
	 *  void setSocketConnectTimeout(int timeout)
	 * 
	 *  used to set the timeout in seconds
	 */  
	public void setSocketConnectTimeout(int timeout){
		m_socketConnectTimeout = timeout;
	}
	
	/** 
	 *  int getSocketConnectTimeout()
	 */
	public int getSocketConnectTimeout(){
		return m_socketConnectTimeout;
	}
	
    /**
     * 
     * Get the Xmlized config bean for the name passed in
     */
    public String exportBean(String name, String fileName) throws ConfigServiceException
    {
    	ExportControl control = new ExportControl();
    	control.doFile = false;
    	control.doConfig = true;
    	return exportBean( name,  fileName, null, control); 
    }
    
    /**
     * 
     * Get the Xmlized config bean for the name passed in
     */
    private String exportBean(String name, String oldFileName, IFileExistHandler callBack, ExportControl control) throws ConfigServiceException
    {
    	String result = null;        
        
        // A null or empty target file name is rejected before the bean name is even checked.
        if( oldFileName == null || oldFileName.length() == 0)
        {
            throw new ConfigServiceException("csu-export-filename-invalid", new Object[] {name, oldFileName});
        }
        
        Util.validateConfigBeanName(name);

        InputStream input = null;
        IConfigElement ce = null;
        try
        {
        	ce = getConfigServer().loadConfigElement(name);
            // File elements are copied as raw content; a file with no content produces an empty
            // output file, not a skip.
            if( control.doFile && ce instanceof IConfigBeanFile )
            {
                input = ((IConfigBeanFile)ce).getInputStream();
                
                if( input == null )
                {
                	input = new ByteArrayInputStream(new byte[0]);
                }
            }
            else if ( control.doConfig && ce instanceof IConfigBean  )
            {
                // Config beans get ".xml" added to the target path; raw files keep their own name.
                oldFileName = oldFileName + ".xml";
                
                result = m_configServer.exportConfigBean((IConfigBean)ce);
                
                if ( result != null )
                {
	                input = new ByteArrayInputStream(result.getBytes("UTF-8"));
                }
            }
        }
        catch (Exception e){}
        
            
        // Load or export errors were swallowed above, so an unknown or filtered-out element is
        // skipped without error.
        if( input == null)
        {
        	// not an error to not know about the path or only care about files
        	return null;
        }
        
        try
        {
	        File f = new File(oldFileName);
	        
	        // before doing other stuff, check if this exists and what to so
	        if (f.exists() && callBack != null && control.replaceAll == false)
	        {
	            int status = callBack.fileExists( f, !control.single);
	            if (status == 0)
	            {
	            	// cancel the whole export
	            	control.cancel = true;
	            	return null;
	            }
	            else if (status == 1)
	            {
	            	// this one, skip
	            	return null;
	            }
	            else if (status == 3)
	            {
	            	// all others, replace automatically
	            	control.replaceAll = true;
	            }
	        }
	        
	        // A relative name with no parent gives null here, and the next line then throws; that
	        // is reported as a write failure.
	        File parent = f.getParentFile();
	        if (!parent.exists())
	        {
	        	parent.mkdirs();
	        }
	        
	        writeToFile(input, f);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-export-cant-write-file", new Object[] {name, oldFileName} , e);  
        }

        
        // Raw file exports return null even when they are written; only config bean exports return
        // their XML.
        return result;
    }
    
    /**
     * Walk the Path specified and get the xmlized bean's or individual beans.
     */
    public void exportBeanPath(String name, String dirPath) throws ConfigServiceException 
    {
    	exportBeanPath(name,  dirPath, null, true, false);
    }

    /**
     * Walk the Path specified and get the xmlized bean's or individual beans.
     */
    public void exportBeanPath(String name, String dirPath, IFileExistHandler callBack, final boolean doConfig, final boolean doFile) throws ConfigServiceException 
    {
    	// This ExportControl is not used; the overload called below builds its own.
    	ExportControl control = new ExportControl();
    	control.doConfig = doConfig;
    	control.doFile = doFile;
    	exportBeanPath(new String[] {name},  dirPath, callBack, doConfig, doFile);
    }

    /**
     * Walk the Path specified and get the xmlized bean's or individual beans.
     */
    public void exportBeanPath(String names[], String dirPath) throws ConfigServiceException 
    {
    	exportBeanPath(names,  dirPath, null, true, false);
    }

    /**
     * Walk the Path specified and get the xmlized bean's or individual beans.
     */
    public void exportBeanPath(String names[], String dirPath, IFileExistHandler callBack, final boolean doConfig, final boolean doFile) throws ConfigServiceException 
    {
        checkConnected();
    	ExportControl control = new ExportControl();
    	control.doConfig = doConfig;
    	control.doFile = doFile;
    	// single when one that is not a folder
    	control.single = names.length == 1 && !isFolder( names[0]);
    	exportBeanPath(names, dirPath, callBack,  control);
    }

    /**
     * Walk the Path specified and get the xmlized bean's or individual beans.
     */
    private void exportBeanPath(String names[], String dirPath, IFileExistHandler callBack, ExportControl control) throws ConfigServiceException 
    {
    	
        for( int i = 0; i < names.length; i++)
        {
        	if (control.cancel)
        	{
        		return;
        	}
            Map map = m_configServer.getMetaAttributes(names[i]);
            // Entries that have an element identity are beans and are exported directly;
            // everything else is walked as a folder.
            if (map != null && map.get("_ELEMENT_IDENTITY") != null)
            {
                // The target path is dirPath with the full bean path appended, so "/a/b" under
                // "out" becomes "out/a/b".
                exportBean(names[i], dirPath + names[i], callBack, control);
            }
            else
            {
                _exportBeanPath(names[i], dirPath, callBack, control);
            }
        }
    }
    
    /**
     * @param relPath
     * @param dirPath
     * @param callBack
     * @param control
     * @throws ConfigServiceException
     */
    private void _exportBeanPath(String relPath, String dirPath, IFileExistHandler callBack, ExportControl control) throws ConfigServiceException 
    {
        try
        {
            String names[] = listConfigElements(relPath);
            for( int i = 0; i < names.length; i++)
            {
            	if (control.cancel)
            	{
            		return;
            	}
            	// Folder names returned by listConfigElements end in '/', which is how they are
            	// told apart from elements here.
            	if (names[i].endsWith("/"))
            	{
            		String[] path = {names[i]};
            		exportBeanPath(path, dirPath, callBack, control);
            	}
            	else
            	{
            		exportBean(names[i], dirPath + names[i], callBack, control);
            	}
            }
        }
        catch(ConfigServiceException ce)
        {
            throw ce;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-export-cant-write-file", new Object[] {relPath, dirPath} , e);  
        }
    }
    
    private boolean isFolder(String path) throws ConfigServiceException
    {
    	checkConnected();
    	if ( path.equals("/"))
    	{
    		return true;
    	}
    	
    	// Lists the folders under the parent of path and checks whether path is one of them; for
    	// "/a/b" the prefix is "/a/".
    	String prefix = path.substring(0, path.lastIndexOf("/") + 1);
    	Set folders = m_configServer.listFolders( prefix);
    	
    	Iterator iter = folders.iterator();
    	while (iter.hasNext())
    	{
    		String temp = (String)iter.next();
    		if (temp.equals(path))
    		{
    			return true;
    		}
    	}
    	
		return false;
    }
    
    /**
     * Copy the input stream into the given file.
     */
    private void writeToFile(InputStream in, File toFile) throws ConfigServiceException
    {
    	FileOutputStream out = null;
    	try
    	{
    	    out = new FileOutputStream(toFile);
    	} catch (FileNotFoundException e)
    	{
    	    throw new ConfigServiceException("failed to create: " + toFile);
    	}
    
    	try
    	{
    	    // we copy in 4k blocks.
    	    byte[] buf = new byte[4096];
    
    	    int c = in.read(buf);
    	    while (c != -1)
    	    {
    	        out.write(buf, 0, c);
    	        c = in.read(buf);
    	    }
    	} catch (IOException e)
    	{
    	    throw new ConfigServiceException("failed during write of export file: " + toFile);
    	} finally
    	{
    	    try
    	    {
    	        // out is never null at this point, because a failed open returned earlier. Closing
    	        // still happens when the copy fails, but an error on close replaces the original
    	        // exception. The input stream is never closed here.
    	        if (out != null)
    	        {
    	            out.flush();
    	            out.close();
    	        }
    	    } catch (Exception e)
    	    {
    	        throw new ConfigServiceException("failed during close of export file: " + toFile);
    	    }
    	}
    }
    
    /**
     * Delete a complete config bean path
     */
    public void deleteBeanPath(String path) throws ConfigServiceException
    {
        checkConnected(); 

        deleteBeanPath(m_configServer, path);
        commitTransaction();
    }
   
    public void deleteBeanPath(IConfigServer server, String path) throws ConfigServiceException
    {
        try
        {
            _deleteBeanPath(server, path);
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-delete-bean-path-failed", new Object[] {path}, e);
        }
    }
    
    /**
     * Delete all the config elements along the path that are passed in
     * 
     * @param server
     * @param path
     * @throws Exception
     */
    private final void _deleteBeanPath(IConfigServer server, String path) throws Exception
    {
        // Elements are removed first, then subfolders recursively, then the folder itself, so each
        // folder is empty by the time it is deleted.
        server.removeConfigElements((String[])server.listConfigElements(path).toArray(new String[0]));
        
        Set folders = server.listFolders(path);
        
        Iterator folderIter = folders.iterator();
        
        while( folderIter.hasNext() )
        {
            String subPath = folderIter.next().toString();
            
            _deleteBeanPath(server, subPath);
        }
        
        server.deleteFolder(path);
    }

    /**
     * 
     * Get the Xmlized config bean for the container
     */
    public String exportContainerBootConfiguration(IConfigElement beanToWrite, final String descriptorPolicyPath) throws ConfigServiceException
    {
        checkConnected();
    	return m_configServer.exportContainerBootConfiguration(beanToWrite, descriptorPolicyPath);
    }

    /**
     * 
     * Get the Xmlized config bean for the container
     */
    public String exportDSBootConfiguration(IConfigElement beanToWrite) throws ConfigServiceException
    {
        checkConnected();
    	return m_configServer.exportDSBootConfiguration(beanToWrite);
    }
    
    /** 
     *  Delete the bean with the name passed in.
     */
    public void deleteBean(final String name) throws ConfigServiceException
    {
        checkConnected();

        Util.validateConfigBeanName(name);
        
        m_configServer.removeConfigElement( name);
        commitTransaction();
    }
    
    
    /**
     * Import IConfigTypes from the file specified.
     * 
     */
    public IConfigType[] importType(final String typeId, final String location, final boolean aggregate) throws ConfigServiceException
    {
        checkConnected();

        try
        {
            Collection types;
            Collection dsNames = new ArrayList();
            ConfigServer server = (ConfigServer)m_configServer;
            
            types = ConfigTypeDocument.parse(location, typeId, server, null);       
        
            for (Iterator iter = types.iterator(); iter.hasNext();)
            {
                IConfigType type = (IConfigType)iter.next();
                String typeName = type.getName();
                String typeVersion = type.getVersion();
                // When aggregate is false, a null entry is stored for each type, so the two arrays
                // stay the same length and in the same order.
                dsNames.add( aggregate ? ConfigTypeImpl.convertTypeName2DSName(typeName, typeVersion) : null);
            }

            IConfigType[] configTypes = (IConfigType[])types.toArray(new IConfigType[0]);
            String[] dsNameArray = (String[])dsNames.toArray(new String[0]);
                        
            server.storeConfigTypes(configTypes, dsNameArray);
            
            return configTypes;
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-import-type-failed", new Object[] {typeId}, e);
        }
    }
  


    /**
     * Import/augment IConfigTypes and include field property information from a properties file.
     * 
     */
 public void importTypeProperties(final String typeId, final String location, final String fieldPropertyFile) throws ConfigServiceException
 {
     checkConnected();

     try
     {
         Collection types;
         ConfigServer server = (ConfigServer)m_configServer;
         types = ConfigTypeDocument.parse(location, typeId, server, fieldPropertyFile);        

         for (Iterator iter = types.iterator(); iter.hasNext();)
         {
             IConfigType type = (IConfigType)iter.next();
             String typeName = type.getName();
             String typeVersion = type.getVersion();
             
             // Each type is stored on its own, always under its aggregate Directory Service name,
             // unlike importType.
             server.storeConfigTypes( new IConfigType[] {type}, 
                     new String[] {ConfigTypeImpl.convertTypeName2DSName(typeName, typeVersion) } );

         }

         return;
     }
     catch (ConfigServiceException e)
     {
         throw e;
     }
     catch (Exception e)
     {
         throw new ConfigServiceException("csu-import-type-failed", new Object[] {typeId}, e);
     }
 }
    
    /**
     * Create Initial Values from a properties or secrets file
     * 
     */
    public IConfigType importInitialValues(final String location) throws ConfigServiceException
    {
        checkConnected();

        try
        {
            IConfigType type = InitialValuesImpl.attach(m_configServer, location);
            String typeName = type.getName();
            String typeVersion = type.getVersion();
            
            ((ConfigServer)m_configServer).storeConfigType( type);
            return type;
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-import-type-failed", new Object[] {location}, e);
        }
    }
    
    /**
     * Create new secure/unsecure properties file at the given location, returns an interface to it
     * @param fileLocation file to be created
     * @param filePassword if null create unsecure properties file, otherwise secure file
     * @throws Exception
     */
    public IInitialValues createInitialValues(final String fileLocation, final String filePassword) throws Exception
    {
        return new InitialValuesImpl(fileLocation, filePassword, getConfigServer());                
    }
    
    /**
     * @param file handle to properties or secrets file
     * @return an interface to the file passed in
     * @throws Exception
     */
    public IInitialValues loadInitialValues(final File file) throws Exception
    {
        return new InitialValuesImpl(file, getConfigServer());                
    }
    
    /**
	 * Delete a ConfigType
	 */
    public void deleteType(final String typeID, final String version) throws ConfigServiceException
	{
        checkConnected();

        Util.validateConfigTypeName(typeID);
        ((ConfigServer)m_configServer).removeConfigType(typeID, version);
	}

   
	/**
	 * List the Children of this folder
	 * @param folder
	 * @return folder names ending with '/' followed by the config element names
	 * @throws ConfigServiceException
	 */
    public String[] listConfigElements(final String folder) throws ConfigServiceException
    {
        checkConnected();

        // Folder names go through the same validation as bean names.
        Util.validateConfigBeanName(folder);

        ArrayList resultList = new ArrayList();
 
        Set folderSet = m_configServer.listFolders(folder);
 
        Iterator iter = folderSet.iterator();
 
        while( iter.hasNext() )
        {
        	// dir's always have ending '/'
        	String dir = iter.next().toString();
            // Folders are listed first, with '/' added, and then the elements; callers rely on the
            // trailing '/' to recognise folders.
            resultList.add( dir + '/');
        }
 
        Collection childSet = m_configServer.listConfigElements( folder);
 
        iter = childSet.iterator();
 
        while( iter.hasNext() )
        {
            resultList.add( iter.next().toString() );
        }
 
        return (String[])resultList.toArray( new String[resultList.size()] );
    }
    
    /** 
     *    Import a buffer of XML into the config element specified by the path 
     */
    public void importFile(String name, String newContent, boolean aggregate) throws ConfigServiceException
    {
    	// Unlike the other mutators, this does not call checkConnected first.
    	ConfigHelper.importFile(  m_configServer, name,  newContent,  m_user,  aggregate);
    	commitTransaction();
    }

    /** 
     *  Dump the contents of the Directory Service by the name passed in.
     */
    public String dumpDirectoryService(final String name) throws ConfigServiceException
    {
        String ret;
        
        try
        {
            try
            {
                // Tries to export a whole directory first; if that fails, the name is retried as a
                // single element, and only a second failure is reported.
                ret =  ((IDirectoryAdminService)m_dfs).exportDirectoryToXML(name);
            } 
            catch (Exception e)
            {
                // fall back to exporting a single element, by its storage name or, as the config
                // beans are named, by its logical name (a container's element is its boot file)
                try
                {
                    ret =  ((IDirectoryAdminService)m_dfs).exportElementToXML(name);
                }
                catch (Exception e2)
                {
                    ret =  ((IDirectoryAdminService)m_dfs).exportElementToXML(m_dfs.logicalToStorage(name));
                }
            }
            return ret;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-dump-ds-failed", new Object[] {name}, e);
        }
    }
    
    /** 
     *  Dump the contents of the Directory Service by the name passed in to a file pass in.
     */
    public void dumpDirectoryService(final String name, final String filename) throws ConfigServiceException
    {
        String contents = dumpDirectoryService(name);
        
        try
        {
            Writer w = null;
            
            if( filename != null )
            {
                w = new FileWriter(filename);
            }
            else
            {
                // With no file name, output goes to System.out, which is flushed but left open.
                w = new PrintWriter(System.out);
            }
            
            w.write(contents);
            w.flush();
            if( filename != null )
            {
                w.close();
            }
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-dump-ds-failed", new Object[] {name}, e);
        }
    }

    /** 
     *  Seed the contents of the Directory Service given the file passed in.
     */
    public void seedDirectoryService(final String filename) throws ConfigServiceException
    {
        try
        {
            ((IDirectoryAdminService)m_dfs).importFromXML(readFile(filename));
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-seed-ds-failed", new Object[] {filename}, e);
        }
    }
    
    /**
     * Read the whole file into a string.
     */
    private String readFile(final String filename) throws Exception
    {
        BufferedReader reader = null;
        StringWriter writer = null;
        
        try
        {
            reader = new BufferedReader( new FileReader(filename));
            writer = new StringWriter();
            
            char[] cbuf = new char[1024];
            
            int n = reader.read(cbuf, 0, 1024);
            while( n != -1 )
            {
                writer.write(cbuf, 0, n);
                n = reader.read(cbuf, 0, 1024);
            }
            
            return writer.toString();
        }
        catch (Exception e)
        {
            // The cause's message is appended with no separator, and the original exception is not
            // kept.
            throw new Exception("Error reading file: " + filename + e.getMessage());
        }
        finally
        {
            try
            {
                // If the FileReader could not be opened, reader and writer are null here; the
                // resulting NullPointerException is swallowed.
                reader.close();
                writer.close();
            }
            catch (Exception e)
            {}
        }
    }
    
    /**
     * Set the working directory.
     * 
     */
    public void setDSHandlerWorkspace(final String workspacePath) throws ConfigServiceException
    {
        try
        {
            IDirElement element = ElementFactory.createElement( "/workspace/mapping/EclipseMap", "Eclipse_Map", "1.0");
            IAttributeSet attr = element.getAttributes();
            attr.setStringAttribute( "ECLIPSE_WORKSPACE_DISK_LOCATION", workspacePath);
            m_dfs.createFSElement( element);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException( "csu-set-workspace-failed", new Object[] {workspacePath}, e);
        }
    }
    
    /**
     * Add a new plugin.
     * @param pluginName
     * @param configPluginFactory
     * @param runtimePluginFactory
     * @param pluginFactoryClasspath
     * @throws ConfigServiceException
     */
    public void addPlugin(String pluginName, String configPluginFactory, String runtimePluginFactory, String pluginFactoryClasspath) throws ConfigServiceException
    {
        try
        {
            String path = "/_MFLibrary/plugins/" + pluginName;
            // The plugin element lives at "/_MFLibrary/plugins/<pluginName>"; deletePlugin uses
            // the same path.
            IDirElement element = ElementFactory.createElement( path, "MF_PLUGIN", "1.0", false);
            IAttributeSet attr = element.getAttributes();
            if( configPluginFactory != null )
            {
                attr.setStringAttribute( "CONFIG_PLUGIN_FACTORY_CLASS", configPluginFactory);
            }
            if( runtimePluginFactory != null )
            {
                attr.setStringAttribute( "RUNTIME_PLUGIN_FACTORY_CLASS", runtimePluginFactory);
            }
            if( pluginFactoryClasspath != null )
            {
                attr.setStringAttribute( "PLUGIN_FACTORY_CLASSPATH", pluginFactoryClasspath);
            }
            // doneUpdate() is called so that the finished element can be passed to setElements.
            IBasicElement[] ibe = new IBasicElement[] {element.doneUpdate()};
            String[] paths = new String[] {path};
            ((IDirectoryAdminService)m_dfs).setElements( ibe, paths, null );
        }
        catch (Exception e)
        {
            throw new ConfigServiceException( "csu-add-plugin-failed", new Object[] {pluginName}, e);
        }
        
    }
    
    /**
     * Delete plugin
     */
    public void deletePlugin(String pluginName) throws ConfigServiceException
    {
        try
        {
            String path = "/_MFLibrary/plugins/" + pluginName;
            ((IDirectoryAdminService)m_dfs).deleteElement( path, null);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException( "csu-delete-plugin-failed", new Object[] {pluginName}, e);
        }
    }
    
    /**
     * Make sure we are already connected.
     * @throws ConfigServiceException
     */
    private void checkConnected() throws ConfigServiceException
    {
        // Connection is judged only by m_configServer; methods that use m_dfs directly, such as
        // the dump, seed and plugin methods, skip this check.
        if( m_configServer == null )
            throw new ConfigServiceException( "csu-not-connected" );
    }
    
    /**
     * Disconnect when the object is garbage collected.
     * @throws Throwable
     */
    protected void finalize() throws Throwable
    {
        // An exception thrown from disconnect during finalization is ignored by the JVM.
        disconnect();
    }
    
    /**
     * Hook for subclasses to commit changes; does nothing here.
     * @throws ConfigServiceException 
     */
    protected void commitTransaction() throws ConfigServiceException
    {
    }
    
    /**
     * Shared mutable state for one export run. replaceAll and cancel are set by the file-exists
     * callback's answers and read by later steps of the same run.
     */
    private class ExportControl
    {
    	boolean doConfig = true;
    	boolean doFile = false;
    	boolean replaceAll = false;
    	boolean cancel = false;
        boolean single = false;
    }
}
