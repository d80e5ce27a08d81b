/*
 * Declares the configuration contract for a collections monitor bean: flags for saving
 * notifications, history duration and storage size limits, a notification subscription timeout,
 * history storage as JDBC or file-system sub-beans, and a list of collection entries. Each
 * attribute is a getter, usually a setter, and a get...MetaData accessor, and every method may
 * throw MgmtException. Nested abstract types define the two storage sub-beans and the list. The
 * bean's accessors return the ICollectionsMonitorBean variants of those types.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean;

public interface IAbstractCollectionsMonitorBean extends IMgmtBeanBase
{

  /**
   * JDBC storage sub-bean with seven String settings, each a getter, setter and metadata accessor:
   * user, blob SQL type, driver, password, URL, and two error strings.
   */
  interface IAbstractJdbcStorageType extends IMgmtSubBeanBase
  {
    String getUser() throws MgmtException;
  
    void setUser(String value) throws MgmtException;
  
    IMgmtAttributeMetaData getUserMetaData() throws MgmtException;
  
  
  String getBlobSqlType() throws MgmtException;
  
    void setBlobSqlType(String value) throws MgmtException;
  
    IMgmtAttributeMetaData getBlobSqlTypeMetaData() throws MgmtException;
  
  
  String getDriver() throws MgmtException;
  
    void setDriver(String value) throws MgmtException;
  
    IMgmtAttributeMetaData getDriverMetaData() throws MgmtException;
  
  
  String getPassword() throws MgmtException;
  
    void setPassword(String value) throws MgmtException;
  
    IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException;
  
  
  String getUrl() throws MgmtException;
  
    void setUrl(String value) throws MgmtException;
  
    IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;
  
  
  /**
   * The two error settings are plain Strings stored like the connection fields; the contract gives
   * them no format.
   */
  String getUniqueConstraintError() throws MgmtException;
  
    void setUniqueConstraintError(String value) throws MgmtException;
  
    IMgmtAttributeMetaData getUniqueConstraintErrorMetaData() throws MgmtException;
  
  
  String getTableNotFoundError() throws MgmtException;
  
    void setTableNotFoundError(String value) throws MgmtException;
  
    IMgmtAttributeMetaData getTableNotFoundErrorMetaData() throws MgmtException;
  
  
  }
  
  
  /**
   * File-system storage sub-bean with a single setting, the directory String.
   */
  interface IAbstractFsStorageType extends IMgmtSubBeanBase
  {
    String getDirectory() throws MgmtException;
  
    void setDirectory(String value) throws MgmtException;
  
    IMgmtAttributeMetaData getDirectoryMetaData() throws MgmtException;
  
  
  }
  
  
  /**
   * Int-keyed list of bean entries. getEntry, insertEntry and deleteEntry take a key and addEntry
   * does not; implementers decide how keys shift after an insert or a delete.
   */
  interface IAbstractCollectionList extends IMgmtListBase
  {
    IMgmtBeanBase getEntry(int key) throws MgmtException;
  
    void addEntry(IMgmtBeanBase value) throws MgmtException;
  
    void insertEntry(int key, IMgmtBeanBase value) throws MgmtException;
  
    void deleteEntry(int key) throws MgmtException;
  
    IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;
  
  }
  
  
  
  boolean getSaveMonitoredNotifications() throws MgmtException;
  
  void setSaveMonitoredNotifications(boolean value) throws MgmtException;
  
  IMgmtAttributeMetaData getSaveMonitoredNotificationsMetaData() throws MgmtException;
  
  
  int getHistoryDurationHours() throws MgmtException;
  
  void setHistoryDurationHours(int value) throws MgmtException;
  
  IMgmtAttributeMetaData getHistoryDurationHoursMetaData() throws MgmtException;
  
  
  String getArchiveName() throws MgmtException;
  
  void setArchiveName(String value) throws MgmtException;
  
  IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;
  
  
  /**
   * Read-only here: no setter is declared, only the getter and the metadata accessor.
   */
  String getClassname() throws MgmtException;
  
  
  IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;
  
  
  String getClasspath() throws MgmtException;
  
  /**
   * A String-keyed overload of the classpath getter, declared next to the plain one.
   */
  String getClasspath(String key) throws MgmtException;

  
  void setClasspath(String value) throws MgmtException;
  
  IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;
  
  
  /**
   * The collection list has no setter, so the list object itself can't be replaced through this
   * bean.
   */
  ICollectionsMonitorBean.ICollectionList getCollections() throws MgmtException;
  
  
  IMgmtAttributeMetaData getCollectionsMetaData() throws MgmtException;
  
  
  boolean getSaveThresholdNotifications() throws MgmtException;
  
  void setSaveThresholdNotifications(boolean value) throws MgmtException;
  
  IMgmtAttributeMetaData getSaveThresholdNotificationsMetaData() throws MgmtException;
  
  
  /**
   * JDBC history storage can be read, replaced through the setter or made through
   * createJdbcHistoryStorage, unlike the file-system storage further down.
   */
  ICollectionsMonitorBean.IJdbcStorageType getJdbcHistoryStorage() throws MgmtException;
  
  void setJdbcHistoryStorage(ICollectionsMonitorBean.IJdbcStorageType value) throws MgmtException;
  
  ICollectionsMonitorBean.IJdbcStorageType createJdbcHistoryStorage() throws MgmtException;
  
  IMgmtAttributeMetaData getJdbcHistoryStorageMetaData() throws MgmtException;
  
  
  /**
   * The only long-valued setting in this bean; the other numeric settings are int.
   */
  long getMaxStorageSize() throws MgmtException;
  
  void setMaxStorageSize(long value) throws MgmtException;
  
  IMgmtAttributeMetaData getMaxStorageSizeMetaData() throws MgmtException;
  
  
  /**
   * File-system history storage has only a getter and a metadata accessor, with no setter or
   * create method.
   */
  ICollectionsMonitorBean.IFsStorageType getFsHistoryStorage() throws MgmtException;
  
  
  IMgmtAttributeMetaData getFsHistoryStorageMetaData() throws MgmtException;
  
  
  /**
   * An int setting with the same getter, setter and metadata triple as the other scalar settings.
   */
  int getNotificationSubscriptionTimeout() throws MgmtException;
  
  void setNotificationSubscriptionTimeout(int value) throws MgmtException;
  
  IMgmtAttributeMetaData getNotificationSubscriptionTimeoutMetaData() throws MgmtException;
  
  
}
