package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.util.Container;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * class ConfigUpgrade
 * Provides methods for upgrading DS configurations.
 */
public class ConfigUpgrade implements IMigrationProcess
{

    
    /**
     * MQ configuration types that may be upgraded.
     */
    static ArrayList MQ_TYPES = new ArrayList(4);
    
    /**
     * MF configuration types that may be upgraded.
     */
    static ArrayList MF_TYPES = new ArrayList(8);
    
    /**
     * This is static and shared by every instance, so each constructor replaces the environment
     * that static isUpgradeSupported and all earlier instances see.
     */
    static UpgradeEnv m_upgradeEnv;
    static DomainManager m_DMUpgrade = null;
    TypedConfigUpgrade m_configUpgrade = null;
    static ConfigUpgrade m_upgrade = null;
    
    /**
     * isUpgradeSupported and upgradeConfig's basic-upgrade branch use these lists to decide which
     * element types they accept.
     */
    static
    {
        MQ_TYPES.add("MQ_BROKER");
        MQ_TYPES.add("MQ_BACKUPBROKER");
        MQ_TYPES.add("MQ_CLUSTER");
        MQ_TYPES.add("MQ_AUTHORIZATION_POLICY");
        MQ_TYPES.add("MQ_CERTIFICATES_STORE");
        MQ_TYPES.add("MQ_WS_PROTOCOL");
        
        MF_TYPES.add("MF_CONTAINER");
        MF_TYPES.add("MF_ACTIVATION_DAEMON");
        MF_TYPES.add("MF_AUTHENTICATION_DOMAIN");
        MF_TYPES.add("MF_CONTAINER_COLLECTION");
        MF_TYPES.add("MF_COMPONENT_COLLECTION");
        MF_TYPES.add("MF_COLLECTION_MONITOR");
        MF_TYPES.add("MF_AGENT_MANAGER");
        MF_TYPES.add("MF_BACKUP_AGENT_MANAGER");
        MF_TYPES.add("MF_DIRECTORY_SERVICE");
        MF_TYPES.add("MF_BACKUP_DIRECTORY_SERVICE");        
        MF_TYPES.add("MF_LOGGER");
        MF_TYPES.add("MF_HOST_MANAGER");
    }
    
    /**
     * Public constructor.
     * @param properties optional properties.
     */
    public ConfigUpgrade(Properties properties)
    {
        // Perform upgrade on the provided configuration.
        m_upgradeEnv = new UpgradeEnv(properties);
        m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
    }
    
    /**
     * Public constructor.
     * @param properties               optional properties.
     * @param releaseHistoryInfo       
     * contains config releaseHistoryInfo info
     */
    public ConfigUpgrade(Properties properties, HashMap releaseHistoryInfo)
    {
        // Perform upgrade on the provided configuration.
        m_upgradeEnv = new UpgradeEnv(properties, releaseHistoryInfo);
        m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
    }
    
    
    /**
    * Public constructor.
    * @param env the upgrade environment
    */
    public ConfigUpgrade(UpgradeEnv env)
    {
        m_upgradeEnv = env;
        m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
    }

    /**
    * Called to perform an upgrade on the supplied configuration.
    * @param service directory service for this config.
    * @param properties optional properties.
    */
    public ConfigUpgrade(IDirectoryFileSystemService service, Properties properties)
    {
        // Perform upgrade on the provided configuration.
        m_upgradeEnv =  new UpgradeEnv(properties);
        // The file system service is cast to the admin interface, so the object passed in must
        // implement both; otherwise a ClassCastException is thrown here.
        m_upgradeEnv.setDsAdmin((IDirectoryAdminService)service);
        m_upgradeEnv.setDsFileSystem(service);
        
        m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
    }
    
    /**
    * Set directory service admin and filesystem interfaces
    * @param fileSystem service for this config
    */
    public void setConnection(IDirectoryFileSystemService fileSystem)
    {
        // The same cast applies here, so the service must implement both interfaces.
        m_upgradeEnv.setDsAdmin((IDirectoryAdminService)fileSystem);
        m_upgradeEnv.setDsFileSystem(fileSystem);
    }
    
