/*
 * Registers seventeen configuration bean types with the inherited `MgmtBeanFactory` registry and
 * exposes typed accessors for most of them. The constructor builds one definition map per type and
 * passes it to `registerBean`. Each accessor group pairs with one type string: the names method
 * lists stored elements of that type, get constructs a fresh implementation bean bound to this
 * factory and loads it by name, and create builds a new one with the registered version strings.
 * Save and delete go to the inherited `saveBean` and `deleteBean`. Agent manager and directory
 * service beans add steps around those calls: a primary's deletion cascades to its backup, a
 * backup's deletion rewrites references on its primary, and saving a backup first checks that its
 * primary reference is set.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.IBackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.IBackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean;
import com.bradetec.mf.mgmtapi.config.IComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.IContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.IDomainBean;
import com.bradetec.mf.mgmtapi.config.IGenericComponentBean;
import com.bradetec.mf.mgmtapi.config.IHostManagerBean;
import com.bradetec.mf.mgmtapi.config.ILoggerBean;
import com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.impl.AgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationUserBean;
import com.bradetec.mf.mgmtapi.config.impl.BackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.BackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.impl.CollectionsMonitorBean;
import com.bradetec.mf.mgmtapi.config.impl.ComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ContainerBean;
import com.bradetec.mf.mgmtapi.config.impl.ContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.impl.DirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.impl.DomainBean;
import com.bradetec.mf.mgmtapi.config.impl.GenericComponentBean;
import com.bradetec.mf.mgmtapi.config.impl.HostManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.LoggerBean;
import com.bradetec.mf.mgmtapi.config.impl.ReplicationConnectionBean;

import java.util.HashMap;

/**
 * The class is not declared abstract, so it can be constructed directly, and every constructed
 * instance runs the full set of registrations before any accessor can be called on it.
 */
public class AbstractMFMgmtBeanFactory extends MgmtBeanFactory
{
    /**
     * Runs once per factory instance. Each register call below must stay paired with the type
     * string its accessors pass to `listConfigElements`, `loadBean` and `createBean`; the strings
     * are repeated as literals in both places rather than shared.
     */
    public AbstractMFMgmtBeanFactory()
    {
        registerDomainBean();
        registerContainerBean();
        registerActivationDaemonBean();
        registerAgentManagerBean();
        registerBackupAgentManagerBean();
        registerDirectoryServiceBean();
        registerBackupDirectoryServiceBean();
        registerReplicationConnectionBean();
        registerComponentCollectionBean();
        registerContainerCollectionBean();
        registerCollectionsMonitorBean();
        registerAuthenticationDomainBean();
        registerAuthenticationUserBean();
        registerAuthenticationGroupBean();
        registerGenericComponentBean();
        registerHostManagerBean();
        registerLoggerBean();
    }

    // ====== DomainBean factory methods ====== //

    private void registerDomainBean()
    {
        // The definition is a raw `HashMap` keyed by underscore-prefixed strings. It holds the
        // type string, two version strings, the implementation `Class` object and a `Boolean`
        // template flag, all read by the inherited `registerBean`.
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_DOMAIN");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", DomainBean.class);
        // The domain type is registered without template support, and this class offers no create
        // or delete method for it, only list, get and save.
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    public java.util.List getDomainBeanNames() throws MgmtException 
    {
        // Returns the inherited lookup's result for the type string unchanged; no filtering or
        // copying happens here.
        return listConfigElements("MF_DOMAIN");
    }

    public IDomainBean getDomainBean(String beanName)  throws MgmtException
    {
        // Every call constructs a new bean bound to this factory, so two calls with the same name
        // give two separate objects, and edits to one are not seen through the other.
        DomainBean bean = new DomainBean(this);
        // Any `MgmtException` from loading, such as an unknown name, reaches the caller as is,
        // because no bean is returned unless the load finishes.
        bean.loadBean(beanName, "MF_DOMAIN");
        return bean;
    }


