/*
 * Holds the configuration of one container and manages pairing it with a fault-tolerant backup.
 * createBackupContainer checks the hosted components, clones the container and marks the two as
 * PRIMARY and BACKUP, each pointing to the other. deleteBean undoes that pairing according to the
 * role it finds. The FaultToleranceType setters only work while the static m_bEnableFT flag is
 * raised, so each fault-tolerance change brackets its writes with that flag. ComponentsType and
 * StartupParams check every component entry against the reserved names "AGENT MANAGER" and
 * "DIRECTORY SERVICE" and the forbidden component types.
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
import com.bradetec.mf.common.security.IManagementSecurityConfigurator;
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
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The container name is kept equal to the last segment of the bean's name at creation, on view
 * rename and on clone, and the domain name comes from the bean factory.
 */
public class ContainerBean extends AbstractContainerBean implements IContainerBean {

	/**
	 * Reserved component key: an agent manager or backup agent manager entry must use this name,
	 * and no other component may use it.
	 */
	private static final String AM_RUNTIME_ID = "AGENT MANAGER";
	/**
	 * Reserved component key: a directory service or backup directory service entry must use this
	 * name, and no other component may use it.
	 */
	private static final String DS_RUNTIME_ID = "DIRECTORY SERVICE";
	/**
	 * Shared by every instance. FaultToleranceType.setFaultToleranceRole and
	 * setFaultTolerancePeerRef throw "Illegal operation" unless it is true. createBackupContainer
	 * and resetFT raise it only around their own writes.
	 */
	private static boolean  m_bEnableFT = false;
	/**
	 * Meta-attribute key that createBackupContainer sets to Boolean.TRUE on the primary and
	 * deleteBean of the backup removes again.
	 */
	private static String EXCLUDE_TEMPLATE_TYPE = "EXCLUDE_TEMPLATE_TYPE";
    /**
     * Role of the container most recently loaded, or of one whose role was just set. It is
     * static, so it follows the last load, not a particular instance.
     */
    private static String CURRENT_FT_ROLE = "";
    
	public ContainerBean(MgmtBeanFactory mgmtBeanFactory) {
		super(mgmtBeanFactory);
	}

	
    public void createBean(String localrootName, String path, String fileName, String scope) throws MgmtException{
    	super.createBean(localrootName, path, fileName, scope);
        // The container name is the tail of the config bean name, so it matches the name the bean
        // was created under.
        setContainerName(getConfigBeanNameTail());
        // Calls the parent setter directly because this class's own setDomainName always throws.
        super.setDomainName(getMgmtBeanFactory().getDomain());
    }
	
    /**
     * Refreshes CURRENT_FT_ROLE after every load. A non-fault-tolerant container clears it to "".
     */
    public void loadBean(String specification, String path) throws MgmtException{
        super.loadBean(specification, path);
        if(isFaultTolerant())
        	CURRENT_FT_ROLE = getFaultToleranceParameters().getFaultToleranceRole();
        else
        	CURRENT_FT_ROLE = "";
    }

    /**
     * Always throws. The domain name is set once in createBean from the bean factory's domain.
     */
    public void setDomainName(String domainName) throws MgmtException{
        throw new MgmtException("Can't set Domain Name - implied through Domain Connection");
    }
    
    /**
     * Keeps the text after the last '/'. For "Containers/dev/ctr1" the container name becomes
     * "ctr1". With no '/', lastIndexOf gives -1 and the whole view name is used.
     */
    protected void viewNameChange(String viewName) throws MgmtException {
    	int start = viewName.lastIndexOf('/');
    	setContainerName(viewName.substring(start+1));
    }

    public String generateBootFile() throws MgmtException
    {
		try {
			// Export is done by the factory for this container in its domain, and any failure
			// comes back wrapped as a MgmtException.
			return getMgmtBeanFactory().exportContainerBootConfiguration(this, getDomainName());
		} catch (Exception e) {
			throw new MgmtException("Failed to generate boot file", e);		
		}
    }
    
