/*
 * Upgrades stored configuration elements of several types so that they reach release "105". Each
 * public upgrade method handles one element type. Most of them run doVersionedUpgrade, which
 * chains registry upgraders by reflection, and then reset archive names or host-specific paths.
 * They write the element's delta back through m_upgradeEnv.dsFileSystem and then call
 * m_utils.fixProductAndReleaseVersion on the element's name. Template elements usually have their
 * subclassed elements upgraded first, through a recursive call. The broker and cluster version
 * passes store a transaction in m_upgradeEnv.m_curTransaction for the length of their calls and
 * clear it in a finally block.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Each public upgrade method takes one element, saves its changes itself, and returns a message to
 * report, or null when there is nothing to report.
 */
public class TypedConfigUpgrade implements IMigrationProcess
{
    /**
     * Shared environment that supplies the directory file system and admin handles, the upgrade
     * and container properties, the debug flag and the shared m_curTransaction slot.
     */
    UpgradeEnv m_upgradeEnv = null;
    /**
     * Helper taken from the environment in the constructor; all version fixes and path rewrites go
     * through it.
     */
    Utils m_utils = null;
    /**
     * Folder of config type elements; getInitialValue appends the release version, a slash and the
     * type name to it.
     */
    private static String CONFIG_TYPE_DIRECTORY = "/mx/configTypes/";
    /**
     * Attribute of a config type element whose text holds each default value between tags named
     * after the attribute.
     */
    private static String INITIAL_VALUES_ATTR = "initialValues";

  
    /**
     * Parameter types that getMethod uses to find "upgrade"+type on an IVersionedConfigUpgrade, so
     * every such method must take exactly (IDirElement, UpgradeEnv).
     */
    private Class[] UPGRADE_METHOD_SIGNATURE =
    {
        IDirElement.class, UpgradeEnv.class
    };
    
    /**
     * upgradeEnv must not be null, because its Utils are fetched here at once.
     */
    public TypedConfigUpgrade(UpgradeEnv upgradeEnv)
    {
        super();
        m_upgradeEnv = upgradeEnv;
        m_utils = m_upgradeEnv.getUtils();
    }


    /**
     * Finds the registered upgrader for fromVersion and invokes its "upgrade"+type method
     * reflectively. It then recurses with the version that upgrader reports, until an upgrader
     * reports "105", and joins the messages with Utils.addToUpgradeMessage. For example, if the
     * upgrader for version A reports B, and the one for B reports "105", there are two calls and
     * two messages merged. A version with no upgrader throws; an upgrader without the method makes
     * getMethod throw NoSuchMethodException.
     */
    private String doVersionedUpgrade(IDirElement element, String fromVersion, String type) throws Exception
    {
        IVersionedConfigUpgrade upgrader =
            UpgradeRegistry.getConfigUpgrade(fromVersion);
        
        String msg = null;
        
        if (null == upgrader)
            throw new Exception("Unable to find a config upgrade method for type"+type+" for version "+fromVersion);
        
        // The method name comes from the type, for example "upgradeMF_CONTAINER" for type
        // "MF_CONTAINER".
        Method m = upgrader.getClass().getMethod("upgrade"+type,UPGRADE_METHOD_SIGNATURE);
       
        // The upgrader changes the element in memory; the caller still has to save it with
        // doneUpdate.
        msg = (String) m.invoke(upgrader,new Object[]
                    {element, m_upgradeEnv});
        
        // "105" is the only version that stops the chain, so the registry must have an upgrader
        // for every intermediate version that is reported.
        if (! upgrader.getUpgradedReleaseVersion().equals("105"))
        {
            msg = Utils.addToUpgradeMessage(msg, 
        			doVersionedUpgrade(element, upgrader.getUpgradedReleaseVersion(), type));
        }

        return msg;
    }