    public void saveDomainBean(IDomainBean bean) throws MgmtException
    {
        
        // Domain beans get no validation before saving; the bean goes straight to the inherited
        // `saveBean`.
        saveBean(bean);
    }

    // ====== ContainerBean factory methods ====== //

    private void registerContainerBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_CONTAINER");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", ContainerBean.class);
        // Containers are one of five types registered with the template flag set to TRUE. The
        // others are activation daemon, authentication domain, generic component and logger; every
        // other type passes FALSE.
        beanDef.put("_CAN_TEMPLATE", Boolean.TRUE);

        registerBean(beanDef);
    }

    public java.util.List getContainerBeanNames() throws MgmtException 
    {
        return listConfigElements("MF_CONTAINER");
    }

    public IContainerBean getContainerBean(String beanName)  throws MgmtException
    {
        ContainerBean bean = new ContainerBean(this);
        bean.loadBean(beanName, "MF_CONTAINER");
        return bean;
    }

    public IContainerBean createContainerBean(String beanName)  throws MgmtException
    {
        ContainerBean bean = new ContainerBean(this);
        // The version strings passed to `createBean` are the same literals put in the registered
        // definition ("107" and "10.0"). A version change has to be made in both places for each
        // type.
        bean.createBean(beanName, "MF_CONTAINER", "107", "10.0");
        return bean;
    }

    public void saveContainerBean(IContainerBean bean) throws MgmtException
    {
        
        saveBean(bean);
    }

    public void deleteContainerBean(IContainerBean bean) throws MgmtException
    {
        // Deleting a container has no cascade or reference cleanup here; only the bean itself is
        // deleted.
        deleteBean(bean);
    }

    // ====== ActivationDaemonBean factory methods ====== //

    private void registerActivationDaemonBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_ACTIVATION_DAEMON");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", ActivationDaemonBean.class);
        // Registered with template support, like containers.
        beanDef.put("_CAN_TEMPLATE", Boolean.TRUE);

        registerBean(beanDef);
    }

    public java.util.List getActivationDaemonBeanNames() throws MgmtException 
    {
        return listConfigElements("MF_ACTIVATION_DAEMON");
    }

    public IActivationDaemonBean getActivationDaemonBean(String beanName)  throws MgmtException
    {
        ActivationDaemonBean bean = new ActivationDaemonBean(this);
        // Loads by name under the activation-daemon type string; a name stored under another type
        // is not looked up.
        bean.loadBean(beanName, "MF_ACTIVATION_DAEMON");
        return bean;
    }

    public IActivationDaemonBean createActivationDaemonBean(String beanName)  throws MgmtException
    {
        ActivationDaemonBean bean = new ActivationDaemonBean(this);
        bean.createBean(beanName, "MF_ACTIVATION_DAEMON", "107", "10.0");
        return bean;
    }

    public void saveActivationDaemonBean(IActivationDaemonBean bean) throws MgmtException
    {
        
        saveBean(bean);
    }

    public void deleteActivationDaemonBean(IActivationDaemonBean bean) throws MgmtException
    {
        // No reference cleanup is done for activation daemons before deletion.
        deleteBean(bean);
    }

    // ====== AgentManagerBean factory methods ====== //

    private void registerAgentManagerBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_AGENT_MANAGER");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", AgentManagerBean.class);
        // Agent managers are not template-capable, and they take part in the primary/backup
        // cascade handled in the delete methods below.
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    public java.util.List getAgentManagerBeanNames() throws MgmtException 
    {
        return listConfigElements("MF_AGENT_MANAGER");
    }

    public IAgentManagerBean getAgentManagerBean(String beanName)  throws MgmtException
    {
        AgentManagerBean bean = new AgentManagerBean(this);
        // A fresh instance per call, as with every get method in this class.
        bean.loadBean(beanName, "MF_AGENT_MANAGER");
        return bean;
    }

    public IAgentManagerBean createAgentManagerBean(String beanName)  throws MgmtException
    {
        AgentManagerBean bean = new AgentManagerBean(this);
        bean.createBean(beanName, "MF_AGENT_MANAGER", "107", "10.0");
        return bean;
    }

    public void saveAgentManagerBean(IAgentManagerBean bean) throws MgmtException
    {
        
        // Primary agent managers are saved without the reference check that backups get in
        // `saveBackupAgentManagerBean`.
        saveBean(bean);
    }

    public void deleteAgentManagerBean(IAgentManagerBean bean) throws MgmtException
    {
        // Automatically delete any referenced backup agent manager
        
        IAgentManagerBean.IAMReferences amReferences = bean.getConfigElementReferences();
        // With no references object the cascade is skipped entirely and only this bean is deleted.
        if (amReferences != null)
        {
            IMgmtBeanBase backupAM = null;
            // Any exception while resolving the backup reference is discarded, leaving `backupAM`
            // null, so a missing or unreadable backup reference never blocks deleting the primary.
            try { backupAM = amReferences.getBackupAmConfigElementRef(); } catch(Exception e){};
            // The `instanceof` test is false for null and for any reference of another type, so
            // only a real backup agent manager is cascaded.
            if (backupAM instanceof IBackupAgentManagerBean)
            {
                // The backup is deleted before the primary. Its own delete method reads back its
                // primary reference and removes `BACKUP_AM_CONFIG_ELEMENT_REF` from it, and that
                // runs while this primary bean is still in place.
                deleteBackupAgentManagerBean((IBackupAgentManagerBean) backupAM);
            }
        }
        
        // Runs whether or not a backup was found and deleted.
        deleteBean(bean);
    }

    // ====== BackupAgentManagerBean factory methods ====== //

    private void registerBackupAgentManagerBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_BACKUP_AGENT_MANAGER");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", BackupAgentManagerBean.class);
        // Backup agent managers are registered like primaries but have their own type string, so
        // they are listed and loaded separately from primaries.
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    public java.util.List getBackupAgentManagerBeanNames() throws MgmtException 
    {
        // Lists only backup agent managers; primaries are not included under this type string.
        return listConfigElements("MF_BACKUP_AGENT_MANAGER");
    }

    public IBackupAgentManagerBean getBackupAgentManagerBean(String beanName)  throws MgmtException
    {
        BackupAgentManagerBean bean = new BackupAgentManagerBean(this);
        bean.loadBean(beanName, "MF_BACKUP_AGENT_MANAGER");
        return bean;
    }

    public IBackupAgentManagerBean createBackupAgentManagerBean(String beanName)  throws MgmtException
    {
        BackupAgentManagerBean bean = new BackupAgentManagerBean(this);
        bean.createBean(beanName, "MF_BACKUP_AGENT_MANAGER", "107", "10.0");
        // A freshly created backup has no primary reference yet, and `saveBackupAgentManagerBean`
        // rejects it until one is set.
        return bean;
    }

    public void saveBackupAgentManagerBean(IBackupAgentManagerBean bean) throws MgmtException
    {
        
        /*
         * Apply custom validation -- BackupAgentManagerBean must associate with a PrimaryAgentManagerBean
         */
        if (bean != null)
        {
            // A null bean skips this check and is passed on to `saveBean` unchanged.
            IBackupAgentManagerBean.IAMReferences configElementReferences = bean.getConfigElementReferences();
            try
            {
                // The returned value is ignored; the check depends only on whether reading
                // `PRIMARY_AM_CONFIG_ELEMENT_REF` throws.
                configElementReferences.getReferenceAttribute("PRIMARY_AM_CONFIG_ELEMENT_REF");
            }
            catch(MgmtException e)
            {
                // Only `MgmtException` is caught and rewrapped with this message and the original
                // as its cause; any other exception type propagates unwrapped.
                throw new MgmtException("The Primary Reference Attribute is not set for the Backup Agent Manager.", e);
            }
        }
        
        
        // Reached only when the primary reference attribute could be read, or when the bean was
        // null.
        saveBean(bean);
    }

    public void deleteBackupAgentManagerBean(IBackupAgentManagerBean bean) throws MgmtException
    {
        // Update the related primary agent manager to remove the reference to this backup AgentManager
        
        IBackupAgentManagerBean.IAMReferences amReferences = bean.getConfigElementReferences();
        // Precondition: the backup must have a references object and a primary reference that
        // resolves to an `IAgentManagerBean`. Unlike the primary's delete, there is no null check
        // or exception guard here.
        IAgentManagerBean primaryBean = (IAgentManagerBean) amReferences.getPrimaryAmConfigElementRef();
        IAgentManagerBean.IAMReferences configElementReferences = primaryBean.getConfigElementReferences();
        // This removes the back-pointer on the loaded primary object only; no `saveBean` call is
        // made for the primary in this method.
        configElementReferences.removeAttribute("BACKUP_AM_CONFIG_ELEMENT_REF");
        
        // The backup bean is deleted only after its primary's reference has been removed.
        deleteBean(bean);
    }

    // ====== DirectoryServiceBean factory methods ====== //

    private void registerDirectoryServiceBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_DIRECTORY_SERVICE");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", DirectoryServiceBean.class);
        // Directory services are not template-capable, and they take part in the primary/backup
        // cascade below.
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    public java.util.List getDirectoryServiceBeanNames() throws MgmtException 
    {
        return listConfigElements("MF_DIRECTORY_SERVICE");
    }

    public IDirectoryServiceBean getDirectoryServiceBean(String beanName)  throws MgmtException
    {
        DirectoryServiceBean bean = new DirectoryServiceBean(this);
        // A fresh instance per call, loaded under the directory-service type string.
        bean.loadBean(beanName, "MF_DIRECTORY_SERVICE");
        return bean;
    }

    public IDirectoryServiceBean createDirectoryServiceBean(String beanName)  throws MgmtException
    {
        DirectoryServiceBean bean = new DirectoryServiceBean(this);
        // Uses the same version literals as the registration above.
        bean.createBean(beanName, "MF_DIRECTORY_SERVICE", "107", "10.0");
        return bean;
    }

    public void saveDirectoryServiceBean(IDirectoryServiceBean bean) throws MgmtException
    {
        
        // Primary directory services are saved without the reference check applied to backups.
        saveBean(bean);
    }

    public void deleteDirectoryServiceBean(IDirectoryServiceBean bean) throws MgmtException
    {
        // Automatically delete any referenced backup directory service
        
        IDirectoryServiceBean.IDsReferencesType configElementReferences = bean.getConfigElementReferences();
        // With no references object, the backup cascade is skipped, but the bean and its folder
        // are still deleted below.
        if (configElementReferences != null)
        {
            IMgmtBeanBase backupDS = null;
            // Any exception while resolving the backup reference is discarded, leaving `backupDS`
            // null, so the primary's deletion still continues.
            try { backupDS = configElementReferences.getBackupConfigElementRef(); } catch(Exception e){};
            if (backupDS instanceof IBackupDirectoryServiceBean)
            {
                // The backup's delete also deletes the primary's replication connection and strips
                // the backup and replication attributes from this primary before the primary
                // itself is deleted.
                deleteBackupDirectoryServiceBean((IBackupDirectoryServiceBean)backupDS);
            }
        }
        
        // remember the folder so that it can be removed after deleting the bean
        String path = bean.getConfigBeanName();
        // The name is read into `path` before `deleteBean`, so the folder can still be derived
        // after the bean is gone.
        deleteBean(bean);
        // Keeps everything before the last slash; for example, "services/ds1" becomes "services".
        // A name without a '/' makes `lastIndexOf` return -1, and `substring(0, -1)` throws
        // `StringIndexOutOfBoundsException`, so names here must contain a slash.
        path = path.substring(0, path.lastIndexOf('/'));
        // then delete folder
        deleteFolderPath(path);
    }

    // ====== BackupDirectoryServiceBean factory methods ====== //

    private void registerBackupDirectoryServiceBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_BACKUP_DIRECTORY_SERVICE");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", BackupDirectoryServiceBean.class);
        // Backup directory services have their own type string, separate from primaries, and are
        // not template-capable.
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    public java.util.List getBackupDirectoryServiceBeanNames() throws MgmtException 
    {
        // Lists only backup directory services.
        return listConfigElements("MF_BACKUP_DIRECTORY_SERVICE");
    }

    public IBackupDirectoryServiceBean getBackupDirectoryServiceBean(String beanName)  throws MgmtException
    {
        BackupDirectoryServiceBean bean = new BackupDirectoryServiceBean(this);
        bean.loadBean(beanName, "MF_BACKUP_DIRECTORY_SERVICE");
        return bean;
    }

    public IBackupDirectoryServiceBean createBackupDirectoryServiceBean(String beanName)  throws MgmtException
    {
        BackupDirectoryServiceBean bean = new BackupDirectoryServiceBean(this);
        // A new backup must have its primary reference set before `saveBackupDirectoryServiceBean`
        // accepts it.
        bean.createBean(beanName, "MF_BACKUP_DIRECTORY_SERVICE", "107", "10.0");
        return bean;
    }

    public void saveBackupDirectoryServiceBean(IBackupDirectoryServiceBean bean) throws MgmtException
    {
        
        /*
         * Apply custom validation -- BackupDirectoryServiceBean must associate with a PrimaryDirectoryServiceBean
         */
        if (bean != null)
        {
            // Skipped for a null bean, which then goes straight to `saveBean`.
            IBackupDirectoryServiceBean.IDsReferencesType configElementReferences = bean.getConfigElementReferences();
            try
            {
                // Only whether reading `PRIMARY_CONFIG_ELEMENT_REF` throws matters; the value read
                // is discarded.
                configElementReferences.getReferenceAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            }
            catch(MgmtException e)
            {
                // Wraps only `MgmtException`, keeping it as the cause; any other exception escapes
                // unwrapped.
                throw new MgmtException("The Primary Reference Attribute is not set for the Backup Directory Service.", e);
            }
        }
        
        
        saveBean(bean);
    }

    public void deleteBackupDirectoryServiceBean(IBackupDirectoryServiceBean bean) throws MgmtException
    {
        // remember the folder so that it can be removed after deleting the bean
        String path = bean.getConfigBeanName();

        // cleanup the related primary directory service
        IBackupDirectoryServiceBean.IDsReferencesType configElementReferences = bean.getConfigElementReferences();
        // Precondition: the backup must reference a primary that resolves to an
        // `IDirectoryServiceBean`; there is no null check or exception guard on this lookup.
        IDirectoryServiceBean primaryBean = (IDirectoryServiceBean) configElementReferences.getPrimaryConfigElementRef();
        IDirectoryServiceBean.IDsReferencesType primaryConfigElementReferences = primaryBean.getConfigElementReferences();

        // The replication connection is resolved from the primary's references and deleted before
        // those references are removed. The references must be read in this order, because the
        // attribute that locates the connection is removed just below.
        deleteReplicationConnectionBean(
                (IReplicationConnectionBean) primaryConfigElementReferences.getReplicationConnectionsElementRef());
        
        // The three removals clear both reference attributes on the primary's references object
        // and the `REPLICATION_PARAMETERS` attribute on the primary bean itself. No `saveBean`
        // call is made for the primary in this method.
        primaryConfigElementReferences.removeAttribute("BACKUP_CONFIG_ELEMENT_REF");
        primaryConfigElementReferences.removeAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
        primaryBean.removeAttribute("REPLICATION_PARAMETERS");
        
        // The bean is deleted only after the primary has been updated.
        deleteBean(bean);
        // Same folder rule as the primary's delete: for example, "services/ds1-backup" becomes
        // "services", and a name with no '/' throws `StringIndexOutOfBoundsException` at this
        // line.
        path = path.substring(0, path.lastIndexOf('/'));
        // then delete folder
        deleteFolderPath(path);
    }

    // ====== ReplicationConnectionBean factory methods ====== //

    private void registerReplicationConnectionBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_REPLICATION_CONNECTION");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", ReplicationConnectionBean.class);
        // Replication connections are not template-capable. Besides direct callers, they are
        // deleted as part of removing a backup directory service.
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    public java.util.List getReplicationConnectionBeanNames() throws MgmtException 
    {
        return listConfigElements("MF_REPLICATION_CONNECTION");
    }

    public IReplicationConnectionBean getReplicationConnectionBean(String beanName)  throws MgmtException
    {
        ReplicationConnectionBean bean = new ReplicationConnectionBean(this);
        bean.loadBean(beanName, "MF_REPLICATION_CONNECTION");
        // A fresh instance per call under the replication-connection type string.
        return bean;
    }

    public IReplicationConnectionBean createReplicationConnectionBean(String beanName)  throws MgmtException
    {
        ReplicationConnectionBean bean = new ReplicationConnectionBean(this);
        bean.createBean(beanName, "MF_REPLICATION_CONNECTION", "107", "10.0");
        return bean;
    }

    public void saveReplicationConnectionBean(IReplicationConnectionBean bean) throws MgmtException
    {
        
        saveBean(bean);
    }

    public void deleteReplicationConnectionBean(IReplicationConnectionBean bean) throws MgmtException
    {
        // No cascade of its own; `deleteBackupDirectoryServiceBean` relies on this plain delete.
        deleteBean(bean);
    }

    // ====== ComponentCollectionBean factory methods ====== //

    private void registerComponentCollectionBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_COMPONENT_COLLECTION");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", ComponentCollectionBean.class);
        // Component collections use a plain registration, with no template support and no custom
        // save or delete rules.
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    public java.util.List getComponentCollectionBeanNames() throws MgmtException 
    {
        return listConfigElements("MF_COMPONENT_COLLECTION");
    }

    public IComponentCollectionBean getComponentCollectionBean(String beanName)  throws MgmtException
    {
        ComponentCollectionBean bean = new ComponentCollectionBean(this);
        bean.loadBean(beanName, "MF_COMPONENT_COLLECTION");
        // A new bean per call, loaded by name under the component-collection type.
        return bean;
    }

    public IComponentCollectionBean createComponentCollectionBean(String beanName)  throws MgmtException
    {
        ComponentCollectionBean bean = new ComponentCollectionBean(this);
        bean.createBean(beanName, "MF_COMPONENT_COLLECTION", "107", "10.0");
        return bean;
    }

    public void saveComponentCollectionBean(IComponentCollectionBean bean) throws MgmtException
    {
        
        saveBean(bean);
    }

    public void deleteComponentCollectionBean(IComponentCollectionBean bean) throws MgmtException
    {
        // Deleted directly, with no reference cleanup.
        deleteBean(bean);
    }

    // ====== ContainerCollectionBean factory methods ====== //

    private void registerContainerCollectionBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_CONTAINER_COLLECTION");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", ContainerCollectionBean.class);
        // Container collections are registered under their own type string, separate from plain
        // containers.
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    public java.util.List getContainerCollectionBeanNames() throws MgmtException 
    {
        return listConfigElements("MF_CONTAINER_COLLECTION");
    }

    public IContainerCollectionBean getContainerCollectionBean(String beanName)  throws MgmtException
    {
        ContainerCollectionBean bean = new ContainerCollectionBean(this);
        bean.loadBean(beanName, "MF_CONTAINER_COLLECTION");
        // Loads only container-collection elements; plain containers need `getContainerBean`.
        return bean;
    }

    public IContainerCollectionBean createContainerCollectionBean(String beanName)  throws MgmtException
    {
        ContainerCollectionBean bean = new ContainerCollectionBean(this);
        bean.createBean(beanName, "MF_CONTAINER_COLLECTION", "107", "10.0");
        return bean;
    }

    public void saveContainerCollectionBean(IContainerCollectionBean bean) throws MgmtException
    {
        
        saveBean(bean);
    }

    public void deleteContainerCollectionBean(IContainerCollectionBean bean) throws MgmtException
    {
        // Deleted directly, with no reference cleanup.
        deleteBean(bean);
    }

    // ====== CollectionsMonitorBean factory methods ====== //

    private void registerCollectionsMonitorBean()
    {
        HashMap beanDef = new HashMap();
        // The type string here ("MF_COLLECTION_MONITOR") differs in spelling from the class name,
        // so it must be matched exactly in the accessors below.
        beanDef.put("_TYPE", "MF_COLLECTION_MONITOR");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", CollectionsMonitorBean.class);
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    public java.util.List getCollectionsMonitorBeanNames() throws MgmtException 
    {
        // Uses the same "MF_COLLECTION_MONITOR" literal as the registration above.
        return listConfigElements("MF_COLLECTION_MONITOR");
    }

    public ICollectionsMonitorBean getCollectionsMonitorBean(String beanName)  throws MgmtException
    {
        CollectionsMonitorBean bean = new CollectionsMonitorBean(this);
        bean.loadBean(beanName, "MF_COLLECTION_MONITOR");
        return bean;
    }

    public ICollectionsMonitorBean createCollectionsMonitorBean(String beanName)  throws MgmtException
    {
        CollectionsMonitorBean bean = new CollectionsMonitorBean(this);
        bean.createBean(beanName, "MF_COLLECTION_MONITOR", "107", "10.0");
        return bean;
    }

    public void saveCollectionsMonitorBean(ICollectionsMonitorBean bean) throws MgmtException
    {
        
        saveBean(bean);
    }

    public void deleteCollectionsMonitorBean(ICollectionsMonitorBean bean) throws MgmtException
    {
        // Deleted directly, with no reference cleanup.
        deleteBean(bean);
    }

    // ====== AuthenticationDomainBean factory methods ====== //

    private void registerAuthenticationDomainBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_AUTHENTICATION_DOMAIN");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", AuthenticationDomainBean.class);
        // Template-capable, like containers, activation daemons, generic components and loggers.
        beanDef.put("_CAN_TEMPLATE", Boolean.TRUE);

        registerBean(beanDef);
    }

    public java.util.List getAuthenticationDomainBeanNames() throws MgmtException 
    {
        return listConfigElements("MF_AUTHENTICATION_DOMAIN");
    }

    public IAuthenticationDomainBean getAuthenticationDomainBean(String beanName)  throws MgmtException
    {
        AuthenticationDomainBean bean = new AuthenticationDomainBean(this);
        bean.loadBean(beanName, "MF_AUTHENTICATION_DOMAIN");
        // A fresh instance per call under the authentication-domain type string.
        return bean;
    }

    public IAuthenticationDomainBean createAuthenticationDomainBean(String beanName)  throws MgmtException
    {
        AuthenticationDomainBean bean = new AuthenticationDomainBean(this);
        bean.createBean(beanName, "MF_AUTHENTICATION_DOMAIN", "107", "10.0");
        return bean;
    }

    public void saveAuthenticationDomainBean(IAuthenticationDomainBean bean) throws MgmtException
    {
        
        saveBean(bean);
    }

    public void deleteAuthenticationDomainBean(IAuthenticationDomainBean bean) throws MgmtException
    {
        // Deleting an authentication domain does not touch any user or group beans; only the
        // domain is deleted.
        deleteBean(bean);
    }

    // ====== AuthenticationUserBean factory methods ====== //

    private void registerAuthenticationUserBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_AUTHENTICATION_USER");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", AuthenticationUserBean.class);
        // Authentication users are registered with the inherited registry, but this class exposes
        // no list, get, create, save or delete method for them.
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    // ====== AuthenticationGroupBean factory methods ====== //

    private void registerAuthenticationGroupBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_AUTHENTICATION_GROUP");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", AuthenticationGroupBean.class);
        // Authentication groups, like users, are registered only; this class has no accessors for
        // them.
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    // ====== GenericComponentBean factory methods ====== //

    private void registerGenericComponentBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_GENERIC_COMPONENT");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", GenericComponentBean.class);
        // Generic components are template-capable.
        beanDef.put("_CAN_TEMPLATE", Boolean.TRUE);

        registerBean(beanDef);
    }

    public java.util.List getGenericComponentBeanNames() throws MgmtException 
    {
        return listConfigElements("MF_GENERIC_COMPONENT");
    }

    public IGenericComponentBean getGenericComponentBean(String beanName)  throws MgmtException
    {
        GenericComponentBean bean = new GenericComponentBean(this);
        bean.loadBean(beanName, "MF_GENERIC_COMPONENT");
        // Each call loads a new generic component bean by name.
        return bean;
    }

    public IGenericComponentBean createGenericComponentBean(String beanName)  throws MgmtException
    {
        GenericComponentBean bean = new GenericComponentBean(this);
        bean.createBean(beanName, "MF_GENERIC_COMPONENT", "107", "10.0");
        return bean;
    }

    public void saveGenericComponentBean(IGenericComponentBean bean) throws MgmtException
    {
        
        saveBean(bean);
    }

    public void deleteGenericComponentBean(IGenericComponentBean bean) throws MgmtException
    {
        // Deleted directly, with no reference cleanup.
        deleteBean(bean);
    }

    // ====== HostManagerBean factory methods ====== //

    private void registerHostManagerBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_HOST_MANAGER");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", HostManagerBean.class);
        // Host managers are not template-capable, unlike containers and activation daemons.
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);

        registerBean(beanDef);
    }

    public java.util.List getHostManagerBeanNames() throws MgmtException 
    {
        return listConfigElements("MF_HOST_MANAGER");
    }

    public IHostManagerBean getHostManagerBean(String beanName)  throws MgmtException
    {
        HostManagerBean bean = new HostManagerBean(this);
        bean.loadBean(beanName, "MF_HOST_MANAGER");
        // A fresh instance per call under the host-manager type string.
        return bean;
    }

    public IHostManagerBean createHostManagerBean(String beanName)  throws MgmtException
    {
        HostManagerBean bean = new HostManagerBean(this);
        bean.createBean(beanName, "MF_HOST_MANAGER", "107", "10.0");
        return bean;
    }

    public void saveHostManagerBean(IHostManagerBean bean) throws MgmtException
    {
        
        saveBean(bean);
    }

    public void deleteHostManagerBean(IHostManagerBean bean) throws MgmtException
    {
        // Deleted directly, with no reference cleanup.
        deleteBean(bean);
    }

    // ====== LoggerBean factory methods ====== //

    private void registerLoggerBean()
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", "MF_LOGGER");
        beanDef.put("_C_VERSION", "107");
        beanDef.put("_P_VERSION", "10.0");
        beanDef.put("_CLASS", LoggerBean.class);
        // Logger is the last type registered by the constructor and is template-capable.
        beanDef.put("_CAN_TEMPLATE", Boolean.TRUE);

        registerBean(beanDef);
    }

    public java.util.List getLoggerBeanNames() throws MgmtException 
    {
        return listConfigElements("MF_LOGGER");
    }

    public ILoggerBean getLoggerBean(String beanName)  throws MgmtException
    {
        LoggerBean bean = new LoggerBean(this);
        // Each call loads a new logger bean by name.
        bean.loadBean(beanName, "MF_LOGGER");
        return bean;
    }

    public ILoggerBean createLoggerBean(String beanName)  throws MgmtException
    {
        LoggerBean bean = new LoggerBean(this);
        // Uses the same version literals as the logger registration above.
        bean.createBean(beanName, "MF_LOGGER", "107", "10.0");
        return bean;
    }

    public void saveLoggerBean(ILoggerBean bean) throws MgmtException
    {
        
        saveBean(bean);
    }

    public void deleteLoggerBean(ILoggerBean bean) throws MgmtException
    {
        // Deleted directly, with no reference cleanup.
        deleteBean(bean);
    }

}