    /**
     * The container must already be saved, must host no directory service, agent manager or broker
     * components, and must not yet have a fault-tolerance peer.
     */
    public IContainerBean createBackupContainer(String backupContainerName) throws MgmtException {
    	if(isNewBean()) 
    		throw new MgmtException("Container "+getContainerName()+" should be saved first.");
    	
    	verifyComponentsList();
        IFaultToleranceType ft = null;
        boolean transient_ft = false;
        // If the parameters cannot be read, a new object is built and flagged transient, so it is
        // attached to this bean only after its role and peer are filled in.
        try{
        	ft = this.getFaultToleranceParameters();
        }catch(Exception e){
        	ft = createFaultToleranceParameters();
        	transient_ft = true;
        }
    	// A non-null peer reference means this container is already half of a pair.
    	if(ft.getFaultTolerancePeerRef(null)!=null)
    		throw new MgmtException("Can not create backup container - already exists");
    	try{
    		// Raised before cloning so that the role and peer setters below are accepted.
    		m_bEnableFT = true;
	        ContainerBean backupContainer = (ContainerBean)clone(backupContainerName);
	        if(backupContainer == null)
	        	return backupContainer;
	        IFaultToleranceType backupFt = null;
	        boolean backup_transient_ft = false;
	        try{
	        	backupFt = backupContainer.getFaultToleranceParameters();
	        	
	        }catch(Exception e){
	        	backupFt = createFaultToleranceParameters();
	        	backup_transient_ft = true;
	        }
	        
	    	// mark the primary container as excluded from template handling
	    	HashMap metaAttributes = getConfigBean().getMetaAttributes(); 
	        // The primary is excluded from template handling as long as its backup exists.
	        metaAttributes.put(EXCLUDE_TEMPLATE_TYPE, Boolean.TRUE);
	        getConfigBean().setMetaAttributes( metaAttributes );
	                
	        // The backup points to this container, and this container points back to the backup,
	        // so either side can find its partner when deleted.
	        backupFt.setFaultToleranceRole("BACKUP");
	        backupFt.setFaultTolerancePeerRef(this);
	        
	        // Transient parameters are attached only here, after role and peer are set.
	        if(backup_transient_ft)
	        	backupContainer.setFaultToleranceParameters(backupFt);
	        
	        // Set last, so CURRENT_FT_ROLE, which the role setter updates, ends as "PRIMARY".
	        ft.setFaultToleranceRole("PRIMARY");
	        ft.setFaultTolerancePeerRef(backupContainer);
	        
	        if(transient_ft)
	        	setFaultToleranceParameters(ft);

	        // The flag is lowered on both the success and the failure path. The rethrown exception
	        // keeps only the message of the cause.
	        m_bEnableFT = false;
	        return backupContainer;
    	}catch(Exception e){
    		m_bEnableFT = false;
    		throw new MgmtException(e.getMessage());
    	}
    }

    /**
     * Role "" deletes only this bean. PRIMARY first deletes the backup peer through the factory.
     * BACKUP clears the primary's role and peer and removes its template exclusion. Any exception,
     * for example unreadable fault-tolerance parameters, falls through to a plain
     * super.deleteBean().
     */
    protected void deleteBean() throws Exception{
    	IFaultToleranceType faultTolerance = null;
    	try{
        	faultTolerance = this.getFaultToleranceParameters();
        	MgmtBeanFactory factory = this.getMgmtBeanFactory();
        	if(faultTolerance.getFaultToleranceRole().equals("")){
        		super.deleteBean();
        	}
        	if(faultTolerance.getFaultToleranceRole().equals("PRIMARY")){
        		factory.deleteBean(faultTolerance.getFaultTolerancePeerRef());
        		super.deleteBean();
        	}
        	if(faultTolerance.getFaultToleranceRole().equals("BACKUP")){
        		// The peer is cast to ContainerBean so the private resetFT can be called on it.
        		IContainerBean primaryContainer =  (IContainerBean)faultTolerance.getFaultTolerancePeerRef();
        		((ContainerBean)primaryContainer).resetFT();
        		
        		// reset template restriction (remove EXCLUDE_TEMPLATE_TYPE from meta-attributes of the primary container)
            	HashMap metaAttributes = primaryContainer.getConfigBean().getMetaAttributes(); 
                metaAttributes.remove(EXCLUDE_TEMPLATE_TYPE);
                primaryContainer.getConfigBean().setMetaAttributes( metaAttributes );
                
        		super.deleteBean();
        	}
        	// Commits through the factory after the role-specific deletions.
        	getMgmtBeanFactory().commit();
    	}catch(Exception e){
    		super.deleteBean();
    	}
    }

