/*
 * Registers fourteen configuration-element types with the base MgmtBeanFactory when constructed.
 * It also exposes typed list, load, create, save and delete methods for twelve of them, each
 * passing a fixed type string to base-class calls. Each type is described by a map holding its
 * type string, two version strings, the implementing class and a template flag; the implementing
 * Class objects are looked up by name once and kept in static fields. Deleting a primary agent
 * manager or directory service first deletes its referenced backup. Deleting a backup first strips
 * the backup references from its primary. Saving a backup is refused unless its primary reference
 * is set.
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
import com.bradetec.mf.mgmtapi.config.IGenericComponentBean;
import com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.impl.AgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.impl.BackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.BackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.impl.CollectionsMonitorBean;
import com.bradetec.mf.mgmtapi.config.impl.ComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ContainerBean;
import com.bradetec.mf.mgmtapi.config.impl.ContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.impl.DirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.impl.GenericComponentBean;
import com.bradetec.mf.mgmtapi.config.impl.ReplicationConnectionBean;

import java.util.HashMap;
import java.util.List;

/**
 * Every bean type follows one pattern: a private register method plus typed wrappers around the
 * base factory's listConfigElements, saveBean and deleteBean. The type string used in a type's
 * wrappers must equal the _TYPE it registered, or lookups and creation would address a different
 * type.
 */
public class AbstractMFMgmtBeanFactory extends MgmtBeanFactory
{
    /**
     * Registration runs on every construction, not once per class, so each factory instance
     * describes all fourteen types to its base before any typed method is called. Only the Class
     * lookups are shared across instances, through the static fields.
     */
    public AbstractMFMgmtBeanFactory()
    {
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
    }