    /**
    * Called to perform an upgrade on the given Domain Manager
    */
    public String upgradeDM(IDirElement dm)
        throws Exception
    {  
        // Order matters: the pre-connect step runs before any connection, then the domain manager
        // upgrade, then a reconnect so the following config upgrades read the upgraded state.
        m_DMUpgrade = new DomainManager();
        
        m_DMUpgrade.preConnectUpgrade(m_upgradeEnv);
        
        m_upgradeEnv.connectToNewPSEDirectoryService();
        
        m_DMUpgrade.upgrade(m_upgradeEnv);

        m_upgradeEnv.dsService.closeDS();

        m_upgradeEnv.connectToNewPSEDirectoryService();
  
        // get the DMs child elements (including DMremote and children elements)
        Vector allContainerElements = m_upgradeEnv.m_utils.getContainerComponents(dm);
        // The domain manager element is added last so it is upgraded after its components, but
        // upgradeConfigs reorders containers and directory services to the front.
        allContainerElements.add(dm.getIdentity().getName());
        
        IAttributeSet attrs = dm.getAttributes();
        String containerName = (String) attrs.getAttribute( "CONTAINER_NAME" );
        // TypedConfigUpgrade is built after this property is set, so it is created here rather
        // than in the constructor.
        m_upgradeEnv.putProp("container.name", containerName);
        
        m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
        
        String upconMsg = upgradeConfigs(allContainerElements);
        
        // The connection is closed here and also in upgradeConfigs' finally block when that method
        // opened it.
        m_upgradeEnv.dsService.closeDS();

        return (upconMsg);
    }
    
    /**
    * Called to perform an upgrade on the given Container.
    * @param containerName container name.
    */
    public String upgradeContainer(String containerName)
        throws Exception
    { 
        // This needs a connection that was set earlier through setConnection or the constructor;
        // otherwise dsFileSystem is null.
        IDirElement container = m_upgradeEnv.dsFileSystem.getFSElement(containerName, false);
        IAttributeSet attrs = container.getAttributes();
        String simpleName = (String)attrs.getAttribute("CONTAINER_NAME");
        
        m_upgradeEnv.putProp("container.name", simpleName);
        
        m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
        
        Vector allContainerElements = m_upgradeEnv.m_utils.getContainerComponents(container);
        
        // The container itself is added last, after its components.
        allContainerElements.add(containerName);
        
        
        String upconMsg = upgradeConfigs(allContainerElements);
        
        return (upconMsg);
    }
    
    /**
    * determine if this combination of version and config type
    * can be upgraded.  packaged here so all qualification logic
    * is in a single place
    *
    */
     public static boolean isUpgradeSupported(String configType, String version)
     {
     
         if (m_upgradeEnv != null && m_upgradeEnv.isDEBUG())
             System.err.println("ConfigUpgrade.isUpgradeSupported"
                                + " configType == " + configType
                                + " version == " + version );
          
         if (configType == null)
         {
             return false;
         }
         
         if (version == null)
         {
             return false;
         }
         
         // supported: 7.x except 7.0, and 8.0
         if(!( MQ_TYPES.contains(configType) ||
               MF_TYPES.contains(configType) ||
               configType.equals("XQ_CONTAINER") ||
               configType.equals("MF_LOGGER")
             ) ||
             !(  (version.startsWith("7") && !version.startsWith("7.0")) ||
                 version.startsWith("8.0")             
             )               
           ) 
         {
             return false;
         }
         else
         {
             return true;
         }
     }
     
    /**
    * Called to perform an upgrade on the supplied configuration.
    * @param configName configuration name.
    * Invokes non-container element upgrades, Cluster,Broker,AgentMgr and
    * xquery
    */
    public String upgradeConfig(String configName)
        throws Exception
    {
        IDirElement config = null;
        String cfgType;
        String upconMsg = null;

        if (m_upgradeEnv.isDEBUG())  
            System.out.println("ConfigUpgrade.upgradeConfig, config == " + configName );
        
        try
        {
            // A missing element is not an error; lookup falls back to the "/_Default" child, and
            // if both are missing the method returns null without upgrading.
            config = m_upgradeEnv.dsFileSystem.getFSElement(configName, true, true);
        }
        catch (DirectoryServiceException e)
        {
        }

        if (config == null)
        {
            try
            {
                config = m_upgradeEnv.dsFileSystem.getFSElement(configName + "/_Default", true, true);
            }
            catch (DirectoryServiceException e)
            {
            }
        }

        if (config != null)
        {
            int bToC = 0;

            IElementIdentity identity = config.getIdentity();
            cfgType = identity.getType();
            
            // Only complete the upgrade on the configuration if its
            // release version is not "105" or if its type can be updated anyway.
           
            if (!identity.getReleaseVersion().equals("105") ||
                cfgType.equals("MQ_BROKER") ||
                cfgType.equals("MQ_BACKUPBROKER") ||
                cfgType.equals("MF_CONTAINER") ||
                cfgType.equals("MF_BACKUP_DIRECTORY_SERVICE"))
            {
                if (!cfgType.equals("MQ_BROKER") && !cfgType.equals("MQ_BACKUPBROKER"))
                {
                    if (cfgType.equals("MF_CONTAINER"))
                    {
                        // Only the container upgrade returns a message; the other types leave
                        // upconMsg null.
                        upconMsg = m_configUpgrade.upgradeMF_CONTAINER(config);
                    }
                    else if (cfgType.equals("MF_ACTIVATION_DAEMON"))
                    {
                        m_configUpgrade.upgradeMF_ACTIVATION_DAEMON(config);
                    }
                    else if (cfgType.equals("MF_DIRECTORY_SERVICE"))
                    {
                        m_configUpgrade.upgradeMF_DIRECTORY_SERVICE(config);
                    }
                    else if (cfgType.equals("MF_BACKUP_DIRECTORY_SERVICE"))
                    {
                        m_configUpgrade.upgradeMF_BACKUP_DIRECTORY_SERVICE(config);
                    }
                    else if (cfgType.equals("MF_AGENT_MANAGER") ||
                             cfgType.equals("MF_BACKUP_AGENT_MANAGER"))
                    {
                        m_configUpgrade.upgradeMF_AGENT_MANAGER(config);
                    }
                    else if (cfgType.equals("MF_COLLECTION_MONITOR"))
                    {
                       m_configUpgrade.upgradeMF_COLLECTION_MONITOR(config);
                    }
                    else if (cfgType.equals("MQ_CLUSTER"))
                    {
                        m_configUpgrade.upgradeMQ_CLUSTER(config);
                    }
                    else if (cfgType.equals("XQ_CONTAINER")) 
                    {
                       m_configUpgrade.upgradeXQ_CONTAINER(config);
                    }
                    else if (cfgType.equals("MF_LOGGER")) 
                    {
                       m_configUpgrade.upgradeMF_LOGGER(config);
                    }
                    else if ( MF_TYPES.contains(cfgType) ||  MQ_TYPES.contains(cfgType)) 
                    {
                        // Any other listed type without its own handler gets the basic upgrade,
                        // and unlisted types are left unchanged.
                        m_configUpgrade.basicConfigUpgrade(config);
                    }
                }
                else
                {
                    m_configUpgrade.upgradeMQ_BROKER(config);
                }
            }
        }
        return (upconMsg);
    }