    /**
     * Only a PRIMARY container is changed. Its role becomes "", which also sets CURRENT_FT_ROLE to
     * "", and its peer reference attribute is removed. Errors are swallowed after the flag is
     * lowered.
     */
    private void resetFT(){
    	IFaultToleranceType ft = null;
    	try{
        	ft = this.getFaultToleranceParameters();
        	if(ft.getFaultToleranceRole().equals("PRIMARY")){
	        	m_bEnableFT = true;
	        	ft.setFaultToleranceRole("");
	        	ft.removeAttribute("FAULT_TOLERANCE_PEER_REF");
	        	m_bEnableFT = false;
        	}
    	}catch(Exception e){
    		m_bEnableFT = false;
    	}
    }
    
    /**
     * An empty component list passes. Reserved keys are checked before the entries are walked. For
     * a container holding the key "DIRECTORY SERVICE", the message ends with "hosting DIRECTORY
     * SERVICE".
     */
    private void verifyComponentsList() throws MgmtException{
    	String errorMessage = "Can't create backup broker. This container hosting ";
    	IComponentsType list = getComponents();
    	List keyNames = list.getKeyNames();
    	if(keyNames.isEmpty()) return;
    	if(keyNames.contains(DS_RUNTIME_ID))
    		throw new MgmtException(errorMessage + DS_RUNTIME_ID);
    	if(keyNames.contains(AM_RUNTIME_ID))
    		throw new MgmtException(errorMessage + AM_RUNTIME_ID);
    	Iterator iterator = keyNames.iterator();
    	while(iterator.hasNext()){
    		// Each entry's type is read from the config bean it references. The first MQ_BROKER or
    		// MQ_BACKUP_BROKER found stops the check with an exception.
    		IStartupParams params = (IStartupParams)list.getEntry((String)iterator.next());
    		String type = params.getConfigRef().getConfigBean().getConfigType().getName();
    		if(type.equals("MQ_BROKER"))
    			throw new MgmtException(errorMessage + "broker component.");
    		if(type.equals("MQ_BACKUP_BROKER"))
    			throw new MgmtException(errorMessage + "backup broker component.");
    	}
	}
    
    /**
     * True only when the role can be read and is non-empty. Missing or unreadable parameters count
     * as not fault tolerant.
     */
    public boolean isFaultTolerant(){
    	IFaultToleranceType fault_tolerance = null;
    	try{
    		fault_tolerance = getFaultToleranceParameters();
    		if(fault_tolerance.getFaultToleranceRole().equals(""))
    			return false;
    		else
    			return true;
    	}catch(Exception e){
    		return false;
    	}
    }

	/**
	 * Paired containers cannot be cloned. An error while reading the parameters is taken as "no
	 * role", and the clone is allowed.
	 */
	public IMgmtBeanBase clone(String destPathAndName) throws MgmtException {
    	IFaultToleranceType fault_tolerance = null;
    	boolean ftRole = false;
    	try{
    		fault_tolerance = getFaultToleranceParameters();
    		if(fault_tolerance.getFaultToleranceRole().equals("PRIMARY") || 
    		   fault_tolerance.getFaultToleranceRole().equals("BACKUP"))
    			ftRole = true;
    	}catch(Exception e){
    	}
    	if(ftRole)
    		throw new MgmtException("Illegal operation.Primary or backup container can't be clone.");

       ContainerBean container = (ContainerBean)super.clone(destPathAndName);
       // The clone is renamed to the tail of its own bean name, which comes from destPathAndName.
       container.setContainerName(container.getConfigBeanNameTail());
       return container;
    }

	static public class ComponentsType extends AbstractContainerBean.AbstractComponentsType implements IContainerBean.IComponentsType
	{
	    public ComponentsType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	    
	    /**
	     * Only IStartupParams entries are accepted. Component types are checked only while this
	     * map's own container has a fault-tolerance role, but the name is always validated.
	     */
	    public void add(String key, Object value) throws MgmtException{
			if(value instanceof IStartupParams){
				// The parent map is cast to ContainerBean. Its fault-tolerance state decides
				// whether the type check runs.
				if(((ContainerBean)m_parent).isFaultTolerant()){
					String type = ((IStartupParams)value).getConfigRef().getConfigBean().getConfigType().getName();
					validateComponentType(type);
				}
				validateComponentName(key,((IStartupParams)value).getConfigRef());
				super.add(key, value);
			}
			else
			throw new MgmtException("Invalid object type. Only IContainerBean.IStartupParams can be added to the components list");
		}
	    
