/*
 * Implements the container configuration bean and adds rules for fault-tolerant pairs, hosted
 * components and boot file output. createBackupContainer clones a saved container and links the
 * two through their fault-tolerance parameters, with roles PRIMARY and BACKUP and a peer ref each
 * way. deleteBean unwinds such a pair, and clone refuses to copy either side of one. The static
 * flag m_bEnableFT is shared by all instances, and FaultToleranceType accepts role and peer writes
 * only while that flag is set. ComponentsType and StartupParams limit which components a container
 * may host and under which keys.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.util.ValidName;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.security.IManagementSecurityConfigurator;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.IAuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.IAuthenticationUserBean;
import com.bradetec.mf.mgmtapi.config.IBackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.IBackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.IComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.IContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ContainerBean extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean implements IContainerBean
{
    /**
     * Reserved component keys. verifyComponentsList refuses to pair a container that holds either
     * key, and validateComponentName (comparing the same literals) allows only agent manager or
     * directory service beans under them.
     */
    private static final String AM_RUNTIME_ID = "AGENT MANAGER";
    private static final String DS_RUNTIME_ID = "DIRECTORY SERVICE";
    /**
     * Static, so shared by every ContainerBean in the JVM. FaultToleranceType refuses
     * setFaultToleranceRole and setFaultTolerancePeerRef unless it is true. createBackupContainer
     * and resetFT set it to true around their own role and peer updates and then set it back to
     * false.
     */
    private static boolean m_bEnableFT = false;
    
    /**
     * Meta-attribute key that createBackupContainer sets to TRUE on this container's config bean.
     * Deleting a BACKUP-role container removes the key again from its peer.
     */
    private static String EXCLUDE_TEMPLATE_TYPE = "EXCLUDE_TEMPLATE_TYPE";
    /**
     * Static role of the container last loaded, or the role last set through FaultToleranceType.
     */
    private static String CURRENT_FT_ROLE = "";

    public ContainerBean( MgmtBeanFactory factory )
    {
        super( factory );
    }

    /**
     * Names the new container after the last segment of its config bean name, then takes the
     * domain from the factory's connection. super.setDomainName is needed because this class's own
     * setDomainName throws on every call.
     */
    public void createBean( String beanType, String name, String parentBeanName, String parentBeanType )
            throws MgmtException
    {
        super.createBean(beanType, name, parentBeanName, parentBeanType);
        setContainerName(getConfigBeanNameTail());
        super.setDomainName( getMgmtBeanFactory().getDomain() );
    }
    
    public void loadBean( String beanName, String beanType ) throws MgmtException
    {
        super.loadBean(beanName,beanType);
        // Record the loaded container's role.
        if(isFaultTolerant())
        	CURRENT_FT_ROLE = getFaultToleranceParameters().getFaultToleranceRole();
        else
            CURRENT_FT_ROLE = "";
    }

    /**
     * The domain is fixed from the factory in createBean, and rejecting every call here keeps the
     * stored domain equal to the connection's.
     */
    public void setDomainName( String domainName ) throws MgmtException
    {
        throw new MgmtException( "Can't set Domain Name - implied through Domain Connection");
    }

    /**
     * Keeps the container name equal to the last path segment of the view name, so "/a/b/c1" gives
     * "c1". A name with no '/' is used whole, because lastIndexOf returns -1 and the substring
     * then starts at 0.
     */
    protected void viewNameChange(String viewName) throws MgmtException
    {
        setContainerName(viewName.substring(viewName.lastIndexOf('/')+1));
    }

    /**
     * The factory builds the boot XML for this container in its domain. Any failure is wrapped
     * with its cause kept.
     */
    public String generateBootFile() throws MgmtException
    {
        try {
            return getMgmtBeanFactory().exportContainerBootConfiguration(this, getDomainName());
        } catch (Exception ex) {
            throw new MgmtException("Failed to generate boot file", ex);
        }
    }

    /**
     * Writes the container's boot file to bootFilePath and, to destinationFileName, the setup
     * properties a container is set up from (its boot settings, as name=value lines).
     */
    public void generateSetupFile(String bootFilePath, String destinationFileName) throws MgmtException
    {
        try {
            // The boot XML is produced once and used twice: it is written as UTF-8 bytes to the
            // boot file, then parsed back into an element so bootConfigurationToSetupProp can fill
            // setupProps.
            String bootXML = generateBootFile();
            FileOutputStream bootOut = new FileOutputStream(bootFilePath);
            bootOut.write(bootXML.getBytes("UTF-8"));
            bootOut.close();

            Properties setupProps = new Properties();
            Container.bootConfigurationToSetupProp(ElementFactory.importFromXML(bootXML, null), setupProps);
            FileOutputStream setupOut = new FileOutputStream(destinationFileName);
            setupProps.store(setupOut, null);
            setupOut.close();
        } catch (MgmtException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new MgmtException("Failed to generate setup file", ex);
        }
    }
  
    /**
     * Pairs this container with a new clone named containerName. The clone gets role BACKUP and a
     * peer ref to this container; this container gets role PRIMARY and a peer ref to the clone.
     * Checks run first: the container must be saved, must host no reserved or broker components,
     * and must not already have a peer.
     */
    public IContainerBean createBackupContainer(String containerName) throws MgmtException
    {
    	// The container must already be saved
    	if(isNewBean()){
    		throw new MgmtException("Container " + getContainerName() + " should be saved first.");
    	}
    	// validation of components list
    	verifyComponentsList();
    	IContainerBean.IFaultToleranceType iPrimary = null;
    	IContainerBean.IFaultToleranceType iBackup = null;
    	boolean newPrimary = false;
    	boolean newBackup = false;
    	try{
    		// An exception here means the container has no fault-tolerance parameters yet. New
    		// ones are created, and because newPrimary is set they are attached only after the
    		// role and peer are filled in.
    		iPrimary = getFaultToleranceParameters();
    	}catch (Exception e) {
    		// FT is NOT enabled for this primary bean. We'll create it but we won't save it manually here.
    		iPrimary= createFaultToleranceParameters();
    		newPrimary = true;
    	}

    	// A non-null peer ref means this container already has a backup, so pairing stops before
    	// anything has changed.
    	if(iPrimary.getFaultTolerancePeerRef(null) != null)
    		throw new MgmtException("Can not create backup container - already exists");
    	
    	try{
    		// The flag must be set before any role or peer setter below, or FaultToleranceType
    		// throws "Illegal operation". clone(containerName) itself throws if this container
    		// already has a PRIMARY or BACKUP role.
    		m_bEnableFT = true;
    		ContainerBean backup = (ContainerBean)clone(containerName);
    		if(backup == null)
    			return null;
    		
        	try{
        		// The clone's own parameters are used when it has them. Otherwise new ones are
        		// created, filled in and then attached to the clone through newBackup.
        		iBackup = backup.getFaultToleranceParameters();
        	}catch (Exception e) {
        		// FT is NOT enabled for this backup bean. We'll create it but we won't save it manually here.
        		iBackup= createFaultToleranceParameters();
        		newBackup = true;
        	}

        	HashMap meta = getConfigBean().getMetaAttributes();
    		meta.put(EXCLUDE_TEMPLATE_TYPE, Boolean.TRUE);
    		getConfigBean().setMetaAttributes(meta);
    		// set fault tolerance parameters to backup container
    		iBackup.setFaultToleranceRole("BACKUP");
    		iBackup.setFaultTolerancePeerRef(this);
    		if(newBackup)
    			backup.setFaultToleranceParameters(iBackup);
    		// additionally, set "peer" reference from primary container to backup
    		iPrimary.setFaultToleranceRole("PRIMARY");
    		iPrimary.setFaultTolerancePeerRef(backup);
    		
    		if(newPrimary)
    			setFaultToleranceParameters(iPrimary);
    		
    		m_bEnableFT = false;
    		return backup;
    	} catch (Exception ex) {
    		m_bEnableFT = false;
    		throw new MgmtException(ex.getMessage());
    	}

    }
    
    /**
     * Deletes according to role. With no role, only this container is deleted. With PRIMARY, the
     * peer is deleted through the factory first, then this container. With BACKUP, the peer first
     * loses its PRIMARY role, its peer ref and its EXCLUDE_TEMPLATE_TYPE mark, then this container
     * is deleted. The factory is committed after a role-based delete. Any exception, including a
     * container without fault-tolerance parameters, falls back to super.deleteBean().
     */
    protected void deleteBean() throws Exception
    {
    	
    	ContainerBean backup = null;
    	IContainerBean.IFaultToleranceType primaryFT = null;
    	try{
    		primaryFT = getFaultToleranceParameters();
    		MgmtBeanFactory mbf = getMgmtBeanFactory();
    		if(primaryFT.getFaultToleranceRole().equals(""))
    			super.deleteBean();
    		if(primaryFT.getFaultToleranceRole().equals("PRIMARY")){
    			mbf.deleteBean(primaryFT.getFaultTolerancePeerRef());
    			super.deleteBean();
    		}
    		if(primaryFT.getFaultToleranceRole().equals("BACKUP")){
    			// For a BACKUP container the peer is the primary, which survives and is turned
    			// back into an ordinary container.
    			backup = (ContainerBean)primaryFT.getFaultTolerancePeerRef();
    			backup.resetFT();
          		HashMap meta = backup.getConfigBean().getMetaAttributes();
        		meta.remove(EXCLUDE_TEMPLATE_TYPE);
        		backup.getConfigBean().setMetaAttributes(meta);
    			super.deleteBean();
    		}
       		getMgmtBeanFactory().commit();

    	}catch(Exception e){
    		super.deleteBean();
    	}
    }
    
    /**
     * Turns a PRIMARY container back into one with no role, clearing the role and removing the
     * peer ref attribute while the enable flag is set. Other roles are left alone, and any
     * exception is swallowed after the flag is cleared.
     */
    private void resetFT(){
    	IContainerBean.IFaultToleranceType primaryFT = null;
    	try{
    		primaryFT = getFaultToleranceParameters();
    		String strRole = primaryFT.getFaultToleranceRole();
    		if(strRole.equals("PRIMARY")){
    			m_bEnableFT = true;
    			primaryFT.setFaultToleranceRole("");
    			primaryFT.removeAttribute("FAULT_TOLERANCE_PEER_REF");
       			m_bEnableFT = false;
    		}
    	}catch(Exception e){
    		m_bEnableFT = false;
    	}
    }
    
    /**
     * Guards createBackupContainer. An empty component map passes. Otherwise, the keys AGENT
     * MANAGER or DIRECTORY SERVICE, or any component whose config type is MQ_BROKER or
     * MQ_BACKUP_BROKER, stop pairing with an exception naming the reason.
     */
    private void verifyComponentsList() throws MgmtException{
    	String error = "Can't create backup broker. This container hosting ";
    	IContainerBean.IComponentsType components = getComponents();
    	List keys = components.getKeyNames();
    	if (keys.isEmpty()){
    		return;
    	}
    	if (keys.contains(DS_RUNTIME_ID))
    		throw new MgmtException(error+DS_RUNTIME_ID);
    	if (keys.contains(AM_RUNTIME_ID))
    		throw new MgmtException(error+AM_RUNTIME_ID);
    	Iterator iter = keys.iterator();
        while (iter.hasNext()) {
        	String key = (String) iter.next();
        	IContainerBean.IStartupParams component = components.getEntry(key);
        	// The type name is read from the config bean that the entry's config ref points to.
        	String componentType = 
        		component.getConfigRef().getConfigBean().getConfigType().getName();
        	if(componentType.equals("MQ_BROKER")){
        		throw new MgmtException(error +"broker component.");
        	}
        	if(componentType.equals("MQ_BACKUP_BROKER")){
        		throw new MgmtException(error + "backup broker component.");
        	}
        }
    }
    
    /**
     * A container counts as fault tolerant when its fault-tolerance parameters exist and hold a
     * non-empty role. Missing parameters, or any exception while reading them, give false.
     */
    public boolean isFaultTolerant(){
    	IContainerBean.IFaultToleranceType faultTolerance = null;
    	try{
    		faultTolerance = getFaultToleranceParameters();
    		String role = faultTolerance.getFaultToleranceRole();
    		if(!role.equals(""))
    			return true;
    		else
    			return false;
    	}catch(Exception e){
    		return false;
    	}
    	    	
    }
    
    /**
     * Refuses to clone a PRIMARY or BACKUP container; an exception while reading the parameters is
     * treated as no role. The copy's container name is then reset from its own config bean name
     * tail, so it does not keep the source's container name.
     */
    public IMgmtBeanBase clone(String name) throws MgmtException{
    	boolean ftRole = false;
    	try{
        	IContainerBean.IFaultToleranceType iPrimary = null;
        	iPrimary = getFaultToleranceParameters();  
        	if(iPrimary.getFaultToleranceRole().equals("PRIMARY") ||
        	   iPrimary.getFaultToleranceRole().equals("BACKUP"))
        		ftRole = true;
    	}catch(Exception e){
    	}
    	if(ftRole)
    		throw new MgmtException("Illegal operation.Primary or backup container can't be clone.");
    	
    	ContainerBean backup = (ContainerBean)super.clone(name);
    	backup.setContainerName(backup.getConfigBeanNameTail());
    
    	return backup;
    }
     
    /**
     * This type and the other nested types that have only a constructor pass parent, name and
     * isCreate to their generated base unchanged. Only ComponentsType, EnabledAlertsType,
     * FaultToleranceType and StartupParams add behaviour.
     */
    public static class MonitoringType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractMonitoringType implements IContainerBean.IMonitoringType
    {
        public MonitoringType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }
    
    public static class CacheType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractCacheType implements IContainerBean.ICacheType
    {
        public CacheType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }
    
    public static class ComponentsType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractComponentsType implements IContainerBean.IComponentsType
    {
        public ComponentsType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }

        /**
         * Only IStartupParams entries are accepted. Every key is checked against the reserved
         * names. Component types are restricted only while this map's own container has a
         * fault-tolerance role.
         */
        public void add(String key, Object value) throws MgmtException {
            // m_parent is cast to ContainerBean, so this map must belong to a container. The type
            // check runs before the name check, and both run before super.add, so a rejected entry
            // is never stored.
            if (value instanceof IContainerBean.IStartupParams) {
                // Brokers, backup brokers, agent managers and directory services are refused while
                // the container has a role.
                if (((ContainerBean)m_parent).isFaultTolerant())
                    validateComponentType(((IContainerBean.IStartupParams) value).getConfigRef().getConfigBean().getConfigType().getName());
                validateComponentName(key, ((IContainerBean.IStartupParams) value).getConfigRef());
                super.add(key,value);
            } else {
                throw new MgmtException("Invalid object type. Only IContainerBean.IStartupParams can be added to the components list");
            }
        }

        /**
         * Routes the typed entry through add so the same checks apply.
         */
        public void addEntry(final String key, final IContainerBean.IStartupParams iStartupParams) throws MgmtException
        {
            add(key, iStartupParams);
        }      

        /**
         * Removes the component's "manage" permission, named "<config bean name>:ID=<key>", from
         * the directory service before removing the entry itself. If the directory service
         * refuses, the exception is rethrown and the entry stays in the map. The directory service
         * object must also implement IManagementSecurityConfigurator for the cast to succeed.
         */
        public void deleteEntry(String key) throws MgmtException {
			IDirectoryFileSystemService dfs = super.getMgmtBeanFactory().getConfigServerUtility().getDirectoryService();
			String mgmtPerm =  getConfigBean().getName() + ":ID=" +key;
			try {
				((IManagementSecurityConfigurator)dfs).removeManagementPermissions(new String[]{mgmtPerm}, "manage");
			} catch (DirectoryServiceException mgrecognized) {
				throw new MgmtException("You are not authorized to (un)set manage permissions already defined for this component," +
						" you are therefore not allowed to remove this component from its container",mgrecognized);
			}
			super.deleteEntry(key);
		}
		/**
		 * validate Component name for reserved names constraints AGENT MANAGER and DIRECTORY SEVICE
		 * valid name for Configurator/Agent Agent(Backup) Manager is "AGENT MANAGER"
		 * valid name for Directory Service(backup) is "DIRECTORY SERVICE"
		 * @param name component name
		 * @param iMgmtBean 
		 * @throws MgmtException
		 */
		private void validateComponentName(String name, IMgmtBeanBase iMgmtBean) throws MgmtException {
	        try {
	            ValidName.validate( name, ValidName.COMPONENT_NAME );
	        } catch (Exception e) {
	            throw new MgmtException( "Invalid format name.\nAllowed alpha-numeric, '-' and space characters.", e );
	        }
	        
			// The format is checked first. After that, an agent manager bean under key "AM1" is
			// rejected, a directory service bean must sit under "DIRECTORY SERVICE", and any other
			// bean under either reserved key is rejected as a reserved name.
			if ((iMgmtBean instanceof IAgentManagerBean) || (iMgmtBean instanceof IBackupAgentManagerBean) ){
				if(!name.equals("AGENT MANAGER"))
					throw new MgmtException("Invalid name. Valid name is - \"AGENT MANAGER\".");
			}
			else if((iMgmtBean instanceof IDirectoryServiceBean) || (iMgmtBean instanceof IBackupDirectoryServiceBean)){
				if(!name.equals("DIRECTORY SERVICE"))
					throw new MgmtException("Invalid name. Valid name is - \"DIRECTORY SERVICE\".");
			}
			else if (name.equals("AGENT MANAGER") || name.equals("DIRECTORY SERVICE"))
				throw new MgmtException(name + " is reserved name.");
		}
		/**
		 * rejects broker, backup broker, agent manager and directory service
		 * components, which a fault tolerant container can't host.
		 * @param type
		 * @throws MgmtException
		 */
		private void validateComponentType(String type) throws MgmtException {   
			if (type.equals("MQ_BROKER") 
					|| type.equals("MQ_BACKUP_BROKER")
					|| type.equals("MF_AGENT_MANAGER")
					|| type.equals("MF_DIRECTORY_SERVICE"))
				throw new MgmtException("Illegal component");
		}

    }
    
    public static class MetricsCollectionType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractMetricsCollectionType implements IContainerBean.IMetricsCollectionType
    {
        public MetricsCollectionType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }
    
    public static class SystemPropertiesType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractSystemPropertiesType implements IContainerBean.ISystemPropertiesType
    {
        public SystemPropertiesType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }
    
    public static class EnabledMetricsType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractEnabledMetricsType implements IContainerBean.IEnabledMetricsType
    {
        public EnabledMetricsType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }
    
    public static class EnabledAlertsType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractEnabledAlertsType implements IContainerBean.IEnabledAlertsType
    {
        public EnabledAlertsType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }

        /**
         * Only a trailing ".*" is refused: "jvm.memory.*" throws, while "jvm.*.used" is accepted
         * because endsWith checks just the suffix.
         */
        public void addEntry( String metricName, final IContainerBean.IEnabledAlertParams iEnabledAlertParams )
                throws MgmtException
        {
	        // check if the name doesn't end with ".*" (wildcard)
	        if(metricName.endsWith(".*")){
	            throw new MgmtException("Cannot set alerts for a metric pattern containing wild cards '"+
	                    metricName+"'");
	        }
	        
	        super.addEntry(metricName, iEnabledAlertParams);
        }
    }
    
    public static class EnabledAlertParams extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractEnabledAlertParams implements IContainerBean.IEnabledAlertParams
    {
        public EnabledAlertParams( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }
    
    public static class CentralConnectionType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractCentralConnectionType implements IContainerBean.ICentralConnectionType
    {
        public CentralConnectionType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }
    
    public static class ExtensionsType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractExtensionsType implements IContainerBean.IExtensionsType
    {
        public ExtensionsType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }
    
    /**
     * The role and peer setters accept writes only while the static flag is set. The
     * failure-detection setters instead require the owning container to have a role and this role
     * to be PRIMARY, so a BACKUP container's detection settings cannot be changed here.
     */
    public static class FaultToleranceType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractFaultToleranceType implements IContainerBean.IFaultToleranceType
    {
        public FaultToleranceType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
       
        /**
         * Setting the role also updates the static CURRENT_FT_ROLE.
         */
        public void setFaultToleranceRole(String strRole) throws MgmtException {
        	if(!m_bEnableFT)
        		throw new MgmtException("Illegal operation");
        	// CURRENT_FT_ROLE changes before the base setter runs, so if super throws, the static
        	// field already holds strRole.
        	CURRENT_FT_ROLE = strRole;
            super.setFaultToleranceRole(strRole);
		}

		
		public void setFaultTolerancePeerRef(IMgmtBeanBase peer) throws MgmtException {
        	if(!m_bEnableFT)
        		throw new MgmtException("Illegal operation");
            super.setFaultTolerancePeerRef(peer);
		}
		
	    /**
	     * Every failure-detection setter below makes the same two checks. A container with no role
	     * gets "Illegal operation", and a BACKUP container gets a message naming the setting.
	     */
	    public void setFaultDetectionInterval(int iInterval) throws MgmtException
	    {
	        if(!((ContainerBean)m_parent).isFaultTolerant())
	            throw new MgmtException("Illegal operation");
	        if(isPrimaryFaultRole())
	            super.setFaultDetectionInterval(iInterval);
	        else
	            throw new MgmtException("Cannot set FaultDetectionInterval for Backup Container");
	    }
	    
	    public void setFaultDetectionTimeout(int timeout) throws MgmtException
	    {
	        if(!((ContainerBean)m_parent).isFaultTolerant())
	            throw new MgmtException("Illegal operation");
	        if(isPrimaryFaultRole())
	        {
	            super.setFaultDetectionTimeout(timeout);
	        }
	        else
	        {
	            throw new MgmtException("Cannot set FaultDetectionTimeout for Backup Container");
	        }
	    }
	    
	    public void setFailureDetectionConnectionurls(String strUrls) throws MgmtException
	    {
	        if(!((ContainerBean)m_parent).isFaultTolerant())
	            throw new MgmtException("Illegal operation");
	        if(isPrimaryFaultRole())
	        {
	            super.setFailureDetectionConnectionurls(strUrls);
	        }
	        else
	        {
	            throw new MgmtException("Cannot set Failure Detection ConnectionURLs for Backup Container");
	        }
	    }

	    public void setFailureDetectionDefaultUser(String strUser) throws MgmtException
	    {
	        if(!((ContainerBean)m_parent).isFaultTolerant())
	            throw new MgmtException("Illegal operation");
	        if(isPrimaryFaultRole())
	        {
	            super.setFailureDetectionDefaultUser(strUser);
	        }
	        else
	        {
	            throw new MgmtException("Cannot set Failure Detection DefaultUser for Backup Container");
	        }
	    }

	    public void setFailureDetectionDefaultPassword(String strPassword) throws MgmtException
	    {
	        if(!((ContainerBean)m_parent).isFaultTolerant())
	            throw new MgmtException("Illegal operation");
	        if(isPrimaryFaultRole())
	        {
	            super.setFailureDetectionDefaultPassword(strPassword);
	        }
	        else
	        {
	            throw new MgmtException("Cannot set Failure Detection DefaultPassword for Backup Container");
	        }
	    }

	    public void setFailureDetectionConnectTimeout(int iConnectTimeout) throws MgmtException
	    {
	        if(!((ContainerBean)m_parent).isFaultTolerant())
	            throw new MgmtException("Illegal operation");
	        if(isPrimaryFaultRole())
	        {
	            super.setFailureDetectionConnectTimeout(iConnectTimeout);
	        }
	        else
	        {
	            throw new MgmtException("Cannot set Failure Detection ConnectTimeout for Backup Container");
	        }
	    }

	    public void setFailureDetectionSocketConnectTimeout(int iSocketConnectTimeout) throws MgmtException
	    {
	        if(!((ContainerBean)m_parent).isFaultTolerant())
	            throw new MgmtException("Illegal operation");
	        if(isPrimaryFaultRole())
	        {
	            super.setFailureDetectionSocketConnectTimeout(iSocketConnectTimeout);
	        }
	        else
	        {
	            throw new MgmtException("Cannot set Failure Detection SocketConnectTimeout for Backup Container");
	        }
	    }
	    
	    private boolean isPrimaryFaultRole() throws MgmtException {
	    	// The constant comes first so that a null role yields false instead of a
	    	// NullPointerException.
	    	return "PRIMARY".equals(getFaultToleranceRole());
	    }
	 

    }
    
    public static class ConnectionType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractConnectionType implements IContainerBean.IConnectionType
    {
        public ConnectionType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }
    
    public static class StartupParams extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractStartupParams implements IContainerBean.IStartupParams
    {
        public StartupParams( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }

        /**
         * Checks run before the reference is stored: forbidden bean kinds are refused first, then
         * a second agent manager or directory service in the same map. The value is written
         * through setReferenceAttribute under CONFIG_REF.
         */
        public void setConfigRef(IMgmtBeanBase iMgmtBeanBase) throws MgmtException {
        	if(!validateComponentType(iMgmtBeanBase)){
        		throw new MgmtException("Invalid component type.");
        	}
        	checkDuplicates(iMgmtBeanBase);
			super.setReferenceAttribute("CONFIG_REF", iMgmtBeanBase);

		}
		/**
		 * rejects a second agent manager or directory service in the same container
		 * @param iMgmtBeanBase
		 * @throws MgmtException 
		 */
		private void checkDuplicates(IMgmtBeanBase iMgmtBeanBase) throws MgmtException {
			String amRuntime = null;
			if ((iMgmtBeanBase instanceof IAgentManagerBean) 
					|| (iMgmtBeanBase instanceof IBackupAgentManagerBean) )
				amRuntime = "AGENT MANAGER";
				
			if((iMgmtBeanBase instanceof IDirectoryServiceBean) 
					|| (iMgmtBeanBase instanceof IBackupDirectoryServiceBean) ) 
				amRuntime = "DIRECTORY SERVICE";
			if (amRuntime == null) {
				return;
			}
			// The parent is the components map, whose keys are runtime IDs. validateComponentName
			// forces these components under the reserved keys, so finding the key means one is
			// already deployed. For example, adding a backup agent manager to a map that already
			// holds "AGENT MANAGER" throws naming MF_AGENT_MANAGER.
			IMgmtMapBase container = (IMgmtMapBase) getParent();
			List runtimeIDs = container.getKeyNames();
			if (runtimeIDs.contains(amRuntime)) {
				String compType = amRuntime.equals("AGENT MANAGER") ? "MF_AGENT_MANAGER" : "MF_DIRECTORY_SERVICE";
				throw new MgmtException(compType + " can't be deployed twice to the container");
			}
		}
		
		/**
		 * Returns false for containers, component and container collections, and authentication
		 * domain, user and group beans. Anything else passes, including null, since instanceof on
		 * null is false.
		 */
		private boolean validateComponentType(IMgmtBeanBase iMgmtBeanBase){
			if((iMgmtBeanBase instanceof IContainerBean) ||
					(iMgmtBeanBase instanceof IComponentCollectionBean) ||
					(iMgmtBeanBase instanceof IContainerCollectionBean) ||
					(iMgmtBeanBase instanceof IAuthenticationDomainBean) ||
					(iMgmtBeanBase instanceof IAuthenticationUserBean) ||
					(iMgmtBeanBase instanceof IAuthenticationGroupBean)
					)
				return false;
			return true;
			
		}
    }
    
    public static class ExtensionType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractExtensionType implements IContainerBean.IExtensionType
    {
        public ExtensionType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }

    public static class LibrariesType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractLibrariesType implements IContainerBean.ILibrariesType
    {
        public LibrariesType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }

    public static class DeploymentParametersSet extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractDeploymentParametersSet implements IContainerBean.IDeploymentParametersSet
    {
        public DeploymentParametersSet( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }
    
    public static class LibraryParams extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractLibraryParams implements IContainerBean.ILibraryParams
    {
        public LibraryParams( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }

    public static class DeploymentParameterType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean.AbstractDeploymentParameterType implements IContainerBean.IDeploymentParameterType
    {
        public DeploymentParameterType( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }

}