    /**
    * upgradeConfigs(Vector allContainerElements) upgrades
    * the configs given in allContainerElements
    *
    * @return containerMsgs   a log message string
    */
    public String upgradeConfigs(Vector allContainerElements)
        throws Exception
    {
        // The final order is: primary directory services first, then containers and other
        // directory services in the front slots, then other top-level elements, then clusters
        // last.
        Vector weededList = new Vector();
        Vector clusterList = new Vector();
        Vector explicitContainerList = new Vector();

        boolean closeConnection = false;
        
        if (m_upgradeEnv.dsFileSystem == null)
        {
            m_upgradeEnv.connectToNewPSEDirectoryService();
            closeConnection = true;
        }

        // insertAt counts the front slots filled by directory services and containers, so a later
        // container lands after earlier ones but before plain elements.
        int insertAt = 0;

        for(Iterator elements = allContainerElements.iterator(); elements.hasNext();)
        {
            IDirElement configElement = null;

            String elementName = (String)elements.next();

            String explicitElementName = elementName;

            if (m_upgradeEnv.isDEBUG())
               System.out.println("Looking for element named " + elementName);
            
            try
            {
                configElement = m_upgradeEnv.dsFileSystem.getFSElement(elementName, false);
            }
            catch(Exception elementex)
            {
                /* nothing */
            }

            // if the configElement was not retrieved, try its "_Default" child
            if (configElement == null)
            {
                try
                {
                    explicitElementName = elementName + "/_Default";
                    if (m_upgradeEnv.isDEBUG())
                       System.out.println("Looking for element names " + elementName+ "/Default");

                    configElement = m_upgradeEnv.dsFileSystem.getFSElement(elementName + "/_Default", false);
                }
                catch(Exception elementex)
                {
                   /* nothing */
                }
            }

            // Elements that have a super element are dropped from the upgrade list. An element
            // that cannot be found at all aborts the whole run before anything is upgraded.
            if (configElement != null)
            {   
                // Place the DS element at the first free slot.
               
                if (configElement.getIdentity().getType().equals("MF_DIRECTORY_SERVICE"))
                {
                    // primary directory services go to the front, others to the end
                    String dsRole =
                        (String) configElement.getAttributes().getAttribute("FAULT_TOLERANT_ROLE");
                    
                    if ( dsRole == null || dsRole.equals("PRIMARY") )
                    {
                        weededList.add(insertAt, explicitElementName);
                    }
                    else
                        weededList.add(explicitElementName);
                    
                    // Non-primary directory services are appended at the end, but insertAt still
                    // grows, which moves the next front insertion one place further down the list.
                    insertAt++;
                }
                else if (configElement.getSuperElementName() == null)
                {
                    if (configElement.getIdentity().getType().equals("MF_CONTAINER"))
                    {
                        weededList.add(insertAt, explicitElementName);
                        explicitContainerList.add(explicitElementName);
                    }
                    else if (configElement.getIdentity().getType().equals("MQ_CLUSTER"))
                     {
                        //Do all container upgrades first, then all cluster upgrades
                        clusterList.add(explicitElementName);
                     }
                    else
                    {
                        // add all other elements
                        weededList.add(explicitElementName);
                    }
                }
                else
                {
                    if (m_upgradeEnv.isDEBUG())
                       System.out.println("**********Did not add " + elementName + " to weededList");
                }
            }
            else
            {
               if (m_upgradeEnv.isDEBUG())
                  System.out.println("***********Couldn't find element " + elementName);

               throw new Exception("ConfigUpgrade could not find configuration " + elementName);
            }
        }
        
        weededList.addAll(clusterList);
        
        // Suspend change notifications to all containers that may need 
        // to know about the cluster changes. This prevents containers from
        // looking objects up in the DS during a reconfigure operation.
        Vector pertinentContainers = findClusterContainers(clusterList, weededList);
        explicitContainerList.addAll(pertinentContainers);
        
        for(Iterator iter= explicitContainerList.iterator(); iter.hasNext();)
        {
            String name = (String)iter.next();
            if (m_upgradeEnv.isDEBUG())
                System.out.println("ConfigUpgrade.upgradeConfigs stopping notifications for " + name);
            
            m_upgradeEnv.dsFileSystem.suspendChangeNotifications(name, null);
        }
        
        // loop through all of the configurations, and upgrade each one
        String upconMsg = null;
        String containerMsgs = null;
        // The first failure stops the loop and is rethrown with the configuration name, leaving
        // earlier upgrades in place.
        for(Iterator iter= weededList.iterator(); iter.hasNext();)
        {
            // Get the fully qualified name of the current configuration.
            String configName = (String)iter.next();
            
            try
            {
                upconMsg = upgradeConfig(configName);
                
                containerMsgs = Utils.addToUpgradeMessage(containerMsgs, upconMsg);
            }
            catch(Exception upex)
            {
               DirectoryServiceException e = new DirectoryServiceException("Unable to upgrade " + configName);
               e.initCause(upex);
               if (closeConnection && iter.hasNext())
                   m_upgradeEnv.dsService.closeDS();
               throw e;
            }
            finally
            {
                // When this method opened the connection, the finally block closes it after the
                // last configuration.
                if (closeConnection && !iter.hasNext())
                    m_upgradeEnv.dsService.closeDS();
            }
        }
        
        return containerMsgs;
    }
    
