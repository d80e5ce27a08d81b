/*
 * Declares the typed management view of an agent manager configuration: archive name, read-only
 * class name, classpath, poll thread bounds, a fault detection interval, a metrics sub-bean and a
 * read-only references sub-bean. Each writable attribute comes as a getter, a setter and a
 * metadata call, and every call may throw MgmtException. Sub-bean signatures use
 * IMetricsCollectionType and IAMReferences from IAgentManagerBean, not the IAbstract nested
 * interfaces declared here.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;

/**
 * Bean definition for Agent Manager 
 */

public interface IAbstractAgentManagerBean
    extends IMgmtBeanBase
{
    /**
     * Minimum and maximum poll thread counts have separate setters, and nothing in this interface
     * ties one to the other, so each is set on its own.
     */
    public int getMinPollThreads() throws MgmtException;

    public void setMinPollThreads(int minPollThreads) throws MgmtException;

    public IMgmtAttributeMetaData getMinPollThreadsMetaData() throws MgmtException;
    
    public String getArchiveName() throws MgmtException;

    public void setArchiveName(String archiveName) throws MgmtException;

    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;
    
    public String getClassname() throws MgmtException;

    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;
    
    public IAgentManagerBean.IMetricsCollectionType getMetrics() throws MgmtException;

    public void setMetrics(IAgentManagerBean.IMetricsCollectionType metrics) throws MgmtException;

    /**
     * createMetrics returns an IMetricsCollectionType that can then be passed to setMetrics to
     * replace the metrics sub-bean as a whole; config element references, by contrast, have only a
     * getter.
     */
    public IAgentManagerBean.IMetricsCollectionType createMetrics() throws MgmtException;

    public IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException;
    
    public String getClasspath() throws MgmtException;

    public String getClasspath(String defaultValue) throws MgmtException;

    public void setClasspath(String classpath) throws MgmtException;

    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;
    
    public int getMaxPollThreads() throws MgmtException;

    public void setMaxPollThreads(int maxPollThreads) throws MgmtException;

    public IMgmtAttributeMetaData getMaxPollThreadsMetaData() throws MgmtException;
    
    /**
     * The references sub-bean has no setter or create method; the backup reference inside it is
     * changed through setBackupAmConfigElementRef on the returned object.
     */
    public IAgentManagerBean.IAMReferences getConfigElementReferences() throws MgmtException;

    public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException;
    
        static interface IAbstractAMReferences extends IMgmtSubBeanBase
        {
            
            public IMgmtBeanBase getBackupAmConfigElementRef() throws MgmtException;
            
            /**
             * This overload takes an IMgmtBeanBase defaultValue; the reference itself is typed
             * only as IMgmtBeanBase, so any bean kind fits the signature.
             */
            public IMgmtBeanBase getBackupAmConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException;

            public void setBackupAmConfigElementRef(IMgmtBeanBase backupAmConfigElementRef) throws MgmtException;

            public IMgmtAttributeMetaData getBackupAmConfigElementRefMetaData() throws MgmtException;
        }	
        
        static interface IAbstractMetricsCollectionType extends IMgmtSubBeanBase
        {
            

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
     * Declared after the nested interfaces, but still a member of the outer bean interface like
     * the attributes above them.
     */
    public int getFaultDetectionInterval() throws MgmtException;

    public void setFaultDetectionInterval(int faultDetectionInterval) throws MgmtException;

    public IMgmtAttributeMetaData getFaultDetectionIntervalMetaData() throws MgmtException;	
}