    /**
     * Always runs the versioned chain, so the element must not already be at "105", because that
     * version is never used as a starting point here.
     */
    public String upgradeMF_AGENT_MANAGER(IDirElement element) throws Exception
    {
        String msg = doVersionedUpgrade(element, element.getIdentity().getReleaseVersion(), "MF_AGENT_MANAGER");
        
        // Leaves the archive name alone when the value is inherited from a template.
        setArchiveName(element, "ARCHIVE_NAME","MF/8.5/MFmanager.car");
        // The delta is saved before the version fix, which works from the element's name rather
        // than from this in-memory object.
        m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) element.doneUpdate());
        m_utils.fixProductAndReleaseVersion(element.getIdentity().getName());
        return msg;
    }


    /**
     * Unlike most types, an element already at "105" skips the versioned chain but still has its
     * host directory rewritten and saved.
     */
    public String upgradeMF_BACKUP_DIRECTORY_SERVICE(IDirElement element) throws Exception
    {
        String msg = null;
        // Captured before any upgrade, so the checks further down test the original stored
        // version, not the upgraded one.
        String releaseVersion = element.getIdentity().getReleaseVersion();
        
        if (! releaseVersion.equals("105"))
        {
            msg = doVersionedUpgrade(element, releaseVersion, "MF_BACKUP_DIRECTORY_SERVICE");
        }
        
        //get host directory from container config
        //a) container.name
        String containerName = (String) m_upgradeEnv.getProp("container.name");
        
        String dir = null;
        
        if (containerName != null)
        {
            dir = (String) m_upgradeEnv.getContainerProp(containerName, "host.directory");
        }
        
        if (dir != null)
        {
            m_utils.fixHOST_DIRECTORY(element, dir);
        }
                
        m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) element.doneUpdate());
        
        // The version fix is needed only when the chain ran; an element that was already at "105"
        // is just saved.
        if (! releaseVersion.equals("105"))
        {
            m_utils.fixProductAndReleaseVersion(element.getIdentity().getName());
        }
        
        return msg;
    }


    /**
     * Runs the versioned chain, points HOST_DIRECTORY at the ds.working.dir property when it is
     * set, saves, and fixes the version of the service and of its replication connections element.
     */
    public String upgradeMF_DIRECTORY_SERVICE(IDirElement element) throws Exception
    {
        String msg = doVersionedUpgrade(element, element.getIdentity().getReleaseVersion(), "MF_DIRECTORY_SERVICE");
        
        String path = (String) m_upgradeEnv.getProp("ds.working.dir");
        
        if (path != null)
        {
            m_utils.fixHOST_DIRECTORY(element, path);
        }
        m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) element.doneUpdate());

          m_utils.fixProductAndReleaseVersion(element.getIdentity().getName());
          
          // Either the reference map or the replication reference may be missing; in that case
          // only the service's own version is fixed.
          IAttributeSet attrSet = (IAttributeSet)element.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
          
          if (attrSet != null)
          {
              Reference repConnRef = (Reference)attrSet.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
              
              if (repConnRef != null)
                  m_utils.fixProductAndReleaseVersion(repConnRef.getElementName());
          }

          if (m_upgradeEnv.isDEBUG()) System.out.println("Done upgrading MF_DIRECTORY_SERVICE "+element.getIdentity().getName());
          return msg;
      }


    /**
     * A container already at "105" only has its cache and log paths reset. Otherwise its
     * subclassed elements are upgraded first, then the container goes through the chain, path,
     * archive, search path and command line steps, is saved, and has its version fixed.
     */
    public String upgradeMF_CONTAINER(IDirElement element) throws Exception
    {
        IElementIdentity id = element.getIdentity();
        
    	if (m_upgradeEnv.isDEBUG()) System.out.println("TypedConfigUpgrade.upgradeMF_CONTAINER upgrading "+id.getName());
  	
        	
        // already at the current release: only the container paths are fixed up
        if (id.getReleaseVersion().equals("105"))
        {
            // The early return saves the path change and yields null, skipping archive names and
            // the search path.
            upgradeContainerPaths(element);
            m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) element.doneUpdate());
            return null;
        }


        // For a template, each subclassed element is loaded writable and upgraded by the same
        // method before the template itself. A child already at "105" takes the paths-only branch.
        if (element.isTemplate())
        {
            String[] subclassed = element.getSubclassedList();
            
            for (int i=0; i < subclassed.length; ++i)
            {
                IDirElement dirElement = m_upgradeEnv.dsFileSystem.getFSElement(subclassed[i], true, true);
	
                upgradeMF_CONTAINER(dirElement);
            }
        }    
        // The chain starts from the identity's current version, which the recursion above does not
        // change for the template itself.
        String msg = doVersionedUpgrade(element, element.getIdentity().getReleaseVersion(), "MF_CONTAINER");
        
	if (m_upgradeEnv.isDEBUG()) System.out.println("TypedConfigUpgrade.upgradeMF_CONTAINER ID after doVersionedUpgrade "+element.getIdentity().getName());
	
        upgradeContainerPaths(element);
	
	if (m_upgradeEnv.isDEBUG()) System.out.println("TypedConfigUpgrade.upgradeMF_CONTAINER ID after upgradeContainerPaths "+element.getIdentity().getName());
        
	// Each archive name is replaced only when the element sets it itself or has none; values
	// inherited from a template stay.
	setArchiveName(element, "ARCHIVE_NAME", "MF/8.5/MFcontainer.car");
	setArchiveName(element, "ACTIONAL_SDK_ARCHIVE_NAME","MF/8.5/actional-sdk.jar");
	setArchiveName(element, "ACTIONAL_PLUGMAKER_ARCHIVE_NAME","MF/8.5/actional-plugmaker.jar");
        // A non-default search path is kept, and the message explaining why is added to the
        // result.
        msg =  Utils.addToUpgradeMessage(msg, setArchiveSearchPath(element, "sonicfs:///Archives"));
        
        //cmdLineEnabled issue
        checkCLI(element);

	// All in-memory changes above, including any COMMAND_LINE removal, reach the store only
	// through this one delta.
	m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) element.doneUpdate());

	if (m_upgradeEnv.isDEBUG()) System.out.println("TypedConfigUpgrade.upgradeMF_CONTAINER ID after updateFSElement "+element.getIdentity().getName());
	
        m_utils.fixProductAndReleaseVersion(element.getIdentity().getName());
        
	return msg;
    }


    /**
     * Upgrades subclassed elements of a template first, then runs the chain. Only an element
     * without a super element gets the new archive name, so derived elements keep inheriting the
     * template's value.
     */
    public String upgradeMF_ACTIVATION_DAEMON(IDirElement element) throws Exception
    {
    	if (element.isTemplate())
    	{
    		String[] subclassed = element.getSubclassedList();
    		
    		for (int i=0; i < subclassed.length; ++i)
    		{
    			IDirElement dirElement = m_upgradeEnv.dsFileSystem.getFSElement(subclassed[i], true, true);
    			
    			upgradeMF_ACTIVATION_DAEMON(dirElement);
    		}
    	}
    	
    	String msg = doVersionedUpgrade(element, element.getIdentity().getReleaseVersion(), "MF_ACTIVATION_DAEMON");
    	
    	// A null super element name means the element does not derive from a template.
    	if (element.getSuperElementName() == null)
    	{
    		setArchiveName(element, "ARCHIVE_NAME", "MF/8.5/MFdaemon.car");
    	}
    	
    	m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) element.doneUpdate());
    	
        m_utils.fixProductAndReleaseVersion(element.getIdentity().getName());
        
    	return msg;
    }


    public String upgradeMF_COLLECTION_MONITOR(IDirElement element) throws Exception
     {
         String msg = doVersionedUpgrade(element, element.getIdentity().getReleaseVersion(), "MF_COLLECTION_MONITOR");
         
         setArchiveName(element, "ARCHIVE_NAME", "MF/8.5/MFmonitor.car");
         m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) element.doneUpdate());
         m_utils.fixProductAndReleaseVersion(element.getIdentity().getName());
         return msg;
     }

    /**
     * Returns null without saving when the cluster is already at "105"; otherwise upgrades its
     * subclassed elements, runs the chain, saves, and fixes the versions of the cluster and its
     * referenced elements.
     */
    public String upgradeMQ_CLUSTER(IDirElement element) throws Exception
    {
        String msg = null;
        
        if (element.getIdentity().getReleaseVersion().equals("105"))
        {
            return msg;
        }
        
    	if (element.isTemplate())
    	{
    		String[] subclassed = element.getSubclassedList();
    		
    		for (int i=0; i < subclassed.length; ++i)
    		{
    			IDirElement dirElement = m_upgradeEnv.dsFileSystem.getFSElement(subclassed[i], true, true);
    			
    			upgradeMQ_CLUSTER(dirElement);
    		}
    	}
    	
    	msg = doVersionedUpgrade(element, element.getIdentity().getReleaseVersion(), "MQ_CLUSTER");

        // The cluster delta is saved before upgradeClusterVersions opens its own shared
        // transaction.
        m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) element.doneUpdate());

    	//now upgrades versions
    	
    	upgradeClusterVersions(element);

    	return msg;
    }


    /**
     * A broker at "105" gets only its broker and database paths rewritten, in a transaction of its
     * own. Otherwise subclassed elements are upgraded first. The broker then runs the chain, SSL
     * paths, control number and archive steps and is committed in one transaction, followed by its
     * cluster and its referenced elements.
     */
    public String upgradeMQ_BROKER(IDirElement element) throws Exception
     {
        String msg = null;
        // Local transaction, separate from the shared m_upgradeEnv.m_curTransaction that
        // upgradeBrokerVersions uses later.
        IDSTransaction m_curTransaction = null;
	    String releaseVersion = element.getIdentity().getReleaseVersion();
    
	    // The path rewrite and its save are grouped in one executed transaction, so this branch
	    // never calls fixProductAndReleaseVersion.
	    if (releaseVersion.equals("105"))
	    {
            m_curTransaction = m_upgradeEnv.dsFileSystem.createTransaction();
            m_utils.upgradeBrokerAndDBPaths(element);
            m_curTransaction.addUpdateElement((IDeltaDirElement) element.doneUpdate());
            m_upgradeEnv.dsFileSystem.executeTransaction(m_curTransaction);
	        return msg;
	    }
	    else
	    {
	        if (m_upgradeEnv.isDEBUG()) System.out.println("ConfigUpgrade.upgradeBrokerInstance, broker == "+element.getIdentity().getName());
	    }

	    
	    if (element.isTemplate())
        {
            String[] subclassed = element.getSubclassedList();
            
            for (int i=0; i < subclassed.length; ++i)
            {
                IDirElement dirElement = m_upgradeEnv.dsFileSystem.getFSElement(subclassed[i], true, true);
                
                upgradeMQ_BROKER(dirElement);
            }
        }

	    // Created before the chain runs but given the broker's delta only after every in-memory
	    // change, then executed once.
	    m_curTransaction = m_upgradeEnv.dsFileSystem.createTransaction();
	    
    	msg = doVersionedUpgrade(element, releaseVersion, "MQ_BROKER");
    
        upgradeBrokerPaths(element);
        
        IAttributeSet prodInfo = (IAttributeSet)element.getAttributes().getAttribute("PRODUCT_INFORMATION");
        
        if (prodInfo != null)
        {
            // A locally set control number is replaced by the sonic.mq.controlNumber property; one
            // inherited from a template is left so that the template's value still applies.
            if (! prodInfo.getAttributeMetaData("CONTROL_NUMBER").isFromTemplate())
            {
                prodInfo.setStringAttribute("CONTROL_NUMBER", (String) m_upgradeEnv.getProp("sonic.mq.controlNumber"));
                
                if (m_upgradeEnv.isDEBUG())
                {
                    System.out.println("Changed the broker control number to "+m_upgradeEnv.getProp("sonic.mq.controlNumber"));
                }
            
            }
        }
        
        // Only a broker that does not derive from a template gets the new archive name.
        if (element.getSuperElementName() == null)
        {
        	if (m_upgradeEnv.isDEBUG()) System.out.println("Super element name for "+element.getIdentity().getName()+" was null");
    	    setArchiveName(element, "ARCHIVE_NAME", "MQ/8.5/MQbroker.car");
        }
    
        m_curTransaction.addUpdateElement((IDeltaDirElement) element.doneUpdate());
        m_upgradeEnv.dsFileSystem.executeTransaction(m_curTransaction);
        
        // Read after the broker commit. A cluster whose stored version is already "105" makes
        // upgradeMQ_CLUSTER return at once.
        String clusterId = findCluster(element);
        
        if (clusterId != null)
        {
            IDirElement cluster = m_upgradeEnv.dsFileSystem.getFSElement(clusterId, true);

            upgradeMQ_CLUSTER(cluster);
        }
        
        // Runs last, after the broker and its cluster have been saved.
        upgradeBrokerVersions(element);
        
    	return msg;
    }
    
    /**
     * Upgrades subclassed elements of a template first, runs the chain, and sets the archive name
     * only when there is no super element. It then saves the element and fixes its version.
     */
    public String upgradeMF_LOGGER(IDirElement element) throws Exception
    {
   
    	if (m_upgradeEnv.isDEBUG()) System.out.println("ConfigUpgrade.upgradeLoggerConfig, logger == "+element.getIdentity().getName());
    	 
    	if (element.isTemplate())
    	{
    		String[] subclassed = element.getSubclassedList();
    		
    		for (int i=0; i < subclassed.length; ++i)
    		{
    			IDirElement dirElement = m_upgradeEnv.dsFileSystem.getFSElement(subclassed[i], true, true);
    			
    			upgradeMF_LOGGER(dirElement);
    		}
    	}
    	
    	String msg = doVersionedUpgrade(element, element.getIdentity().getReleaseVersion(), "MF_LOGGER");
    	
    	if (element.getSuperElementName() == null)
    	{
    		if (m_upgradeEnv.isDEBUG()) System.out.println("Super element name for "+element.getIdentity().getName()+" was null");
    		setArchiveName(element, "ARCHIVE_NAME", "MF/8.5/MFlogger.car");
    	}
    	m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) element.doneUpdate());

        m_utils.fixProductAndReleaseVersion(element.getIdentity().getName());
    	
    	return msg;
    }
    
    /**
     * Does not use the versioned chain. It fixes the view versions, sets ARCHIVE_NAME outright
     * (even a template-inherited value), and saves. It then deletes the controlNumber parameter of
     * every database service used by one of the container's service instances. Always returns
     * null.
     */
    public String upgradeXQ_CONTAINER(IDirElement element) throws Exception
    {
        String id = element.getIdentity().getName();
        
        fixProductVersion(id);
        
        IAttributeSet attrs = element.getAttributes();
        
        attrs.setStringAttribute("ARCHIVE_NAME", "ESB/8.5/ESBcontainer.car");
        
        m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) element.doneUpdate());
        
        // fix up service instances
        String path = m_upgradeEnv.dsFileSystem.logicalToStorage(element.getIdentity().getName());
        
        // The container is read again through the admin interface at its storage path, after the
        // save above, to reach its services map.
        IDirElement container = m_upgradeEnv.dsAdmin.getElement(path, false);
        
        IAttributeSet attrSet = container.getAttributes();
        
        attrSet = (IAttributeSet)attrSet.getAttribute("services");
        
        if (attrSet != null)
        {
            Collection serviceInstances = attrSet.getAttributes().values();
            
            for (Iterator iter = serviceInstances.iterator(); iter.hasNext();)
            {
                IAttributeSet instance = (IAttributeSet)iter.next();
               
                String serviceRef = (String) instance.getAttribute("service_ref");
                
                // A service instance whose service element is not found under /xqServices/ is
                // skipped.
                IDirElement service = m_upgradeEnv.dsAdmin.getElement("/xqServices/"+serviceRef, true);
                
                if (service != null)
                {
                    String typeRef = (String) service.getAttributes().getAttribute("type_ref");
                    
                    // Only services of type DatabaseServiceType are changed; each one is saved on
                    // its own through dsAdmin.setElement.
                    if (typeRef.equals("DatabaseServiceType"))
                    {
                        IAttributeSet params = (IAttributeSet)service.getAttributes().getAttribute("params");
                        
                        params.deleteAttribute("controlNumber");
                        
                        m_upgradeEnv.dsAdmin.setElement(service.doneUpdate(), null);
                    }
                }
            }
        }
        

        return null;
    }
    

    /**
     * Fixes the versions of the broker and of each element it references locally. A reference
     * inherited from a template is skipped, leaving those elements to the template's own pass. The
     * transaction stays in the shared environment slot until it is executed at the end, and the
     * finally block clears the slot even when a step throws.
     */
    void upgradeBrokerVersions(IDirElement element) throws Exception
    {
        m_upgradeEnv.m_curTransaction = m_upgradeEnv.dsFileSystem.createTransaction();
        
        try
        {        	
            String id = element.getIdentity().getName();
           
            String path = id.substring(0, id.lastIndexOf("/"));
            
            IAttributeSet attrSet = element.getAttributes();

            m_utils.fixProductAndReleaseVersion(element.getIdentity().getName());
            // The broker is expected to have a CONFIG_ELEMENT_REFERENCES map; each reference
            // inside it may be absent.
            IAttributeSet refMapAttr = (IAttributeSet)attrSet.getAttribute("CONFIG_ELEMENT_REFERENCES");
            
            Reference ref = (Reference)refMapAttr.getAttribute("ROUTING_CONFIG_ELEMENT_REF");
            
            if (ref != null && ! refMapAttr.getAttributeMetaData("ROUTING_CONFIG_ELEMENT_REF").isFromTemplate())
            {
            	IDirElement routingConfig = m_upgradeEnv.dsFileSystem.getFSElement(ref.getElementName(), true, true);
           
            	IAttributeSet routesAttr = (IAttributeSet)routingConfig.getAttributes().getAttribute("ROUTES");
            	
            	if (routesAttr == null)
            	{
            		// A missing ROUTES set is created so that the metadata lookup below has an
            		// attribute to inspect.
            		routesAttr = routingConfig.getAttributes().createAttributeSet("ROUTES");
            	}
            	
            	if (! routingConfig.getAttributes().getAttributeMetaData("ROUTES").isFromTemplate())
            	{
            		// Each route is version-fixed only when the ROUTES set belongs to the routing
            		// config itself; the routing config's own version is fixed either way.
            		for (Iterator routesIter = routesAttr.getAttributes().values().iterator(); routesIter.hasNext();)
            		{
            			Reference route = (Reference)routesIter.next();
            			m_utils.fixProductAndReleaseVersion(route.getElementName());
            		
            		}
            	}
            	m_utils.fixProductAndReleaseVersion(routingConfig.getIdentity().getName());
            }
        	    
        	
        	ref = (Reference)refMapAttr.getAttribute("QUEUE_CONFIG_ELEMENT_REF");
        	
        	if (ref != null && ! refMapAttr.getAttributeMetaData("QUEUE_CONFIG_ELEMENT_REF").isFromTemplate())
        	{
        		m_utils.fixProductAndReleaseVersion(ref.getElementName());
        	}
        	
            ref = (Reference)refMapAttr.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
            
            if (ref != null && ! refMapAttr.getAttributeMetaData("REPLICATION_CONNECTIONS_ELEMENT_REF").isFromTemplate())
            {
            	m_utils.fixProductAndReleaseVersion(ref.getElementName());
            }
            
            ref = (Reference)refMapAttr.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
            
            if (ref != null && ! refMapAttr.getAttributeMetaData("ACCEPTOR_CONFIG_ELEMENT_REF").isFromTemplate())
            {
            	// The acceptor config, its acceptors, and the protocols and URL elements of any
            	// direct acceptors are all gathered and then version-fixed one by one.
            	Vector v = upgradeAcceptorConfig(m_upgradeEnv.dsFileSystem.getFSElement(ref.getElementName(), true, true));
            	
            	for (int i=0; i < v.size(); ++i)
            	{
            		IDirElement acceptor = (IDirElement)v.get(i);
            	
            		m_utils.fixProductAndReleaseVersion(acceptor.getIdentity().getName());
            	}
            	
            }
        	
            ref = (Reference)refMapAttr.getAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
            
            if (ref != null && ! refMapAttr.getAttributeMetaData("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF").isFromTemplate())
            {
            	m_utils.fixProductAndReleaseVersion(ref.getElementName());
            }
            
            m_upgradeEnv.dsFileSystem.executeTransaction(m_upgradeEnv.m_curTransaction);
        }
        
        finally 
        {
            m_upgradeEnv.m_curTransaction = null;
        }
    }
    
    /**
     * Collects, depth first, the acceptor config itself, each acceptor, and for MQ_ACCEPTOR_DIRECT
     * acceptors each protocol and each URL element in DIRECT_URL_MAP. The vector starts with the
     * config, and each acceptor is followed by its protocols and URLs. A URL element without an
     * AUTHENTICATION set gets an empty one, saved at once.
     */
    private Vector upgradeAcceptorConfig(IDirElement acceptorConfig) throws Exception
    {
    	Vector elements = new Vector();
    	
    	elements.add(acceptorConfig);
    	
    	// The config must contain an ACCEPTORS set; the PROTOCOLS and DIRECT_URL_MAP sets below
    	// may be missing.
    	IAttributeSet acceptorsAttr = (IAttributeSet)acceptorConfig.getAttributes().getAttribute("ACCEPTORS");
    	
		for (Iterator iter = acceptorsAttr.getAttributes().values().iterator(); iter.hasNext();)
		{
			Reference ref = (Reference)iter.next();
			
			String acceptorElementName = ref.getElementName();
		
			IDirElement acceptor = m_upgradeEnv.dsFileSystem.getFSElement(acceptorElementName, true, true);
						
            if (m_upgradeEnv.isDEBUG()) System.out.println("ConfigUpgrade.upgradeDirectURLS upgrading release version of "+
                acceptorElementName);
			
			elements.add(acceptor);
			
			// Only direct acceptors own protocol and URL elements that need gathering.
			if (acceptor.getIdentity().getType().equals("MQ_ACCEPTOR_DIRECT"))
			{
				IAttributeSet protoAttr = (IAttributeSet)acceptor.getAttributes().getAttribute("PROTOCOLS");
				
				if (protoAttr != null)
				{
					for (Iterator protoIter = protoAttr.getAttributes().values().iterator(); protoIter.hasNext();)
					{
					    Reference protoRef = (Reference)protoIter.next();
					    
					    IDirElement proto = m_upgradeEnv.dsFileSystem.getFSElement(protoRef.getElementName(), true, true);
						
		                if (m_upgradeEnv.isDEBUG()) System.out.println("ConfigUpgrade.upgradeDirectURLS upgrading release version of "+
		                    protoRef.getElementName());

		                elements.add(proto);
		                
					    IAttributeSet urlMap = (IAttributeSet)proto.getAttributes().getAttribute("DIRECT_URL_MAP");
					    
					    if (urlMap != null)
					    {
						    for (Iterator urlIter = urlMap.getAttributes().values().iterator(); urlIter.hasNext();)
						    {
							    Reference urlRef = (Reference)urlIter.next();
							    
							    // This lookup passes two arguments, unlike the three-argument
							    // getFSElement calls for acceptors and protocols.
							    IDirElement urlElement = m_upgradeEnv.dsFileSystem.getFSElement(urlRef.getElementName(), true);
							
				                if (m_upgradeEnv.isDEBUG()) System.out.println("ConfigUpgrade.upgradeDirectURLS upgrading release version of "+
				                    urlRef.getElementName());
				                
				                elements.add(urlElement);

                                if (urlElement.getAttributes().getAttribute("AUTHENTICATION") == null)
                                {
                                    if (m_upgradeEnv.isDEBUG())
                                    {
                                        System.out.println("ConfigUpgrade.upgradeAcceptorsElement adding AUTHENTICATION attribute set");
                                    }

                                    // Each URL element missing the set is saved right away,
                                    // outside any transaction.
                                    urlElement.getAttributes().createAttributeSet("AUTHENTICATION");
                                    m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) urlElement.doneUpdate());
                                }
							
						    }
					    }
					}
				}
			}
		}

    	return elements;
    }
    
    /**
     * Writes newPath when the attribute has no metadata or its value is set on this element. For
     * example, a derived element inheriting ARCHIVE_NAME from its template keeps it, while the
     * template itself is changed.
     */
    private void setArchiveName(IDirElement instance, String archiveAttrName, String newPath) throws Exception
    {
    	 
    	IAttributeSet attrSet = instance.getAttributes();
    	
    	if ((attrSet.getAttributeMetaData(archiveAttrName) == null) 
    			|| (! attrSet.getAttributeMetaData(archiveAttrName).isFromTemplate()))
    	{
    		attrSet.setStringAttribute(archiveAttrName,newPath);
    	}
     }
	
    /**
     * Replaces ARCHIVE_SEARCH_PATH with sfsPath only when the current value equals the type's
     * initial value for the element's release version and is not inherited. In every other case it
     * returns a message naming the kept value, for the caller to add to the report.
     */
    private String setArchiveSearchPath(IDirElement element, String sfsPath) throws Exception
    {
        IElementIdentity objId = element.getIdentity();
        
        // Uses the release version on the identity at the time of the call to find the defaults.
        String initialValue = getInitialValue(objId.getType(), objId.getReleaseVersion(),"ARCHIVE_SEARCH_PATH");
        
        IAttributeSet attrSet = element.getAttributes();

        String oldValue = (String) attrSet.getAttribute("ARCHIVE_SEARCH_PATH");
                
        if ((initialValue.equals(oldValue)) && (! attrSet.getAttributeMetaData("ARCHIVE_SEARCH_PATH").isFromTemplate()))
        {
            attrSet.setStringAttribute("ARCHIVE_SEARCH_PATH",sfsPath);
            return null;
        }

        return "The ARCHIVE_SEARCH_PATH of "+objId.getName()+" was set to the non default value of "+oldValue+" so it was not " +
               "reset to the new default value of "+sfsPath;

    }

    /**
     * Fixes view versions for the element and, when its name contains "_Default", also for its
     * parent; for example "/x/y/z_Default" also fixes "/x/y".
     */
    private void fixProductVersion(String id) throws Exception {

    m_utils.fixViewVersionsHelper(id, false);

    if (id.indexOf("_Default") > -1) {

      String parent = id.substring(0, id.lastIndexOf("/"));

      m_utils.fixViewVersionsHelper(parent, false);
    }

  }

	/**
	 * Same pattern as upgradeBrokerVersions, but it covers only the cluster and its routing,
	 * global subscriptions and queue references. It uses the same shared transaction slot, cleared
	 * in finally.
	 */
	private void upgradeClusterVersions(IDirElement element) throws Exception
	{
         m_upgradeEnv.m_curTransaction = m_upgradeEnv.dsFileSystem.createTransaction();
        
        try
        {
            IAttributeSet attrSet = element.getAttributes();

            m_utils.fixProductAndReleaseVersion(element.getIdentity().getName());
            // The cluster must have a CONFIG_ELEMENT_REFERENCES map; each reference inside it may
            // be absent.
            IAttributeSet refMapAttr = (IAttributeSet)attrSet.getAttribute("CONFIG_ELEMENT_REFERENCES");
            
            Reference ref = (Reference)refMapAttr.getAttribute("ROUTING_CONFIG_ELEMENT_REF");
            
            if (ref != null && ! refMapAttr.getAttributeMetaData("ROUTING_CONFIG_ELEMENT_REF").isFromTemplate())
            {
                IDirElement routingConfig = m_upgradeEnv.dsFileSystem.getFSElement(ref.getElementName(), true, true);
           
                IAttributeSet routesAttr = (IAttributeSet)routingConfig.getAttributes().getAttribute("ROUTES");
                
                if (routesAttr == null)
                {
                    routesAttr = routingConfig.getAttributes().createAttributeSet("ROUTES");
                }
                
                if (! routingConfig.getAttributes().getAttributeMetaData("ROUTES").isFromTemplate())
                {
                    for (Iterator routesIter = routesAttr.getAttributes().values().iterator(); routesIter.hasNext();)
                    {
                        Reference route = (Reference)routesIter.next();
                        m_utils.fixProductAndReleaseVersion(route.getElementName());
                    
                    }
                }
                m_utils.fixProductAndReleaseVersion(routingConfig.getIdentity().getName());
            }
                
            ref = (Reference)refMapAttr.getAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
            
            if (ref != null && ! refMapAttr.getAttributeMetaData("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF").isFromTemplate())
            {
            	m_utils.fixProductAndReleaseVersion(ref.getElementName());
            }
            
            ref = (Reference)refMapAttr.getAttribute("QUEUE_CONFIG_ELEMENT_REF");
            
            if (ref != null && ! refMapAttr.getAttributeMetaData("QUEUE_CONFIG_ELEMENT_REF").isFromTemplate())
            {
                m_utils.fixProductAndReleaseVersion(ref.getElementName());
            }
            
            m_upgradeEnv.dsFileSystem.executeTransaction(m_upgradeEnv.m_curTransaction);
        }
        
        finally 
        {
            m_upgradeEnv.m_curTransaction = null;
        }
		
	}
	
    /**
     * A host manager needs no changes other than the product and release version.
     */
    public String upgradeMF_HOST_MANAGER(IDirElement element) throws Exception
    {
        // The host manager has no versioned chain or archive step, only the recursive version fix.
        return basicConfigUpgrade(element);
    }

    /**
     * Fixes the version of the element and, for a template, first of each subclassed element,
     * recursively. Returns null because nothing is reported.
     */
    public String basicConfigUpgrade(IDirElement element) throws Exception
    {
    	if (element.isTemplate())
    	{
    		String[] subclassed = element.getSubclassedList();
    		
    		for (int i=0; i < subclassed.length; ++i)
    		{
    			IDirElement dirElement = m_upgradeEnv.dsFileSystem.getFSElement(subclassed[i], true, true);
    			
    			basicConfigUpgrade(dirElement);
    		}

    	}
    
    	 m_utils.fixProductAndReleaseVersion(element.getIdentity().getName());
    	 
    	 return null;
    }


	  // sets the cache directory and log file of the container from the
	  // container's cache.dir and log.dir properties, when these are given
	  void upgradeContainerPaths(IDirElement container) throws Exception
	  {
	      // The container's own CONTAINER_NAME attribute selects its properties, unlike the backup
	      // service and broker, which use the container.name upgrade property.
	      String containerName = (String) container.getAttributes().getAttribute("CONTAINER_NAME");
	      if (m_upgradeEnv.isDEBUG()) System.out.println("TypedConfigUpgrade.upgradeContainerPaths "+containerName);

	      String cacheDir = (String) m_upgradeEnv.getContainerProp(containerName, "cache.dir");
    
	      String logDir = (String) m_upgradeEnv.getContainerProp(containerName, "log.dir");


	      // Names the nested attribute CACHE_DIRECTORY inside the CACHE set.
	      AttributeName attrName = new AttributeName("CACHE");
	      attrName.setNextComponent("CACHE_DIRECTORY");

	      if (cacheDir != null) {
                if (m_upgradeEnv.isDEBUG()) System.out.println("TypedConfigUpgrade.upgradeContainerPaths "+containerName+" setting cache dir to "+cacheDir);

	        // A path is rewritten only when the matching container property is set; otherwise the
	        // stored value is kept.
	        m_utils.fixPath(container.getAttributes(), attrName, cacheDir);
	      }

	      if (logDir != null)
	      {
	          if (m_upgradeEnv.isDEBUG()) System.out.println("TypedConfigUpgrade.upgradeContainerPaths "+containerName+" setting log dir to "+logDir);
	          
	          m_utils.fixPath(container.getAttributes(), new AttributeName("LOG_FILE"), logDir);
	      }
	  }

	  /**
	   * Sets the broker's SSL certificate chain and CA certificates directory from the properties
	   * of the container named by container.name, when those are set. It then rewrites broker and
	   * database paths.
	   */
	  void upgradeBrokerPaths(IDirElement broker) throws Exception {

	    String containerName = (String)m_upgradeEnv.getProp("container.name");

	    String cert = (String) m_upgradeEnv.getContainerProp(containerName, "ssl.certificate.chain");
	    String certDir = (String) m_upgradeEnv.getContainerProp(containerName, "ssl.certificates.dir");

	    IAttributeSet brokerAttrs = broker.getAttributes();

	    AttributeName attrName = new AttributeName("BROKER_SSL_PARAMETERS");
	    attrName.setNextComponent("SSL_CERTIFICATE_CHAIN");

	    if (cert != null) {

	      m_utils.fixPath(brokerAttrs, attrName, cert);
	    }

	    // A separate AttributeName is built for the CA directory so that the chain path above
	    // stays as it is.
	    AttributeName caCertAttrName = new AttributeName("BROKER_SSL_PARAMETERS");
	    caCertAttrName.setNextComponent("SSL_CA_CERTIFICATES_DIR");

	    if (certDir != null) {

	      m_utils.fixPath(brokerAttrs, caCertAttrName, certDir);
	    }

	    m_utils.upgradeBrokerAndDBPaths(broker);
	  }
	  
	  //(Re-)Checking the CLI setting for the domain-manager
	  private void checkCLI(IDirElement containerElement) throws ReadOnlyException, ConfigException {
		  // Applies only to the container that is the domain manager, as named by the
		  // domain.manager.name property; any other container is left as it is.
		  String dmManagerName = (String)m_upgradeEnv.getProp("domain.manager.name");
		  if (null != dmManagerName){
			  if (dmManagerName.equals(containerElement.getIdentity().getName())){
				  IAttributeSet attrSet = containerElement.getAttributes();
				  
					Boolean cmdLineEnabled = (Boolean) attrSet.getAttribute("COMMAND_LINE");
					// an explicit false setting is removed; a true setting is kept
					if(cmdLineEnabled != null && !cmdLineEnabled){
						attrSet.deleteAttribute("COMMAND_LINE");
					}
				}
			}
		}

		/**
		 * Loads the config type element at CONFIG_TYPE_DIRECTORY + relVer + "/" + type and returns
		 * the text between the tags of the requested attribute. Both tags must be present;
		 * otherwise the bounds passed to substring are invalid and it throws.
		 */
		private String getInitialValue(String type, String relVer,
				String attrToRetrieve) throws DirectoryServiceException
		{
			IDirElement dirElement = m_upgradeEnv.dsAdmin.getElement(
					CONFIG_TYPE_DIRECTORY + relVer + '/' + type, false);
			String initialValues = (String) dirElement.getAttributes()
					.getAttribute(INITIAL_VALUES_ATTR);

			// For "ARCHIVE_SEARCH_PATH" the opening tag has 21 characters, so
			// "<ARCHIVE_SEARCH_PATH>abc</ARCHIVE_SEARCH_PATH>" gives begin 21 and end 24, which is
			// "abc".
			String attrToFind = "<" + attrToRetrieve + ">";
			return initialValues.substring(
					initialValues.indexOf(attrToFind) + attrToFind.length(),
					initialValues.indexOf("</" + attrToRetrieve + ">"));
		}

	    /**
	     * Returns the element name in the broker's CLUSTER_CONFIG_ELEMENT_REF, or null when the
	     * broker has no cluster reference; the CONFIG_ELEMENT_REFERENCES map must exist.
	     */
	    private String findCluster(IDirElement broker)
	    {
	        String cluster = null;

	        // get CONFIG_ELEMENT_REFERENCES map
	        IAttributeSet cfgElemRefAttribs = (IAttributeSet)
	          broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");

	        // get cluster config reference
	         Reference ref = (Reference) cfgElemRefAttribs.getAttribute
	            ("CLUSTER_CONFIG_ELEMENT_REF");


	        if (ref != null)
	        {
	            cluster = ref.getElementName();
	        }

	        return cluster;
	    }
}