    private void registerContainerBean()
    {
        // Keys starting with an underscore are the descriptor fields read by registerBean; the
        // same five keys appear in every register method here.
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_CONTAINER");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        // Lazy cache: the first construction resolves the class by name and stores it in the
        // static field, and later constructions reuse the stored Class. A class that cannot be
        // found makes classForName throw NoClassDefFoundError, which aborts the constructor.
        beanenum.put("_CLASS",containerBeanClass != null ? containerBeanClass : (containerBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.ContainerBean")));
        // Boolean.parseBoolean("true") is true, so Boolean.TRUE is stored. Types registered with
        // the string "false" get Boolean.FALSE the same way.
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("true") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    /**
     * Delegates to the base factory with the registered type string, so the list contains whatever
     * that base call returns for MF_CONTAINER elements.
     */
    public List getContainerBeanNames() throws MgmtException
    {
        return listConfigElements("MF_CONTAINER");
    }

    /**
     * Each call builds a fresh bean bound to this factory and fills it through loadBean with the
     * given name and type. Two calls for the same name therefore return two distinct objects;
     * nothing is cached here.
     */
    public IContainerBean getContainerBean( String name) throws MgmtException
    {
        ContainerBean newBean = new ContainerBean(this);
        newBean.loadBean(name,"MF_CONTAINER");
        return newBean;
    }

    /**
     * createBean receives the same type and the same "102" and "7.5" strings that
     * registerContainerBean stored under _C_VERSION and _P_VERSION. This method itself calls no
     * save, so storing the new bean goes through saveContainerBean.
     */
    public IContainerBean createContainerBean( String name) throws MgmtException
    {
        ContainerBean newBean = new ContainerBean(this);
        newBean.createBean(name,"MF_CONTAINER","102","7.5");
        return newBean;
    }

    /**
     * No validation is added for this type; the bean goes straight to the base save.
     */
    public void saveContainerBean( IContainerBean configBean) throws MgmtException
    {
        super.saveBean(configBean);
    }

    /**
     * Plain delete with no cascade, unlike the agent manager and directory service deletes below.
     */
    public void deleteContainerBean( IContainerBean configBean) throws MgmtException
    {
        super.deleteBean(configBean);
    }



    /**
     * Registered with _CAN_TEMPLATE true, like the container, authentication domain and generic
     * component types; every other type here stores false.
     */
    private void registerActivationDaemonBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_ACTIVATION_DAEMON");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",activationDaemonBeanClass != null ? activationDaemonBeanClass : (activationDaemonBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.ActivationDaemonBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("true") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    public List getActivationDaemonBeanNames() throws MgmtException
    {
        return listConfigElements("MF_ACTIVATION_DAEMON");
    }

    public IActivationDaemonBean getActivationDaemonBean( String name) throws MgmtException
    {
        ActivationDaemonBean newBean = new ActivationDaemonBean(this);
        newBean.loadBean(name,"MF_ACTIVATION_DAEMON");
        return newBean;
    }

    public IActivationDaemonBean createActivationDaemonBean( String name) throws MgmtException
    {
        ActivationDaemonBean newBean = new ActivationDaemonBean(this);
        newBean.createBean(name,"MF_ACTIVATION_DAEMON","102","7.5");
        return newBean;
    }

    public void saveActivationDaemonBean( IActivationDaemonBean configBean) throws MgmtException
    {
        super.saveBean(configBean);
    }

    public void deleteActivationDaemonBean( IActivationDaemonBean configBean) throws MgmtException
    {
        super.deleteBean(configBean);
    }



    /**
     * Agent managers cannot be used as templates: parseBoolean("false") yields false, so
     * Boolean.FALSE is stored.
     */
    private void registerAgentManagerBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_AGENT_MANAGER");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",agentManagerBeanClass != null ? agentManagerBeanClass : (agentManagerBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.AgentManagerBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("false") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    public List getAgentManagerBeanNames() throws MgmtException
    {
        return listConfigElements("MF_AGENT_MANAGER");
    }

    public IAgentManagerBean getAgentManagerBean( String name) throws MgmtException
    {
        AgentManagerBean newBean = new AgentManagerBean(this);
        newBean.loadBean(name,"MF_AGENT_MANAGER");
        return newBean;
    }

    public IAgentManagerBean createAgentManagerBean( String name) throws MgmtException
    {
        AgentManagerBean newBean = new AgentManagerBean(this);
        newBean.createBean(name,"MF_AGENT_MANAGER","102","7.5");
        return newBean;
    }

    public void saveAgentManagerBean( IAgentManagerBean configBean) throws MgmtException
    {
        super.saveBean(configBean);
    }

    /**
     * Cascading delete: any backup agent manager this bean references is deleted before the bean
     * itself. That backup delete also reaches back to this bean through its primary reference to
     * remove the backup attribute.
     */
    public void deleteAgentManagerBean( IAgentManagerBean configBean) throws MgmtException
    {
        // Delete the backup agent manager first, if one is referenced.
        IAgentManagerBean.IAMReferences configEleRef = configBean.getConfigElementReferences();
        // A bean without a references object skips the cascade and is deleted directly.
        if (configEleRef != null)
        {
            {
                IMgmtBeanBase ref = null;
                // Any exception while resolving the backup reference is swallowed and leaves ref
                // null, so an unset or unresolvable reference still lets the primary be deleted.
                try{ ref = configEleRef.getBackupAmConfigElementRef(); } catch( Exception e ){}
                // instanceof is false for null, which covers both a swallowed exception and a
                // reference of some other type; only a real backup agent manager is cascaded to.
                if (ref instanceof IBackupAgentManagerBean)
                {
                        deleteBackupAgentManagerBean((IBackupAgentManagerBean)ref);
                }
            }
        }



        // Runs after the cascade, so the backup is gone before its primary.
        super.deleteBean(configBean);
    }



    /**
     * Backup agent managers have a save that checks for a primary reference and a delete that
     * edits the primary's references.
     */
    private void registerBackupAgentManagerBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_BACKUP_AGENT_MANAGER");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",backupAgentManagerBeanClass != null ? backupAgentManagerBeanClass : (backupAgentManagerBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.BackupAgentManagerBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("false") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    public List getBackupAgentManagerBeanNames() throws MgmtException
    {
        return listConfigElements("MF_BACKUP_AGENT_MANAGER");
    }

    public IBackupAgentManagerBean getBackupAgentManagerBean( String name) throws MgmtException
    {
        BackupAgentManagerBean newBean = new BackupAgentManagerBean(this);
        newBean.loadBean(name,"MF_BACKUP_AGENT_MANAGER");
        return newBean;
    }

    public IBackupAgentManagerBean createBackupAgentManagerBean( String name) throws MgmtException
    {
        BackupAgentManagerBean newBean = new BackupAgentManagerBean(this);
        newBean.createBean(name,"MF_BACKUP_AGENT_MANAGER","102","7.5");
        return newBean;
    }

    /**
     * Saving is refused unless the primary reference attribute is present. A null bean skips the
     * check entirely and is handed to saveBean as is.
     */
    public void saveBackupAgentManagerBean( IBackupAgentManagerBean configBean) throws MgmtException
    {
        if(configBean != null)
        {
         // Validate that MANDATORY reference-element is set
         // else throw mandatory-reference not-set exception!
         IBackupAgentManagerBean.IAMReferences configEleRef = configBean.getConfigElementReferences();
         // The returned value is discarded; the call is made only for the MgmtException it throws
         // when the attribute cannot be read. That exception is treated as "not set".
         try{ configEleRef.getReferenceAttribute("PRIMARY_AM_CONFIG_ELEMENT_REF"); }
         catch( MgmtException e ){
               // Rethrows with a message naming the missing primary reference and keeps the
               // original exception as the cause, so the base save never runs for such a bean.
               throw new MgmtException( "The Primary Reference Attribute is not set for the Backup Agent Manager.", e );
              }
        } // end-if of null-check for configBean
        // Reached for a null bean or for one whose primary reference was read without error.
        super.saveBean(configBean);
    }

    /**
     * Deleting a backup first removes the BACKUP_AM_CONFIG_ELEMENT_REF attribute from its
     * primary's references, so the primary no longer points at the bean being deleted.
     */
    public void deleteBackupAgentManagerBean( IBackupAgentManagerBean configBean) throws MgmtException
    {
        // Detach this backup from its primary agent manager before deleting it.
        IBackupAgentManagerBean.IAMReferences amRefs = configBean.getConfigElementReferences();
        // The primary reference is resolved with a cast to IAgentManagerBean; unlike the primary
        // delete, no exception is caught here, so a failure stops the delete before anything is
        // removed.
        IAgentManagerBean amBean = (IAgentManagerBean) amRefs.getPrimaryAmConfigElementRef();
        IAgentManagerBean.IAMReferences primaryConfEleRef = amBean.getConfigElementReferences();

        // Runs on the primary's references object before the base delete of the backup. This is
        // the same attribute that deleteAgentManagerBean reads to find a backup to cascade to.
        primaryConfEleRef.removeAttribute("BACKUP_AM_CONFIG_ELEMENT_REF");

        super.deleteBean(configBean);
    }



    /**
     * Directory services follow the agent manager pattern, and their delete also removes the
     * bean's parent folder.
     */
    private void registerDirectoryServiceBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_DIRECTORY_SERVICE");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",directoryServiceBeanClass != null ? directoryServiceBeanClass : (directoryServiceBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.DirectoryServiceBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("false") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    public List getDirectoryServiceBeanNames() throws MgmtException
    {
        return listConfigElements("MF_DIRECTORY_SERVICE");
    }

    public IDirectoryServiceBean getDirectoryServiceBean( String name) throws MgmtException
    {
        DirectoryServiceBean newBean = new DirectoryServiceBean(this);
        newBean.loadBean(name,"MF_DIRECTORY_SERVICE");
        return newBean;
    }

    public IDirectoryServiceBean createDirectoryServiceBean( String name) throws MgmtException
    {
        DirectoryServiceBean newBean = new DirectoryServiceBean(this);
        newBean.createBean(name,"MF_DIRECTORY_SERVICE","102","7.5");
        return newBean;
    }

    public void saveDirectoryServiceBean( IDirectoryServiceBean configBean) throws MgmtException
    {
        super.saveBean(configBean);
    }

    /**
     * Deletes any referenced backup directory service first, then the bean, then the folder that
     * held it. The backup delete in turn removes the primary's replication connection and backup
     * references.
     */
    public void deleteDirectoryServiceBean( IDirectoryServiceBean configBean) throws MgmtException
    {
        // Delete the backup directory service first, if one is referenced.
        IDirectoryServiceBean.IDsReferencesType configEleRef = configBean.getConfigElementReferences();
        // With no references object the cascade is skipped and only the bean and its parent folder
        // are removed.
        if (configEleRef != null)
        {
            {
                IMgmtBeanBase ref = null;
                // Exceptions while resolving the backup reference are discarded, leaving ref null
                // so the primary delete continues without a cascade.
                try{ ref = configEleRef.getBackupConfigElementRef(); } catch( Exception e ){}
                if (ref instanceof IBackupDirectoryServiceBean)
                {
                        // Cascades into the backup delete, which reads this same bean again
                        // through the backup's primary reference.
                        deleteBackupDirectoryServiceBean((IBackupDirectoryServiceBean)ref);
                }
            }
        }


                    // Capture the bean name before deletion so its parent folder can be removed afterwards.
                    String beanLoc = configBean.getConfigBeanName();
                    // The base delete runs before the folder removal, so the folder is emptied of
                    // this bean before its path is deleted.
                    super.deleteBean(configBean);
                    // The parent path is the name up to the last '/'; for a name "a/b/ds" the
                    // folder "a/b" is deleted. The name must contain a '/': with none, lastIndexOf
                    // returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
                    deleteFolderPath(beanLoc.substring(0, beanLoc.lastIndexOf('/'))); // delete parent-path
    }



    /**
     * Backup directory services carry the same mandatory primary-reference check on save as backup
     * agent managers.
     */
    private void registerBackupDirectoryServiceBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_BACKUP_DIRECTORY_SERVICE");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",backupDirectoryServiceBeanClass != null ? backupDirectoryServiceBeanClass : (backupDirectoryServiceBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.BackupDirectoryServiceBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("false") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    public List getBackupDirectoryServiceBeanNames() throws MgmtException
    {
        return listConfigElements("MF_BACKUP_DIRECTORY_SERVICE");
    }

    public IBackupDirectoryServiceBean getBackupDirectoryServiceBean( String name) throws MgmtException
    {
        BackupDirectoryServiceBean newBean = new BackupDirectoryServiceBean(this);
        newBean.loadBean(name,"MF_BACKUP_DIRECTORY_SERVICE");
        return newBean;
    }

    public IBackupDirectoryServiceBean createBackupDirectoryServiceBean( String name) throws MgmtException
    {
        BackupDirectoryServiceBean newBean = new BackupDirectoryServiceBean(this);
        newBean.createBean(name,"MF_BACKUP_DIRECTORY_SERVICE","102","7.5");
        return newBean;
    }

    /**
     * Same guard as the backup agent manager save, checking PRIMARY_CONFIG_ELEMENT_REF; a null
     * bean bypasses it and reaches saveBean.
     */
    public void saveBackupDirectoryServiceBean( IBackupDirectoryServiceBean configBean) throws MgmtException
    {
        if(configBean != null)
        {
         // Validate that MANDATORY reference-element is set
         // else throw mandatory-reference not-set exception!
         IBackupDirectoryServiceBean.IDsReferencesType configEleRef = configBean.getConfigElementReferences();
         try{ configEleRef.getReferenceAttribute("PRIMARY_CONFIG_ELEMENT_REF"); }
         catch( MgmtException e ){
               throw new MgmtException( "The Primary Reference Attribute is not set for the Backup Directory Service.", e );
              }
        } // end-if of null-check for configBean
        super.saveBean(configBean);
    }

    /**
     * The name is read first because the primary's references are edited next and the bean itself
     * is deleted at the end. The parent-folder removal at the end uses this captured name.
     */
    public void deleteBackupDirectoryServiceBean( IBackupDirectoryServiceBean configBean) throws MgmtException
    {
                    // Capture the bean name before deletion so its parent folder can be removed afterwards.
                    String beanLoc = configBean.getConfigBeanName();

        // Detach this backup and its replication settings from the primary directory service.
        IBackupDirectoryServiceBean.IDsReferencesType dsRefs = configBean.getConfigElementReferences();
        // Resolves the primary through the backup's own references; no null check or exception
        // handling surrounds this, so a failure aborts the delete before any change.
        IDirectoryServiceBean dsBean = (IDirectoryServiceBean) dsRefs.getPrimaryConfigElementRef();
        IDirectoryServiceBean.IDsReferencesType primaryConfEleRef = dsBean.getConfigElementReferences();
        // The primary's replication connection is deleted before the reference attributes are
        // removed, while the reference to it can still be read.
        deleteReplicationConnectionBean((IReplicationConnectionBean) primaryConfEleRef.getReplicationConnectionsElementRef());
        // Removes both reference attributes so the primary no longer points at the deleted backup
        // or at the deleted replication connection.
        primaryConfEleRef.removeAttribute("BACKUP_CONFIG_ELEMENT_REF");
        primaryConfEleRef.removeAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
        // The replication parameters live on the primary bean itself rather than on its references
        // object, so they are removed from dsBean directly.
        dsBean.removeAttribute("REPLICATION_PARAMETERS");

                    // Same order as the primary delete: the base delete first, then the parent
                    // folder derived from the captured name, which must contain a '/'.
                    super.deleteBean(configBean);
                    deleteFolderPath(beanLoc.substring(0, beanLoc.lastIndexOf('/'))); // delete parent-path
    }



    /**
     * Replication connections are deleted in a cascade when a backup directory service is removed;
     * their own methods add no extra logic.
     */
    private void registerReplicationConnectionBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_REPLICATION_CONNECTION");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",replicationConnectionBeanClass != null ? replicationConnectionBeanClass : (replicationConnectionBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.ReplicationConnectionBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("false") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    public List getReplicationConnectionBeanNames() throws MgmtException
    {
        return listConfigElements("MF_REPLICATION_CONNECTION");
    }

    public IReplicationConnectionBean getReplicationConnectionBean( String name) throws MgmtException
    {
        ReplicationConnectionBean newBean = new ReplicationConnectionBean(this);
        newBean.loadBean(name,"MF_REPLICATION_CONNECTION");
        return newBean;
    }

    public IReplicationConnectionBean createReplicationConnectionBean( String name) throws MgmtException
    {
        ReplicationConnectionBean newBean = new ReplicationConnectionBean(this);
        newBean.createBean(name,"MF_REPLICATION_CONNECTION","102","7.5");
        return newBean;
    }

    public void saveReplicationConnectionBean( IReplicationConnectionBean configBean) throws MgmtException
    {
        super.saveBean(configBean);
    }

    /**
     * Also called by deleteBackupDirectoryServiceBean with the primary's replication connection
     * reference, cast to this interface.
     */
    public void deleteReplicationConnectionBean( IReplicationConnectionBean configBean) throws MgmtException
    {
        super.deleteBean(configBean);
    }



    /**
     * Registered with _CAN_TEMPLATE false and handled by plain delegating wrappers.
     */
    private void registerComponentCollectionBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_COMPONENT_COLLECTION");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",componentCollectionBeanClass != null ? componentCollectionBeanClass : (componentCollectionBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.ComponentCollectionBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("false") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    public List getComponentCollectionBeanNames() throws MgmtException
    {
        return listConfigElements("MF_COMPONENT_COLLECTION");
    }

    public IComponentCollectionBean getComponentCollectionBean( String name) throws MgmtException
    {
        ComponentCollectionBean newBean = new ComponentCollectionBean(this);
        newBean.loadBean(name,"MF_COMPONENT_COLLECTION");
        return newBean;
    }

    public IComponentCollectionBean createComponentCollectionBean( String name) throws MgmtException
    {
        ComponentCollectionBean newBean = new ComponentCollectionBean(this);
        newBean.createBean(name,"MF_COMPONENT_COLLECTION","102","7.5");
        return newBean;
    }

    public void saveComponentCollectionBean( IComponentCollectionBean configBean) throws MgmtException
    {
        super.saveBean(configBean);
    }

    public void deleteComponentCollectionBean( IComponentCollectionBean configBean) throws MgmtException
    {
        super.deleteBean(configBean);
    }



    /**
     * Same plain pattern as the component collection type, under the MF_CONTAINER_COLLECTION type
     * string.
     */
    private void registerContainerCollectionBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_CONTAINER_COLLECTION");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",containerCollectionBeanClass != null ? containerCollectionBeanClass : (containerCollectionBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.ContainerCollectionBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("false") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    public List getContainerCollectionBeanNames() throws MgmtException
    {
        return listConfigElements("MF_CONTAINER_COLLECTION");
    }

    public IContainerCollectionBean getContainerCollectionBean( String name) throws MgmtException
    {
        ContainerCollectionBean newBean = new ContainerCollectionBean(this);
        newBean.loadBean(name,"MF_CONTAINER_COLLECTION");
        return newBean;
    }

    public IContainerCollectionBean createContainerCollectionBean( String name) throws MgmtException
    {
        ContainerCollectionBean newBean = new ContainerCollectionBean(this);
        newBean.createBean(name,"MF_CONTAINER_COLLECTION","102","7.5");
        return newBean;
    }

    public void saveContainerCollectionBean( IContainerCollectionBean configBean) throws MgmtException
    {
        super.saveBean(configBean);
    }

    public void deleteContainerCollectionBean( IContainerCollectionBean configBean) throws MgmtException
    {
        super.deleteBean(configBean);
    }



    /**
     * The type string MF_COLLECTION_MONITOR differs in wording from the method names, so all five
     * methods for this type must use that exact string to stay consistent with registration.
     */
    private void registerCollectionsMonitorBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_COLLECTION_MONITOR");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",collectionsMonitorBeanClass != null ? collectionsMonitorBeanClass : (collectionsMonitorBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.CollectionsMonitorBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("false") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    public List getCollectionsMonitorBeanNames() throws MgmtException
    {
        return listConfigElements("MF_COLLECTION_MONITOR");
    }

    public ICollectionsMonitorBean getCollectionsMonitorBean( String name) throws MgmtException
    {
        CollectionsMonitorBean newBean = new CollectionsMonitorBean(this);
        newBean.loadBean(name,"MF_COLLECTION_MONITOR");
        return newBean;
    }

    public ICollectionsMonitorBean createCollectionsMonitorBean( String name) throws MgmtException
    {
        CollectionsMonitorBean newBean = new CollectionsMonitorBean(this);
        newBean.createBean(name,"MF_COLLECTION_MONITOR","102","7.5");
        return newBean;
    }

    public void saveCollectionsMonitorBean( ICollectionsMonitorBean configBean) throws MgmtException
    {
        super.saveBean(configBean);
    }

    public void deleteCollectionsMonitorBean( ICollectionsMonitorBean configBean) throws MgmtException
    {
        super.deleteBean(configBean);
    }



    /**
     * Template-capable, like containers; its wrappers add no validation or cascade.
     */
    private void registerAuthenticationDomainBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_AUTHENTICATION_DOMAIN");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",authenticationDomainBeanClass != null ? authenticationDomainBeanClass : (authenticationDomainBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.AuthenticationDomainBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("true") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    public List getAuthenticationDomainBeanNames() throws MgmtException
    {
        return listConfigElements("MF_AUTHENTICATION_DOMAIN");
    }

    public IAuthenticationDomainBean getAuthenticationDomainBean( String name) throws MgmtException
    {
        AuthenticationDomainBean newBean = new AuthenticationDomainBean(this);
        newBean.loadBean(name,"MF_AUTHENTICATION_DOMAIN");
        return newBean;
    }

    public IAuthenticationDomainBean createAuthenticationDomainBean( String name) throws MgmtException
    {
        AuthenticationDomainBean newBean = new AuthenticationDomainBean(this);
        newBean.createBean(name,"MF_AUTHENTICATION_DOMAIN","102","7.5");
        return newBean;
    }

    public void saveAuthenticationDomainBean( IAuthenticationDomainBean configBean) throws MgmtException
    {
        super.saveBean(configBean);
    }

    public void deleteAuthenticationDomainBean( IAuthenticationDomainBean configBean) throws MgmtException
    {
        super.deleteBean(configBean);
    }



    /**
     * This type gets only a registration: the class declares no typed list, get, create, save or
     * delete method for it. The implementing class is still resolved by name at construction, so
     * it must be loadable for the factory to be built.
     */
    private void registerAuthenticationUserBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_AUTHENTICATION_USER");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",authenticationUserBeanClass != null ? authenticationUserBeanClass : (authenticationUserBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.AuthenticationUserBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("false") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }



    /**
     * Registration only, like the authentication user type; its Class is also resolved eagerly
     * through classForName.
     */
    private void registerAuthenticationGroupBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_AUTHENTICATION_GROUP");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",authenticationGroupBeanClass != null ? authenticationGroupBeanClass : (authenticationGroupBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.AuthenticationGroupBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("false") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }



    /**
     * The last type registered in the constructor; template-capable, with plain delegating
     * wrappers.
     */
    private void registerGenericComponentBean()
    {
        HashMap beanenum = new HashMap();
        beanenum.put("_TYPE","MF_GENERIC_COMPONENT");
        beanenum.put("_C_VERSION","102");
        beanenum.put("_P_VERSION","7.5");
        beanenum.put("_CLASS",genericComponentBeanClass != null ? genericComponentBeanClass : (genericComponentBeanClass = classForName("com.bradetec.mf.mgmtapi.config.impl.GenericComponentBean")));
        beanenum.put("_CAN_TEMPLATE", Boolean.parseBoolean("true") ? Boolean.TRUE : Boolean.FALSE );
        registerBean((HashMap)beanenum);
    }

    public List getGenericComponentBeanNames() throws MgmtException
    {
        return listConfigElements("MF_GENERIC_COMPONENT");
    }

    public IGenericComponentBean getGenericComponentBean( String name) throws MgmtException
    {
        GenericComponentBean newBean = new GenericComponentBean(this);
        newBean.loadBean(name,"MF_GENERIC_COMPONENT");
        return newBean;
    }

    public IGenericComponentBean createGenericComponentBean( String name) throws MgmtException
    {
        GenericComponentBean newBean = new GenericComponentBean(this);
        newBean.createBean(name,"MF_GENERIC_COMPONENT","102","7.5");
        return newBean;
    }

    public void saveGenericComponentBean( IGenericComponentBean configBean) throws MgmtException
    {
        super.saveBean(configBean);
    }

    public void deleteGenericComponentBean( IGenericComponentBean configBean) throws MgmtException
    {
        super.deleteBean(configBean);
    }


    /**
     * Static caches of the implementing classes, one for each of the fourteen register methods.
     * Each is null until the first factory construction resolves it, then shared by all later
     * instances.
     */
    static Class containerBeanClass;
    static Class activationDaemonBeanClass;
    static Class agentManagerBeanClass;
    static Class backupAgentManagerBeanClass;
    static Class directoryServiceBeanClass;
    static Class backupDirectoryServiceBeanClass;
    static Class replicationConnectionBeanClass;
    static Class componentCollectionBeanClass;
    static Class containerCollectionBeanClass;
    static Class collectionsMonitorBeanClass;
    static Class authenticationDomainBeanClass;
    static Class authenticationUserBeanClass;
    static Class authenticationGroupBeanClass;
    static Class genericComponentBeanClass;

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, an Error. The
     * register methods and the constructor therefore declare no checked exception, yet still fail
     * hard when a bean class is absent.
     */
    static Class classForName( String s )
    {
        Class c = null;
        try { 
            c = Class.forName(s);
        }
        catch( ClassNotFoundException e ) {
            // Only the message of the original exception is kept; the exception itself is not
            // attached as a cause.
            throw new NoClassDefFoundError( e.getMessage() );
        }

        return c;
    }
}
