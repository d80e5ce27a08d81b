package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerBean;

/**
 *  Interface for the Container bean
 */
public interface IContainerBean extends IAbstractContainerBean
{
    /**
     * Deployment parameters interface class
     */
    public interface IDeploymentParametersSet extends IAbstractDeploymentParametersSet
    {
    }

    /**
     * Deployment parameter interface class
     */
    public interface IDeploymentParameterType extends IAbstractDeploymentParameterType
    {
    }

    /**
     * Startup parameters interface class
     */
    public interface IStartupParams extends IAbstractStartupParams
    {
    }

    /**
     * Connection type interface class
     */
    public interface IConnectionType extends IAbstractConnectionType
    {
    }

    /**
     * Component list type interface class
     */
    public interface IComponentsType extends IAbstractComponentsType
    {
    }

    /**
     * Extensions type interface class
     */
    public interface IExtensionsType extends IAbstractExtensionsType
    {
    }

    /**
     * Extension type interface class
     */
    public interface IExtensionType extends IAbstractExtensionType
    {
    }

    /**
     * Metrics collection interface class
     */
    public interface IMetricsCollectionType extends IAbstractMetricsCollectionType
    {
    }

    /**
     * System properties type interface class
     */
    public interface ISystemPropertiesType extends IAbstractSystemPropertiesType
    {
    }

    /**
     * Central Connection type interface class
     */
    public interface ICentralConnectionType extends IAbstractCentralConnectionType
    {
    }

    /**
     * Fault tolerance type interface class
     */
    public interface IFaultToleranceType extends IAbstractFaultToleranceType
    {
    }

    /**
     * Library parameters interface class
     */
    public interface ILibraryParams extends IAbstractLibraryParams
    {
    }

    /**
     * Libraries type interface class
     */
    public interface ILibrariesType extends IAbstractLibrariesType
    {
    }

    /**
     * Cache type interface class
     */
    public interface ICacheType extends IAbstractCacheType
    {
    }

    /**
     * Monitoring type interface class
     */
    public interface IMonitoringType extends IAbstractMonitoringType
    {
    }

    /**
     * Enabled alert parameters interface class
     */
    public interface IEnabledAlertParams extends IAbstractEnabledAlertParams
    {
    }

    /**
     * Enabled alerts type interface class
     */
    public interface IEnabledAlertsType extends IAbstractEnabledAlertsType
    {
    }

    /**
     * Enabled metrics type interface class
     */
    public interface IEnabledMetricsType extends IAbstractEnabledMetricsType
    {
    }

    /**
     * Generate a bootfile for the container.
     *
     * @return the generated bootfile.
     * @throws MgmtException
     */
    public String generateBootFile() throws MgmtException;

    /**
     * Generate a setup file for the container.
     *
     * @param bootFilePath
     * @param destinationFileName
     * @throws MgmtException
     */
    public void generateSetupFile(String bootFilePath, String destinationFileName) throws MgmtException;

    /**
     * Create a backup container
     */
    public IContainerBean createBackupContainer(String name) throws MgmtException;

    /**
     * Determines if the container is fault-tolerant.
     *
     * @return true if the container is fault-tolerant
     */
    public boolean isFaultTolerant();
}