	    /**
	     * Goes through add, so the same type and name checks apply.
	     */
	    public void addEntry(String key, IStartupParams entry) throws MgmtException{
	    	add(key, entry);
	    }
	    
        /**
         * Before the entry is removed, "manage" permissions on the object "<config bean
         * name>:ID=<key>" are removed through the directory service. If that fails with a
         * DirectoryServiceException, the entry stays in the map.
         */
        public void deleteEntry(String key) throws MgmtException {
        	IDirectoryFileSystemService directory = super.getMgmtBeanFactory().getConfigServerUtility().getDirectoryService();
			String componentObjectName = this.getConfigBean().getName() + ":ID="+key; 
			try {
				    ((IManagementSecurityConfigurator)(directory)).removeManagementPermissions(
						new String[] { componentObjectName },
						"manage" );
            } catch (DirectoryServiceException e) {
                throw new MgmtException("You are not authorized to (un)set manage permissions already defined for " +
                		"this component, you are therefore not allowed to remove this component from its container", e);
            } 
            super.deleteEntry(key);
	    }
	    
	    /**
	     * Format is checked first by ValidName.validate with argument 3. Then agent manager beans
	     * must be keyed AGENT MANAGER, directory service beans DIRECTORY SERVICE, and any other
	     * bean may use neither name.
	     */
	    private void validateComponentName(String componentName, IMgmtBeanBase configBean) throws MgmtException {
			try {
				ValidName.validate(componentName, 3);
		    } catch(Exception e) {
		        throw new MgmtException("Invalid format name.\nAllowed alpha-numeric, '-' and space characters.", e);
		    }
	    	if((configBean instanceof IAgentManagerBean) ||
	    	   (configBean instanceof IBackupAgentManagerBean)){
	    		if(!componentName.equals(AM_RUNTIME_ID))
		    		throw new MgmtException("Invalid name. Valid name is - \""+AM_RUNTIME_ID+"\".");
			    		
	    	}else
	    	if((configBean instanceof IDirectoryServiceBean) ||
	 	       (configBean instanceof IBackupDirectoryServiceBean)){
	    		if(!componentName.equals(DS_RUNTIME_ID))
		    		throw new MgmtException("Invalid name. Valid name is - \""+DS_RUNTIME_ID+"\".");
	    	} else{
	    		if(componentName.equals(AM_RUNTIME_ID) || componentName.equals(DS_RUNTIME_ID))
	    			throw new MgmtException(componentName+" is reserved name.");
	    	}
	    }
	    
	    /**
	     * Used only for containers that have a fault-tolerance role. Brokers, backup brokers,
	     * agent managers and directory services are refused.
	     */
	    private void validateComponentType(String componentType) throws MgmtException{
	    	if(componentType.equals("MQ_BROKER") || 
	    	   componentType.equals("MQ_BACKUP_BROKER") ||
	    	   componentType.equals("MF_AGENT_MANAGER") ||
	    	   componentType.equals("MF_DIRECTORY_SERVICE"))
	    		throw new MgmtException("Illegal component");
	    }
	    
	}

	/**
	 * Both setters require m_bEnableFT, so code outside createBackupContainer and resetFT cannot
	 * change a container's pairing.
	 */
	static public class FaultToleranceType extends AbstractContainerBean.AbstractFaultToleranceType implements IContainerBean.IFaultToleranceType
	{
	    public FaultToleranceType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	    
	    public void setFaultToleranceRole(String value) throws MgmtException{
	    	if(m_bEnableFT){
	    		// The static role is updated before the attribute, and it is updated even if the
	    		// parent setter then fails.
	    		CURRENT_FT_ROLE = value;
	    		super.setFaultToleranceRole(value);
	    	}else
	    		throw new MgmtException("Illegal operation");
	    }
	    