    private static void generateContainerXml(String domMgrName, String xmlFileName, IDirectoryAdminService dsService) throws Exception
    {
        IDirElement domMgr = dsService.getElement(domMgrName, false);
        String XML = Container.exportContainerBootConfiguration(domMgr, dsService.getDomain());
        
        FileOutputStream oFileOutStream = new FileOutputStream(xmlFileName);
        oFileOutStream.write(XML.getBytes());
        oFileOutStream.close();
    }
    
    
    /**
    * Given a  vector of clusters to upgrade, find the containers among the notification
    * dependencies that will be affected by the cluster upgrade/modification.
    *
    * @param clusterList -
    *              The list of clusters to upgrade
    * @param allContainerElements -
    *              The list of elements being upgraded
    *
    * @return pertinentContainers
    *          The names of the containers affected by the cluster changes.
    */
    private Vector findClusterContainers(Vector clusterList, Vector allContainerElements)
        throws Exception
    {
        // The return value.
        Vector pertinentContainers = new Vector();

        ConfigurationDependencies configDependencies =
            new ConfigurationDependencies(m_upgradeEnv);
        
        // Iterate through the clusters listed to be updated in the container/server.
        for(Iterator iter=clusterList.iterator(); iter.hasNext();)
        {
            // The fully qualified name of the cluster to upgrade.
            String clusterName = (String)iter.next();
            
            if (m_upgradeEnv.isDEBUG())
                System.out.println("** ConfigUpgrade.findClusterContainers called for " + clusterName);
            
            // The cluster's 'dependent' elements.
            // These are elements that will have to be notified of the updates to
            // this cluster.
            Iterator dependencies = configDependencies.findNotificationDependencies(clusterName, allContainerElements).iterator();
             if (m_upgradeEnv.isDEBUG())
                System.out.println("** ConfigUpgrade.findClusterContainers done for " + clusterName);
            // Add the discovered containers to the pertinent containers list.
            while(dependencies.hasNext())
            {
                IElementIdentity elementIdentity = (IElementIdentity)dependencies.next();
                 
                if (elementIdentity.getType().equals("MF_CONTAINER"))
                {
                    if (m_upgradeEnv.isDEBUG())
                        System.out.println("** " + elementIdentity.getName());
                    
                    pertinentContainers.add(elementIdentity.getName());
                }
            }
            
        }   

        return (pertinentContainers);
    }
}
