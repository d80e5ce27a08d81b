package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.util.Container;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * This class is used to Upgrade a container's configuration objects to the version in the PSE.
 * 1.	First instantiate the Upgrade object specifying a property Object and filesystem service
 * 2.	call upgradeContainer with the container's ID
 * 	 
 * This can also be used to upgrade a single config: provide the filesystem callling upgradeConfig(configID)
 */ 
public class ConfigUpgrade implements IMigrationProcess
{
	/**
	 * MQ_TYPES is sized for 4 elements but gets 6, so the list grows. The initial capacity does
	 * not limit its contents.
	 */
	static ArrayList MQ_TYPES = new ArrayList(4);

	static	{
		MQ_TYPES.add("MQ_BROKER");
		MQ_TYPES.add("MQ_BACKUPBROKER");
		MQ_TYPES.add("MQ_CLUSTER");
		MQ_TYPES.add("MQ_AUTHORIZATION_POLICY");
		MQ_TYPES.add("MQ_CERTIFICATES_STORE");
		MQ_TYPES.add("MQ_WS_PROTOCOL");
	}
	
	static ArrayList MF_TYPES = new ArrayList(8);
	
	static 
	{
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
	
	// class variables
	UpgradeEnv m_upgradeEnv;
	// DMUpgrade is kept separate from the typedConfigUpgrade
	DomainManager m_DMUpgrade = null;
	TypedConfigUpgrade m_configUpgrade = null;
	
	public ConfigUpgrade(IDirectoryFileSystemService dsFile, Properties env)
	{
		m_upgradeEnv = new UpgradeEnv(env);
		// The file-system service is cast to IDirectoryAdminService, so it must implement both
		// interfaces or this throws ClassCastException.
		m_upgradeEnv.setDsAdmin((IDirectoryAdminService)dsFile);
		m_upgradeEnv.setDsFileSystem(dsFile);
		m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
	}
	
	/**
	 * The constructors without a file-system service leave the connection to setConnection, or to
	 * upgradeConfigs, which connects when none is set.
	 */
	public ConfigUpgrade(Properties env)
	{
		m_upgradeEnv = new UpgradeEnv(env);
		m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
	}
	
	/*
	 * This constructor takes an additional properties object
	 */
	public ConfigUpgrade(Properties upgradeProps, HashMap containerProps)
	{
		m_upgradeEnv = new UpgradeEnv(upgradeProps, containerProps);
		m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
	}
	
	public ConfigUpgrade(UpgradeEnv env)
	{
		m_upgradeEnv = env;
		m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
	}
	
	public void setConnection(IDirectoryFileSystemService dsFile)
	{
		m_upgradeEnv.setDsAdmin((IDirectoryAdminService)dsFile);
		m_upgradeEnv.setDsFileSystem(dsFile);
	}
	
	public String upgradeDM(IDirElement DMElement) throws Exception
	{
		m_DMUpgrade = new DomainManager();
		
		//upgrade DM element
		m_DMUpgrade.preConnectUpgrade(m_upgradeEnv);
		// The DM element is upgraded in two phases: before and after connecting to the new
		// directory service. The service is then reopened so later reads see the upgraded state.
		m_upgradeEnv.connectToNewPSEDirectoryService();

		m_DMUpgrade.upgrade(m_upgradeEnv);	
		//close the filesystem and reopen it
		m_upgradeEnv.dsService.closeDS();
		m_upgradeEnv.connectToNewPSEDirectoryService();
		
		// get all config names
		Vector components = m_upgradeEnv.m_utils.getContainerComponents(DMElement);
		// add DM name directly
		components.add(DMElement.getIdentity().getName());
		
		//populate the given upgrade info with the appropriate container name
		populateUpgrade(DMElement);
		
		String message = upgradeConfigs(components);
		
		//close the connection at the end
		m_upgradeEnv.dsService.closeDS();
		
		return message;
	}
	
	public String upgradeContainer(String containerID) throws Exception
	{
		IDirElement container = m_upgradeEnv.dsFileSystem.getFSElement(containerID, false);
		//populate the given upgrade info with the appropriate container name
		populateUpgrade(container);
		Vector components = m_upgradeEnv.m_utils.getContainerComponents(container);
		//add container to list also
		components.add(containerID);
		return upgradeConfigs(components);
	}
	
	private void populateUpgrade(IDirElement container)
	{
		String containerName = 
			(String)container.getAttributes().getAttribute("CONTAINER_NAME");
		m_upgradeEnv.putProp("container.name", containerName);
		// The typed upgrader is rebuilt after "container.name" is set, so it is created with the
		// current container's name.
		m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
	}

	public static boolean isUpgradeSupported(String configType, String version)
	{
	    
		if (UpgradeEnv.isDebugAll())
		{
			System.err.println("ConfigUpgrade.isUpgradeSupported configType == "+configType+" version == "+version);
		}
	    
		if(configType == null)
		{
			return false;
		}
		if(version == null)
		{
			return false;
		}
		// MF_LOGGER is already in MF_TYPES, so its separate check changes nothing. A type is
		// supported only if the version is also a key of SUPPORTED_PRODUCT_VERSIONS.
		if ((MQ_TYPES.contains(configType)) ||
			(MF_TYPES.contains(configType)) ||
			(configType.equals("XQ_CONTAINER")) ||
            (configType.equals("MF_LOGGER"))
		   )
		{
		    Set productVersions = SUPPORTED_PRODUCT_VERSIONS.keySet();
		    return productVersions.contains(version); 
		}
			
		//if we don't get a match, then the configType isn't supported
		return false;
	}
	
	public String upgradeConfig(String configID) throws Exception
	{
		String message = null;
		IDirElement upgradeEl = null;
		
		if (m_upgradeEnv.isDEBUG())
		{
			System.out.println("ConfigUpgrade.upgradeConfig, config == "+configID);
		}
		
		try
		{
			// Lookup exceptions are swallowed. A missing element falls back to the "<id>/_Default"
			// path, and if both are absent the method returns null without upgrading anything.
			upgradeEl = m_upgradeEnv.dsFileSystem.getFSElement(configID, true, true);
		}
		catch(DirectoryServiceException dse)
		{
			//ignored, will check later if this was null
		}
		if(upgradeEl == null)
		{
			try 
			{
				upgradeEl = m_upgradeEnv.dsFileSystem.getFSElement(
						configID+"/"+"_Default", true, true);
			}
			catch(DirectoryServiceException dse)
			{
				//ignored, will check later if this was null
			}
		}
		if(upgradeEl != null)
		{
			boolean upgradeCurrent = false;
			
			String elType = upgradeEl.getIdentity().getType();
			//elements already at release 109 are only upgraded for this absolute list of types
			if((!upgradeEl.getIdentity().getReleaseVersion().equals("109")) ||
					(elType.equals("MQ_BROKER")) ||
					(elType.equals("MQ_BACKUPBROKER")) ||
					(elType.equals("MF_CONTAINER")) ||
					(elType.equals("MF_BACKUP_DIRECTORY_SERVICE"))
					)
			{
				// broker types
				if(elType.equals("MQ_BROKER") ||
						elType.equals("MQ_BACKUPBROKER")
				)
				{
					m_configUpgrade.upgradeMQ_BROKER(upgradeEl);
				}
				else 
				{
					if(elType.equals("MF_CONTAINER"))
					{
						// Only container upgrades produce a message. All other types leave the
						// result null.
						message = m_configUpgrade.upgradeMF_CONTAINER(upgradeEl);
					}
					else 
					if(elType.equals("MF_ACTIVATION_DAEMON"))
					{
						 m_configUpgrade.upgradeMF_ACTIVATION_DAEMON(upgradeEl);
					}
					else 
					if(elType.equals("MF_DIRECTORY_SERVICE"))
					{
						m_configUpgrade.upgradeMF_DIRECTORY_SERVICE(upgradeEl);
					}
					else 
					if(elType.equals("MF_BACKUP_DIRECTORY_SERVICE"))
					{
						m_configUpgrade.upgradeMF_BACKUP_DIRECTORY_SERVICE(upgradeEl);
					}
					else 
					if(elType.equals("MF_AGENT_MANAGER") ||
							elType.equals("MF_BACKUP_AGENT_MANAGER"))
					{
						m_configUpgrade.upgradeMF_AGENT_MANAGER(upgradeEl);
					}
					else 
					if(elType.equals("MF_COLLECTION_MONITOR"))
					{
						m_configUpgrade.upgradeMF_COLLECTION_MONITOR(upgradeEl);
					}
					else 
					if(elType.equals("MQ_CLUSTER"))
					{
						m_configUpgrade.upgradeMQ_CLUSTER(upgradeEl);
					}
					else 
					if(elType.equals("XQ_CONTAINER"))
					{
						m_configUpgrade.upgradeXQ_CONTAINER(upgradeEl);
					}			
					else 
					if(elType.equals("MF_LOGGER"))
					{
						m_configUpgrade.upgradeMF_LOGGER(upgradeEl);
					}
					else if (elType.equals("MF_HOST_MANAGER")) {
						m_configUpgrade.upgradeMF_HOST_MANAGER(upgradeEl);
					}
					else 
					if((MF_TYPES.contains(elType)) || (MQ_TYPES.contains(elType)))
					{
						/*if this is a type we care about, but not one with a specific handler
						then handle any basic configuration changes*/
						m_configUpgrade.basicConfigUpgrade(upgradeEl);
					}
				}
		
			}
		}
		return message;
	}
	
	
	
	/**
	 * Utility function using the given list of configuration names to bring the configuration
	 * up to date.  
	 * @param configIDs -- The list of config names
	 * @throws Exception
	 */
	public String upgradeConfigs(Vector configIDs) throws Exception
	{
		Vector weededConfigList = new Vector();
		Vector clustersList = new Vector();
		Vector containerList = new Vector();
		boolean createdDS = false;
		if(m_upgradeEnv.dsFileSystem == null)
		{
			m_upgradeEnv.connectToNewPSEDirectoryService();
			createdDS = true;
		}	
		
		//filter out components that may have been found using findContainer but are
		//conigurations of another architecture type and are using prepared configurations
		int dsIndex = 0;
		Iterator configsIt = configIDs.iterator();
		while(configsIt.hasNext())
		{
			IDirElement el = null;
			String upgradeConfigName = (String)configsIt.next();
			String foundConfigName = upgradeConfigName;
			
			if(m_upgradeEnv.isDEBUG())
			{
				System.out.println("Looking for element named "+upgradeConfigName);
			}
			try
			{
				el = m_upgradeEnv.dsFileSystem.getFSElement(upgradeConfigName, false);
			}
			catch(Exception e){}

			if(el == null){
				try 
				{
					foundConfigName = upgradeConfigName+"/"+"_Default";
					if(m_upgradeEnv.isDEBUG())
					{
						System.out.println("Looking for element names "+upgradeConfigName+"/Default");
					}
					el = m_upgradeEnv.dsFileSystem.getFSElement(
							upgradeConfigName+"/"+"_Default", false);
				}
				catch(Exception e){}
			}		
			if(el != null)
			{
				//first, special case: directory services than should be first
				if(el.getIdentity().getType().equals("MF_DIRECTORY_SERVICE"))
				{
					String FTrole = (String)el.getAttributes().getAttribute("FAULT_TOLERANT_ROLE");
					if((FTrole == null) || (FTrole.equals("PRIMARY")))
					{
						// Directory services go to the front in order of appearance. Primaries, or
						// services with no role, take slots 0, 1, …, while a secondary is
						// appended. dsIndex still advances for a secondary, so later front inserts
						// can land after it if it sits at the current end.
						weededConfigList.add(dsIndex, foundConfigName);
					}
					//secondary directory should be last in the list
					else
					{
						weededConfigList.add(foundConfigName);
					}
					dsIndex++;
				}
				// if it doesn't have a supername, add it. If not, skip it
				else if(el.getSuperElementName() == null)
				{
					if(el.getIdentity().getType().equals("MF_CONTAINER"))
					{
						// Containers are inserted at dsIndex, after the directory services but
						// before other types. Each later container goes ahead of earlier ones.
						weededConfigList.add(dsIndex, foundConfigName);
						containerList.add(foundConfigName);
					}
					else if(el.getIdentity().getType().equals("MQ_CLUSTER"))
					{
						clustersList.add(foundConfigName);
					}
					else
					{
						weededConfigList.add(foundConfigName);
					}	
				}
				else if(m_upgradeEnv.isDEBUG())
				{
					System.out.println("**********Did not add "+upgradeConfigName+" to weededList");
				}
			}
			else 
			{
				if (m_upgradeEnv.isDEBUG())
				{
					System.out.println("***********Couldn't find element "+upgradeConfigName);
				}
				//this means an illegal config name was passed in
				throw new Exception("ConfigUpgrade could not find configuration "+upgradeConfigName);
			}
		}
		//clusters are upgraded after all other configurations.
		//always find containers dependant on clusters, in case the container is being upgraded
		//by itself, and not from a container upgrade.
		weededConfigList.addAll(clustersList);
		// Containers that depend on the clusters are added only so their notifications are
		// suspended. They are not added to the upgrade list here.
		containerList.addAll(findClusterContainers(clustersList, weededConfigList));
		
		String upgradeMessage = null;
		//first, turn off change notifications from all the containers
		Iterator containersIT = containerList.iterator();
		while(containersIT.hasNext())
		{
			String ID = (String)containersIT.next();
			if(m_upgradeEnv.isDEBUG())
			{
				System.out.println("ConfigUpgrade.upgradeConfigs stopping notifications for "+ ID);
			}
			// Change notifications are suspended for every affected container before any
			// configuration is modified.
			m_upgradeEnv.dsFileSystem.suspendChangeNotifications(ID, null);
		}
		
		Iterator configsIT = weededConfigList.iterator();
		while(configsIT.hasNext())
		{
			String ID = (String)configsIT.next();
			try
			{
				upgradeMessage = Utils.addToUpgradeMessage(upgradeMessage, upgradeConfig(ID));
			}
			catch(Exception e)
			{
				// Any failure stops the loop and is wrapped with the failing configuration's ID.
				// Configurations already upgraded stay upgraded.
				DirectoryServiceException dirE = 
					new DirectoryServiceException("Unable to upgrade "+ID);
				dirE.initCause(e);
				if(createdDS && configsIT.hasNext())
				{
					m_upgradeEnv.dsService.closeDS();
				}
				throw dirE;
			}
			finally
			{
				// When this method opened the connection itself, it is closed in the finally block
				// after the last configuration or on failure.
				if(createdDS && !configsIT.hasNext())
				{
					m_upgradeEnv.dsService.closeDS();
				}
			}
		}

		return upgradeMessage;
	}


	/**
	 * Utility method for generating the new xml file associated with a container
	 * @param configID -- The location of the container
	 * @param xmlFileLocation -- The file the xml is written to
	 * @param dsAdmin -- The directory service the container is read from
	 * @throws Exception
	 */
	private static void generateContainerXml(String configID, String xmlFileLocation, IDirectoryAdminService dsAdmin)
	throws Exception
	{
		IDirElement containerEl = dsAdmin.getElement(configID, false);
		String xmlString = Container.exportContainerBootConfiguration(containerEl, dsAdmin.getDomain()); 
		FileOutputStream xmlFileStream = new FileOutputStream(xmlFileLocation);
		// getBytes() uses the platform default charset. The stream is not closed if write throws.
		xmlFileStream.write(xmlString.getBytes());
		xmlFileStream.close();
	}
	
	private Vector findClusterContainers(Vector clustersList, Vector knownAlready)
		throws Exception
	{
		Vector depContainers = new Vector();
		ConfigurationDependencies dep = new ConfigurationDependencies(m_upgradeEnv);
		
		Iterator clustersIT = clustersList.iterator();
		while(clustersIT.hasNext())
		{
			String clusterID = (String)clustersIT.next();
			if(m_upgradeEnv.isDEBUG())
			{
				System.out.println("** ConfigUpgrade.findClusterContainers called for "+clusterID);
			}
			// Only MF_CONTAINER dependents are collected. Names already in knownAlready are passed
			// to the dependency search, and duplicates across clusters are not removed.
			Vector clusterDep = dep.findNotificationDependencies(clusterID, knownAlready);
			Iterator clusterDepIT = clusterDep.iterator();
			if(m_upgradeEnv.isDEBUG())
			{
				System.out.println("** ConfigUpgrade.findClusterContainers done for "+clusterID);
			}
			while(clusterDepIT.hasNext())
			{
				IElementIdentity depID = (IElementIdentity)clusterDepIT.next();
				String depType = depID.getType();
				if(depType.equals("MF_CONTAINER"))
				{
					if(m_upgradeEnv.isDEBUG())
					{
						System.out.println("** "+depID.getName());
					}
					depContainers.add(depID.getName());
				}
			}
		}
		return depContainers;
	}
}