	    public void setFaultTolerancePeerRef(IMgmtBeanBase faultTolerancePeerRef) throws MgmtException{
	    	if(m_bEnableFT){
	    		super.setFaultTolerancePeerRef(faultTolerancePeerRef);
	    	}else
	    		throw new MgmtException("Illegal operation");
	    }
	}
	
	static public class DeploymentParametersSet extends AbstractContainerBean.AbstractDeploymentParametersSet implements IContainerBean.IDeploymentParametersSet
	{
	    public DeploymentParametersSet(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class ConnectionType extends AbstractContainerBean.AbstractConnectionType implements IContainerBean.IConnectionType
	{
	    public ConnectionType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class MetricsCollectionType extends AbstractContainerBean.AbstractMetricsCollectionType implements IContainerBean.IMetricsCollectionType
	{
	    public MetricsCollectionType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class MonitoringType extends AbstractContainerBean.AbstractMonitoringType implements IContainerBean.IMonitoringType
	{
	    public MonitoringType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class StartupParams extends AbstractContainerBean.AbstractStartupParams implements IContainerBean.IStartupParams
	{
	    public StartupParams(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	    
	    /**
	     * Order: reject forbidden bean kinds, reject a second agent manager or directory service
	     * in the same map, then store the reference under CONFIG_REF.
	     */
	    public void setConfigRef(IMgmtBeanBase configBean) throws MgmtException{
	    	if(!validateComponentType(configBean))
	    		throw new MgmtException("Invalid component type.");
            checkDuplicates(configBean); 		
	    	super.setReferenceAttribute("CONFIG_REF", configBean);
	    }

		/**
		 * Only agent manager and directory service beans are checked. They map to their reserved
		 * key. If the parent components map already has that key, for example "AGENT MANAGER",
		 * deploying another one throws.
		 */
		private void checkDuplicates(IMgmtBeanBase configRef) throws MgmtException {
			String entryName = null;
			if( (configRef instanceof IAgentManagerBean) || (configRef instanceof IBackupAgentManagerBean) )
				entryName = AM_RUNTIME_ID;
			if( (configRef instanceof IDirectoryServiceBean) || (configRef instanceof IBackupDirectoryServiceBean) )
				entryName = DS_RUNTIME_ID;
			if(entryName == null) return;
			List list = ((IMgmtMapBase)getParent()).getKeyNames();
			if(list.contains(entryName)){
				String component = entryName.equals(AM_RUNTIME_ID) ? "MF_AGENT_MANAGER" : "MF_DIRECTORY_SERVICE";
                throw new MgmtException(component + " can't be deployed twice to the container");
			}
		}
	    
	    /**
	     * Containers, collections and authentication domain, user and group beans cannot be
	     * components. Any other bean is accepted.
	     */
	    private boolean  validateComponentType(IMgmtBeanBase configBean){
	    	if((configBean instanceof IContainerBean) ||
	    	   (configBean instanceof IComponentCollectionBean) ||
	    	   (configBean instanceof IContainerCollectionBean) ||
	    	   (configBean instanceof IAuthenticationDomainBean) ||
	    	   (configBean instanceof IAuthenticationUserBean) ||
	    	   (configBean instanceof IAuthenticationGroupBean))
	    		return false;
	    	else
	    		return true;
	    }
	}
	
	static public class ExtensionsType extends AbstractContainerBean.AbstractExtensionsType implements IContainerBean.IExtensionsType
	{
	    public ExtensionsType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class SystemPropertiesType extends AbstractContainerBean.AbstractSystemPropertiesType implements IContainerBean.ISystemPropertiesType
	{
	    public SystemPropertiesType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class CacheType extends AbstractContainerBean.AbstractCacheType implements IContainerBean.ICacheType
	{
	    public CacheType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class DeploymentParameterType extends AbstractContainerBean.AbstractDeploymentParameterType implements IContainerBean.IDeploymentParameterType
	{
	    public DeploymentParameterType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class LibrariesType extends AbstractContainerBean.AbstractLibrariesType implements IContainerBean.ILibrariesType
	{
	    public LibrariesType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class LibraryParams extends AbstractContainerBean.AbstractLibraryParams implements IContainerBean.ILibraryParams
	{
	    public LibraryParams(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}
	
	static public class ExtensionType extends AbstractContainerBean.AbstractExtensionType implements IContainerBean.IExtensionType
	{
	    public ExtensionType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}
}
