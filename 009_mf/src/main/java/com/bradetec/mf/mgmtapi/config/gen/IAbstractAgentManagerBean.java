/*
 * Declares the configuration contract for an agent manager bean. Each setting is a getter, usually
 * a matching setter, and a get...MetaData accessor that describes the attribute, and every method
 * may throw MgmtException. Two nested sub-bean types group the metrics timing settings and the
 * backup reference. The bean's own accessors return the IAgentManagerBean variants of these
 * sub-beans, not the nested abstract types.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;

public interface IAbstractAgentManagerBean extends IMgmtBeanBase
{

  /**
   * Sub-bean that groups two int timing settings, the refresh and collection intervals, each with
   * a getter, setter and metadata accessor.
   */
  interface IAbstractMetricsCollectionType extends IMgmtSubBeanBase
  {
    int getRefreshInterval() throws MgmtException;
  
    void setRefreshInterval(int value) throws MgmtException;
  
    IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException;
  
  
  int getCollectionInterval() throws MgmtException;
  
    void setCollectionInterval(int value) throws MgmtException;
  
    IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException;
  
  
  }
  
  
  interface IAbstractAMReferences extends IMgmtSubBeanBase
  {
    /**
     * Has two ways to read the backup reference: with no argument, or with another bean passed as
     * a key; the contract leaves to implementers how that key picks the result.
     */
    IMgmtBeanBase getBackupAmConfigElementRef() throws MgmtException;
  
    IMgmtBeanBase getBackupAmConfigElementRef(IMgmtBeanBase key) throws MgmtException;
  
    void setBackupAmConfigElementRef(IMgmtBeanBase value) throws MgmtException;
  
    IMgmtAttributeMetaData getBackupAmConfigElementRefMetaData() throws MgmtException;
  
  
  }
  
  
  
  int getMinPollThreads() throws MgmtException;
  
  void setMinPollThreads(int value) throws MgmtException;
  
  IMgmtAttributeMetaData getMinPollThreadsMetaData() throws MgmtException;
  
  
  String getArchiveName() throws MgmtException;
  
  void setArchiveName(String value) throws MgmtException;
  
  IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;
  
  
  /**
   * No setter is declared, so through this interface the class name can only be read and described
   * by its metadata.
   */
  String getClassname() throws MgmtException;
  
  
  IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;
  
  
  IAgentManagerBean.IMetricsCollectionType getMetrics() throws MgmtException;
  
  void setMetrics(IAgentManagerBean.IMetricsCollectionType value) throws MgmtException;
  
  /**
   * Alongside getMetrics and setMetrics, createMetrics yields a metrics sub-bean of the same type
   * as the getter returns.
   */
  IAgentManagerBean.IMetricsCollectionType createMetrics() throws MgmtException;
  
  IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException;
  
  
  String getClasspath() throws MgmtException;
  
  /**
   * A String-keyed overload of the classpath getter, declared next to the plain one.
   */
  String getClasspath(String key) throws MgmtException;

  
  void setClasspath(String value) throws MgmtException;
  
  IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;
  
  
  int getMaxPollThreads() throws MgmtException;
  
  void setMaxPollThreads(int value) throws MgmtException;
  
  IMgmtAttributeMetaData getMaxPollThreadsMetaData() throws MgmtException;
  
  
  /**
   * The references sub-bean has only a getter and a metadata accessor, so the bean never lets
   * callers swap out the references object itself.
   */
  IAgentManagerBean.IAMReferences getConfigElementReferences() throws MgmtException;
  
  
  IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException;
  
  
  int getFaultDetectionInterval() throws MgmtException;
  
  void setFaultDetectionInterval(int value) throws MgmtException;
  
  IMgmtAttributeMetaData getFaultDetectionIntervalMetaData() throws MgmtException;
  
  
}
