/*
 * Declares the management contract for a logger bean. It covers class and archive settings, log
 * format, delimiter and log4j configuration path, a collections monitor with a runtime id and poll
 * interval, a metrics sub-bean and a keyed map of component collections. Scalar attributes follow
 * the getter, setter and metadata pattern, except classname, which has no setter. The metrics
 * sub-bean can be read, replaced or created, while the component collections map is reached only
 * through its getter and edited by key, and every method declares MgmtException.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

public interface IAbstractLoggerBean extends IMgmtBeanBase {
    public java.lang.String getClassname() throws MgmtException;
    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;
    public java.lang.String getArchiveName() throws MgmtException;
    public void setArchiveName(java.lang.String archiveName) throws MgmtException;
    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;
    /**
     * Max lookback period is an int with no unit stated in the signature.
     */
    public int getMaxLookbackPeriod() throws MgmtException;
    public void setMaxLookbackPeriod(int maxLookbackPeriod) throws MgmtException;
    public IMgmtAttributeMetaData getMaxLookbackPeriodMetaData() throws MgmtException;
    /**
     * createMetrics returns the same type setMetrics accepts, so a created metrics object can be
     * passed straight to the setter.
     */
    public com.bradetec.mf.mgmtapi.config.ILoggerBean.IMetricsCollectionType getMetrics() throws MgmtException;
    public void setMetrics(com.bradetec.mf.mgmtapi.config.ILoggerBean.IMetricsCollectionType metrics) throws MgmtException;
    public com.bradetec.mf.mgmtapi.config.ILoggerBean.IMetricsCollectionType createMetrics() throws MgmtException;
    public IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException;
    public java.lang.String getClasspath() throws MgmtException;
    public java.lang.String getClasspath(java.lang.String defaultValue) throws MgmtException;
    public void setClasspath(java.lang.String classpath) throws MgmtException;
    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;
    public java.lang.String getCollectionsMonitorRuntimeId() throws MgmtException;
    public void setCollectionsMonitorRuntimeId(java.lang.String collectionsMonitorRuntimeId) throws MgmtException;
    public IMgmtAttributeMetaData getCollectionsMonitorRuntimeIdMetaData() throws MgmtException;
    /**
     * No setter or create method exists for the component collections map, so through this
     * interface its contents change only with the map's addEntry and deleteEntry.
     */
    public com.bradetec.mf.mgmtapi.config.ILoggerBean.IComponentCollectionsType getComponentCollections() throws MgmtException;
    public IMgmtAttributeMetaData getComponentCollectionsMetaData() throws MgmtException;
    public java.lang.String getLog4jConfigurationFilePath() throws MgmtException;
    public void setLog4jConfigurationFilePath(java.lang.String log4jConfigurationFilePath) throws MgmtException;
    public IMgmtAttributeMetaData getLog4jConfigurationFilePathMetaData() throws MgmtException;
    /**
     * This is one of two attributes in this bean, with classpath, that has a getter overload
     * taking a defaultValue parameter.
     */
    public java.lang.String getL0gTextDelimiter() throws MgmtException;
    public java.lang.String getL0gTextDelimiter(java.lang.String defaultValue) throws MgmtException;
    public void setL0gTextDelimiter(java.lang.String l0gTextDelimiter) throws MgmtException;
    public IMgmtAttributeMetaData getL0gTextDelimiterMetaData() throws MgmtException;
    /**
     * Poll interval is an int with no unit stated in the signature.
     */
    public int getCollectionsMonitorPollInterval() throws MgmtException;
    public void setCollectionsMonitorPollInterval(int collectionsMonitorPollInterval) throws MgmtException;
    public IMgmtAttributeMetaData getCollectionsMonitorPollIntervalMetaData() throws MgmtException;
    public java.lang.String getLogFormat() throws MgmtException;
    public void setLogFormat(java.lang.String logFormat) throws MgmtException;
    public IMgmtAttributeMetaData getLogFormatMetaData() throws MgmtException;
    /**
     * The metrics sub-bean has two int intervals and a boolean for repeated alert notifications,
     * none of them with a defaultValue overload.
     */
    public interface IAbstractMetricsCollectionType extends IMgmtSubBeanBase {
        public int getRefreshInterval() throws MgmtException;
        public void setRefreshInterval(int refreshInterval) throws MgmtException;
        public IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException;
        public boolean getRepeatAlertNotifications() throws MgmtException;
        public void setRepeatAlertNotifications(boolean repeatAlertNotifications) throws MgmtException;
        public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData() throws MgmtException;
        public int getCollectionInterval() throws MgmtException;
        public void setCollectionInterval(int collectionInterval) throws MgmtException;
        public IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException;
    }
    /**
     * Unlike the container and replication connection maps, this map has no createEntry and types
     * its values only as IMgmtBeanBase, so values are passed in as existing bean instances rather
     * than created through the map.
     */
    public interface IAbstractComponentCollectionsType extends IMgmtMapBase {
        public IMgmtBeanBase getEntry(java.lang.String key) throws MgmtException;
        public void addEntry(java.lang.String key, IMgmtBeanBase value) throws MgmtException;
        public void deleteEntry(java.lang.String key) throws MgmtException;
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;
    }
}
