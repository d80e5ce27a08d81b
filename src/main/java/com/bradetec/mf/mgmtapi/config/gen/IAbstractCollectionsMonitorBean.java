/*
 * Declares the configuration for a monitor that keeps a list of collections and stores their
 * history, through either a JDBC storage sub-bean or a file-system storage sub-bean. Scalar
 * settings sit directly on the bean: history duration, maximum storage size, notification
 * subscription timeout and two save flags. The metrics intervals live in a separate metrics
 * sub-bean. The metrics and JDBC storage sub-beans have create methods and can be built and
 * installed with the matching setter. The collections list and the file-system storage have only
 * getters, so this interface gives no way to replace them as a whole. Every method declares
 * MgmtException.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean;

public interface IAbstractCollectionsMonitorBean extends IMgmtBeanBase {
    boolean getSaveMonitoredNotifications()
        throws MgmtException;

    void setSaveMonitoredNotifications(boolean saveMonitoredNotifications)
        throws MgmtException;

    IMgmtAttributeMetaData getSaveMonitoredNotificationsMetaData()
        throws MgmtException;

    /**
     * Holds a single directory string that can be set. Unlike the JDBC storage, the outer bean
     * offers no create method or setter for it, only getFsHistoryStorage.
     */
    interface IAbstractFsStorageType extends IMgmtSubBeanBase {
        String getDirectory()
            throws MgmtException;

        void setDirectory(String directory)
            throws MgmtException;

        IMgmtAttributeMetaData getDirectoryMetaData()
            throws MgmtException;
    }

    /**
     * Groups connection settings (user, password, driver and URL) with a BLOB SQL type and two
     * strings named for unique-constraint and table-not-found errors. All seven are plain Strings,
     * including the password, whereas the authentication user bean takes its password as a byte
     * array.
     */
    interface IAbstractJdbcStorageType extends IMgmtSubBeanBase {
        String getUser()
            throws MgmtException;

        void setUser(String user)
            throws MgmtException;

        IMgmtAttributeMetaData getUserMetaData()
            throws MgmtException;

        String getBlobSqlType()
            throws MgmtException;

        void setBlobSqlType(String blobSqlType)
            throws MgmtException;

        IMgmtAttributeMetaData getBlobSqlTypeMetaData()
            throws MgmtException;

        String getDriver()
            throws MgmtException;

        void setDriver(String driver)
            throws MgmtException;

        IMgmtAttributeMetaData getDriverMetaData()
            throws MgmtException;

        String getPassword()
            throws MgmtException;

        void setPassword(String password)
            throws MgmtException;

        IMgmtAttributeMetaData getPasswordMetaData()
            throws MgmtException;

        String getUrl()
            throws MgmtException;

        void setUrl(String url)
            throws MgmtException;

        IMgmtAttributeMetaData getUrlMetaData()
            throws MgmtException;

        String getUniqueConstraintError()
            throws MgmtException;

        void setUniqueConstraintError(String uniqueConstraintError)
            throws MgmtException;

        IMgmtAttributeMetaData getUniqueConstraintErrorMetaData()
            throws MgmtException;

        String getTableNotFoundError()
            throws MgmtException;

        void setTableNotFoundError(String tableNotFoundError)
            throws MgmtException;

        IMgmtAttributeMetaData getTableNotFoundErrorMetaData()
            throws MgmtException;
    }

    /**
     * Entries are IMgmtBeanBase values addressed by int position. insertEntry places an entry at a
     * given index, addEntry takes no index, and deleteEntry removes an entry by index.
     */
    interface IAbstractCollectionList extends IMgmtListBase {
        IMgmtBeanBase getEntry(int index)
            throws MgmtException;

        void addEntry(IMgmtBeanBase entry)
            throws MgmtException;

        void insertEntry(int index, IMgmtBeanBase entry)
            throws MgmtException;

        void deleteEntry(int index)
            throws MgmtException;

        IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException;
    }

    /**
     * Carries two int intervals, refresh and collection, and a boolean for repeating alert
     * notifications; the types declare no units.
     */
    interface IAbstractMetricsCollectionType extends IMgmtSubBeanBase {
        int getRefreshInterval()
            throws MgmtException;

        void setRefreshInterval(int refreshInterval)
            throws MgmtException;

        IMgmtAttributeMetaData getRefreshIntervalMetaData()
            throws MgmtException;

        boolean getRepeatAlertNotifications()
            throws MgmtException;

        void setRepeatAlertNotifications(boolean repeatAlertNotifications)
            throws MgmtException;

        IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData()
            throws MgmtException;

        int getCollectionInterval()
            throws MgmtException;

        void setCollectionInterval(int collectionInterval)
            throws MgmtException;

        IMgmtAttributeMetaData getCollectionIntervalMetaData()
            throws MgmtException;
    }

    /**
     * An int whose name gives the unit as hours.
     */
    int getHistoryDurationHours()
        throws MgmtException;

    void setHistoryDurationHours(int historyDurationHours)
        throws MgmtException;

    IMgmtAttributeMetaData getHistoryDurationHoursMetaData()
        throws MgmtException;

    ICollectionsMonitorBean.IMetricsCollectionType getMetrics()
        throws MgmtException;

    void setMetrics(ICollectionsMonitorBean.IMetricsCollectionType metrics)
        throws MgmtException;

    /**
     * createMetrics returns the same ICollectionsMonitorBean nested type that setMetrics accepts,
     * so the two calls can be paired to install a metrics sub-bean; createJdbcHistoryStorage works
     * the same way with setJdbcHistoryStorage.
     */
    ICollectionsMonitorBean.IMetricsCollectionType createMetrics()
        throws MgmtException;

    IMgmtAttributeMetaData getMetricsMetaData()
        throws MgmtException;

    String getArchiveName()
        throws MgmtException;

    void setArchiveName(String archiveName)
        throws MgmtException;

    IMgmtAttributeMetaData getArchiveNameMetaData()
        throws MgmtException;

    /**
     * The class name has a getter and a metadata accessor but no setter.
     */
    String getClassname()
        throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData()
        throws MgmtException;

    String getClasspath()
        throws MgmtException;

    /**
     * Overload of getClasspath that takes a String id; both forms return a String.
     */
    String getClasspath(String id)
        throws MgmtException;

    void setClasspath(String classpath)
        throws MgmtException;

    IMgmtAttributeMetaData getClasspathMetaData()
        throws MgmtException;

    /**
     * Has only a getter and a metadata accessor, so the collections list cannot be replaced
     * through this interface.
     */
    ICollectionsMonitorBean.ICollectionList getCollections()
        throws MgmtException;

    IMgmtAttributeMetaData getCollectionsMetaData()
        throws MgmtException;

    boolean getSaveThresholdNotifications()
        throws MgmtException;

    void setSaveThresholdNotifications(boolean saveThresholdNotifications)
        throws MgmtException;

    IMgmtAttributeMetaData getSaveThresholdNotificationsMetaData()
        throws MgmtException;

    ICollectionsMonitorBean.IJdbcStorageType getJdbcHistoryStorage()
        throws MgmtException;

    void setJdbcHistoryStorage(ICollectionsMonitorBean.IJdbcStorageType jdbcHistoryStorage)
        throws MgmtException;

    ICollectionsMonitorBean.IJdbcStorageType createJdbcHistoryStorage()
        throws MgmtException;

    IMgmtAttributeMetaData getJdbcHistoryStorageMetaData()
        throws MgmtException;

    /**
     * The only long-valued attribute on this bean; every other numeric setting here is an int.
     */
    long getMaxStorageSize()
        throws MgmtException;

    void setMaxStorageSize(long maxStorageSize)
        throws MgmtException;

    IMgmtAttributeMetaData getMaxStorageSizeMetaData()
        throws MgmtException;

    /**
     * File-system storage is read-only at this level, unlike JDBC storage, which also has a setter
     * and a create method.
     */
    ICollectionsMonitorBean.IFsStorageType getFsHistoryStorage()
        throws MgmtException;

    IMgmtAttributeMetaData getFsHistoryStorageMetaData()
        throws MgmtException;

    int getNotificationSubscriptionTimeout()
        throws MgmtException;

    void setNotificationSubscriptionTimeout(int notificationSubscriptionTimeout)
        throws MgmtException;

    IMgmtAttributeMetaData getNotificationSubscriptionTimeoutMetaData()
        throws MgmtException;
}
