package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerBean;

/**
 * Container configuration bean. The nested types rename the generated abstract types and add no
 * members, so new accessors belong in the gen base interfaces.
 */
public interface IContainerBean extends IAbstractContainerBean
{
    /**
     * Use this interface to retrieve and process the collection of deployed components.
     */
    public static interface IComponentsType extends IAbstractContainerBean.IAbstractComponentsType
    {
    }
    /**
     * Use this interface to retrieve cache information.
     */
    public static interface ICacheType extends IAbstractContainerBean.IAbstractCacheType
    {

    }
    /**
     * Use this interface to retrieve monitoring parameters.
     */
    public static interface IMonitoringType extends IAbstractContainerBean.IAbstractMonitoringType
    {
    }
    /**
     * Use this interface to access the container metrics parameters.
     */
    public static interface IMetricsCollectionType extends IAbstractContainerBean.IAbstractMetricsCollectionType
    {
 
    }
    /**
     * Use this interface to retrieve and process the collection of system properties.
     */
    public static interface ISystemPropertiesType extends IAbstractContainerBean.IAbstractSystemPropertiesType
    {        
    }
    /**
     * Use this interface to retrieve and process the collection of extension elements.
     */
    public static interface IExtensionsType extends IAbstractContainerBean.IAbstractExtensionsType
    {
        
    }
    /**
     * Use this interface to retrieve and process fault tolerance parameters.
     */
    public static interface IFaultToleranceType extends IAbstractContainerBean.IAbstractFaultToleranceType
    {
        
    }
    /**
     * Use this interface to retrieve and process connection parameters.
     */
    public static interface IConnectionType extends IAbstractContainerBean.IAbstractConnectionType
    {
        
    }
    /**
     * Use this interface to retrieve and process startup parameters.
     */
    public static interface IStartupParams extends IAbstractContainerBean.IAbstractStartupParams
    {
        
    }

    /**
     * Use this interface to retrieve and process a collection of library elements (JAR files).
     */
    public static interface ILibrariesType extends IAbstractContainerBean.IAbstractLibrariesType
    {
            
    }

    /**
     * Use this interface to retrieve and process a set of deployment parameters.
     */
    public static interface IDeploymentParametersSet extends IAbstractContainerBean.IAbstractDeploymentParametersSet
    {
        
    }

    /**
     * Use this interface to retrieve and process library deployment parameters.
     */
    public static interface ILibraryParams extends IAbstractContainerBean.IAbstractLibraryParams
    {    
    }

    /**
    * Use this interface to retrieve and process a deployment parameter.
    */
    public static interface IDeploymentParameterType extends IAbstractContainerBean.IAbstractDeploymentParameterType
    {
    
    }

    /**
     * Use this interface to retrieve and process an extension element.
     */
    public static interface IExtensionType extends IAbstractContainerBean.IAbstractExtensionType
    {
    }

    //========================================
    // public abstract interface methods
    //========================================
    /**
     * generate a boot file for this container.
     * 
     * @throws MgmtException
     */
    String generateBootFile() throws MgmtException;
    
    /**
     * Create a new ContainerBean instance as the backup side of this ContainerBean.
     * 
     * @param containerName unique name
     * @return the backup container bean
     * @throws MgmtException
     */
    IContainerBean createBackupContainer( String containerName ) throws MgmtException;
    
    /**
     * 
     * @return true if container is defined to have backup container.
     */
    boolean isFaultTolerant();
}
