package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtListBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean;
import com.bradetec.mf.mgmtapi.config.constants.ICollectionsMonitorConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractCollectionsMonitorBean;
import com.bradetec.mf.mgmtapi.config.impl.CollectionsMonitorBean;

/**
 * Typed accessors for the collections monitor configuration; every getter and setter delegates to
 * MgmtBeanBase with a fixed attribute key, so a key must match the attribute name exactly.
 */
public abstract class AbstractCollectionsMonitorBean extends MgmtBeanBase implements ICollectionsMonitorConstants, ICollectionsMonitorBean {


    public AbstractCollectionsMonitorBean (MgmtBeanFactory factory) {
        super (factory);
    }


    // ------------
    // Attributes -
    // ------------

    /**
    @return booleanvalue  If true, store notifications for all monitored points.
    @throws MgmtException when any other error occurs
    */
     public boolean getSaveMonitoredNotifications ()
        throws MgmtException
    {
        return super.getBooleanAttribute("SAVE_MONITORED_NOTIFICATIONS");
    }

    /**
    @param booleanvalue  If true, store notifications for all monitored points.
    @throws MgmtException when any other error occurs
    */
     public void setSaveMonitoredNotifications (boolean value)
        throws MgmtException
    {
        super.setBooleanAttribute("SAVE_MONITORED_NOTIFICATIONS", value);
    }

    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getSaveMonitoredNotificationsMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("SAVE_MONITORED_NOTIFICATIONS");
    }


    /**
    @return intvalue  Age in hours which determines when history data should be removed from storage.
    @throws MgmtException when any other error occurs
    */
     public int getHistoryDurationHours ()
        throws MgmtException
    {
        return super.getIntegerAttribute("HISTORY_DURATION_HOURS");
    }

    /**
    @param intvalue  Age in hours which determines when history data should be removed from storage.
    @throws MgmtException when any other error occurs
    */
     public void setHistoryDurationHours (int value)
        throws MgmtException
    {
        super.setIntegerAttribute("HISTORY_DURATION_HOURS", value);
    }

    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getHistoryDurationHoursMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("HISTORY_DURATION_HOURS");
    }


    /**
    @return String  Name of archive.  If specified, collector bean will not be installed, will consume the archive.
    @throws MgmtException when any other error occurs
    */
     public String getArchiveName ()
        throws MgmtException
    {
        return super.getStringAttribute("ARCHIVE_NAME");
    }

    /**
    @param String  Name of archive.  If specified, collector bean will not be installed, will consume the archive.
    @throws MgmtException when any other error occurs
    */
     public void setArchiveName (String value)
        throws MgmtException
    {
        super.setStringAttribute("ARCHIVE_NAME", value);
    }

    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getArchiveNameMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("ARCHIVE_NAME");
    }


    /**
    @return String  Java classname of the monitor bean to use.
    @throws MgmtException when any other error occurs
    */
     public String getClassname ()
        throws MgmtException
    {
        // There is no setter for CLASSNAME here, so through this class the value can only be read.
        return super.getStringAttribute("CLASSNAME");
    }


    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getClassnameMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("CLASSNAME");
    }


    /**
    @return String  
    @throws MgmtException when any other error occurs
    */
     public String getClasspath ()
        throws MgmtException
    {
        return super.getStringAttribute("CLASSPATH");
    }

    /**
    @return String defValue returned if attribute is not set
    @throws MgmtException when any other error occurs
    */
     public String getClasspath (String defValue)
        throws MgmtException
    {
        try{
            return super.getStringAttribute("CLASSPATH");
        }
        catch (AttributeNotFoundException ex)
        {
           // Only AttributeNotFoundException falls back to defValue; any other MgmtException still
           // reaches the caller.
           return defValue; 
        }
    }


    /**
    @param String  
    @throws MgmtException when any other error occurs
    */
     public void setClasspath (String value)
        throws MgmtException
    {
        super.setStringAttribute("CLASSPATH", value);
    }

    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getClasspathMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("CLASSPATH");
    }


    /**
    @return IMetricsCollectionType  Metrics to collect/refresh data for.
    @throws MgmtException when any other error occurs
    */
     public ICollectionsMonitorBean.IMetricsCollectionType getMetrics ()
        throws MgmtException
    {
        // A new wrapper over the existing METRICS sub bean is built per call; false opens it
        // rather than creating it. Edits made through it act on this bean's METRICS attribute.
        return new CollectionsMonitorBean.MetricsCollectionType (this, "METRICS", false);
    }

    /**
    @param IMetricsCollectionType  Metrics to collect/refresh data for.
    @throws MgmtException when any other error occurs
    */
     public void setMetrics (ICollectionsMonitorBean.IMetricsCollectionType value)
        throws MgmtException
    {
        // Stores the sub bean object as the METRICS attribute as a whole, replacing what was
        // there.
        super.setAttribute("METRICS", value);
    }

    /**
    @return IMetricsCollectionType  Metrics to collect/refresh data for.
    @throws MgmtException when any other error occurs
    */
     public ICollectionsMonitorBean.IMetricsCollectionType createMetrics ()
        throws MgmtException
    {
        // true makes a new METRICS sub bean instead of opening the stored one; it is the way to
        // get one when none exists yet.
        return new CollectionsMonitorBean.MetricsCollectionType (this, "METRICS", true);
    }


    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getMetricsMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("METRICS");
    }


    /**
    @return ICollectionList  Collections which the monitor is collecting metrics for.
    @throws MgmtException when any other error occurs
    */
    public ICollectionList getCollections ()
        throws MgmtException
    {
        // The collection list is only reachable through this getter; it is edited in place through
        // the returned list, so no setter or create method exists.
        return new CollectionsMonitorBean.CollectionList (this, "COLLECTIONS", false);
    }

    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getCollectionsMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("COLLECTIONS");
    }


    /**
    @return booleanvalue  If true, store notifications when monitored points exceed minor, major or critical thresholds.
    @throws MgmtException when any other error occurs
    */
     public boolean getSaveThresholdNotifications ()
        throws MgmtException
    {
        return super.getBooleanAttribute("SAVE_THRESHOLD_NOTIFICATIONS");
    }

    /**
    @param booleanvalue  If true, store notifications when monitored points exceed minor, major or critical thresholds.
    @throws MgmtException when any other error occurs
    */
     public void setSaveThresholdNotifications (boolean value)
        throws MgmtException
    {
        super.setBooleanAttribute("SAVE_THRESHOLD_NOTIFICATIONS", value);
    }

    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getSaveThresholdNotificationsMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("SAVE_THRESHOLD_NOTIFICATIONS");
    }


    /**
    @return IJdbcStorageType  
    @throws MgmtException when any other error occurs
    */
     public ICollectionsMonitorBean.IJdbcStorageType getJdbcHistoryStorage ()
        throws MgmtException
    {
        // false opens the existing JDBC storage sub bean; use createJdbcHistoryStorage when it is
        // not yet present.
        return new CollectionsMonitorBean.JdbcStorageType (this, "JDBC_HISTORY_STORAGE", false);
    }

    /**
    @param IJdbcStorageType  
    @throws MgmtException when any other error occurs
    */
     public void setJdbcHistoryStorage (ICollectionsMonitorBean.IJdbcStorageType value)
        throws MgmtException
    {
        super.setAttribute("JDBC_HISTORY_STORAGE", value);
    }

    /**
    @return IJdbcStorageType  
    @throws MgmtException when any other error occurs
    */
     public ICollectionsMonitorBean.IJdbcStorageType createJdbcHistoryStorage ()
        throws MgmtException
    {
        // true builds a new JDBC storage sub bean under this bean instead of opening the stored
        // one.
        return new CollectionsMonitorBean.JdbcStorageType (this, "JDBC_HISTORY_STORAGE", true);
    }


    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getJdbcHistoryStorageMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("JDBC_HISTORY_STORAGE");
    }


    /**
    @return longvalue  Max storage size of history log(db elements, file size).
    @throws MgmtException when any other error occurs
    */
    public long getMaxStorageSize ()
        throws MgmtException
    {
        // A long, unlike the int attributes here, so a set of this value must use setLongAttribute
        // with the same key.
        return super.getLongAttribute("MAX_STORAGE_SIZE");
    }

    /**
    @param longvalue  Max storage size of history log(db elements, file size).
    @throws MgmtException when any other error occurs
    */
    public void setMaxStorageSize (long value)
        throws MgmtException
    {
        super.setLongAttribute("MAX_STORAGE_SIZE", value);
    }

    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getMaxStorageSizeMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("MAX_STORAGE_SIZE");
    }


    /**
    @return IFsStorageType  
    @throws MgmtException when any other error occurs
    */
     public ICollectionsMonitorBean.IFsStorageType getFsHistoryStorage ()
        throws MgmtException
    {
        // Only a getter exists for FS storage, so it cannot be replaced or created through this
        // class; edits go through the returned wrapper.
        return new CollectionsMonitorBean.FsStorageType (this, "FS_HISTORY_STORAGE", false);
    }


    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getFsHistoryStorageMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("FS_HISTORY_STORAGE");
    }


    /**
    @return intvalue  Timeout in milliseconds before retry of container notification subscription.
    @throws MgmtException when any other error occurs
    */
     public int getNotificationSubscriptionTimeout ()
        throws MgmtException
    {
        // Stored as an int of milliseconds, so values stop at Integer.MAX_VALUE, about 24.8 days.
        return super.getIntegerAttribute("NOTIFICATION_SUBSCRIPTION_TIMEOUT");
    }

    /**
    @param intvalue  Timeout in milliseconds before retry of container notification subscription.
    @throws MgmtException when any other error occurs
    */
     public void setNotificationSubscriptionTimeout (int value)
        throws MgmtException
    {
        super.setIntegerAttribute("NOTIFICATION_SUBSCRIPTION_TIMEOUT", value);
    }

    /**
    @return  the attribute meta data
    @throws MgmtException when any other error occurs
    */
     public IMgmtAttributeMetaData getNotificationSubscriptionTimeoutMetaData ()
        throws MgmtException
    {
        return super.getAttributeMetaData ("NOTIFICATION_SUBSCRIPTION_TIMEOUT");
    }



    // -----------------------------
    // Sub Beans, Lists, and Tables-
    // -----------------------------
    public static class AbstractMetricsCollectionType extends MgmtSubBeanBase
        implements IAbstractCollectionsMonitorBean.IAbstractMetricsCollectionType
    {

                /**
                 * isNew picks between opening the named METRICS sub bean and creating it under the
                 * parent.
                 */
                public AbstractMetricsCollectionType (IMgmtBase parent, String name, boolean isNew) throws MgmtException {
                   super (parent, name, isNew);
                }

           //----------------------------
           // IAbstractMetricsCollectionType -
           //----------------------------

        /**
        @return intvalue  Polling interval in seconds for metric.
        @throws MgmtException when any other error occurs
        */
         public int getRefreshInterval ()
            throws MgmtException
        {
            return super.getIntegerAttribute("REFRESH_INTERVAL");
        }

        /**
        @param intvalue  Polling interval in seconds for metric.
        @throws MgmtException when any other error occurs
        */
         public void setRefreshInterval (int value)
            throws MgmtException
        {
            super.setIntegerAttribute("REFRESH_INTERVAL", value);
        }

        /**
        @return  the attribute meta data
        @throws MgmtException when any other error occurs
        */
         public IMgmtAttributeMetaData getRefreshIntervalMetaData ()
            throws MgmtException
        {
            return super.getAttributeMetaData ("REFRESH_INTERVAL");
        }


        /**
        @return booleanvalue  If true, re-send the alert based on the repeat interval.
        @throws MgmtException when any other error occurs
        */
         public boolean getRepeatAlertNotifications ()
            throws MgmtException
        {
            return super.getBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS");
        }

        /**
        @param booleanvalue  If true, re-send the alert based on the repeat interval.
        @throws MgmtException when any other error occurs
        */
         public void setRepeatAlertNotifications (boolean value)
            throws MgmtException
        {
            super.setBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS", value);
        }

        /**
        @return  the attribute meta data
        @throws MgmtException when any other error occurs
        */
         public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData ()
            throws MgmtException
        {
            return super.getAttributeMetaData ("REPEAT_ALERT_NOTIFICATIONS");
        }


        /**
        @return intvalue  Collection interval in seconds for this metric.
        @throws MgmtException when any other error occurs
        */
         public int getCollectionInterval ()
            throws MgmtException
        {
            return super.getIntegerAttribute("COLLECTION_INTERVAL");
        }

        /**
        @param intvalue  Collection interval in seconds for this metric.
        @throws MgmtException when any other error occurs
        */
         public void setCollectionInterval (int value)
            throws MgmtException
        {
            super.setIntegerAttribute("COLLECTION_INTERVAL", value);
        }

        /**
        @return  the attribute meta data
        @throws MgmtException when any other error occurs
        */
         public IMgmtAttributeMetaData getCollectionIntervalMetaData ()
            throws MgmtException
        {
            return super.getAttributeMetaData ("COLLECTION_INTERVAL");
        }



    };

    // -----------------
    // Lists and Tables-
    // -----------------
    public static class AbstractCollectionList extends MgmtListBase implements IAbstractCollectionsMonitorBean.IAbstractCollectionList{
        /**
         * isNew picks between opening the named list and creating it under the parent.
         */
        public AbstractCollectionList (IMgmtBase parent, String name, boolean isNew) throws MgmtException {
            super (parent, name, isNew);
        }

        /**
         * Entries are stored under their index as a decimal string key, e.g. index 3 reads key
         * "3"; the cast assumes every entry is an IMgmtBeanBase.
         */
        public IMgmtBeanBase getEntry (int index) throws MgmtException {
            return (IMgmtBeanBase)super.getAttribute (String.valueOf (index));
        }

        public void addEntry (IMgmtBeanBase value) throws MgmtException {
            // Appends at the end; insertEntry places a value at a given index instead.
            super.add (value);
        }

        public void insertEntry (int index, IMgmtBeanBase value) throws MgmtException {
            // Bounds and the shifting of later entries are left to MgmtListBase.
            super.insert (index, value);
        }

        public void deleteEntry (int index) throws MgmtException {
            // Removal by position; the indexes of later entries depend on how MgmtListBase
            // renumbers them.
            super.delete (index);
        }

        public IMgmtAttributeMetaData getEntryMetaData () throws MgmtException {
            // All entries share one meta data record under the key "entry", not one per index.
            return super.getAttributeMetaData ("entry");
        }

    };

    /**
     * Typed accessors for the JDBC history storage sub bean; keys are fixed strings that must
     * match the attribute names.
     */
    public static class AbstractJdbcStorageType extends MgmtSubBeanBase
        implements IAbstractCollectionsMonitorBean.IAbstractJdbcStorageType
    {

                /**
                 * isNew picks between opening the existing storage sub bean and creating it under
                 * the parent.
                 */
                public AbstractJdbcStorageType (IMgmtBase parent, String name, boolean isNew) throws MgmtException {
                   super (parent, name, isNew);
                }

           //----------------------------
           // IAbstractJdbcStorageType -
           //----------------------------

        /**
        @return String  DB user name.
        @throws MgmtException when any other error occurs
        */
         public String getUser ()
            throws MgmtException
        {
            return super.getStringAttribute("USER");
        }

        /**
        @param String  DB user name.
        @throws MgmtException when any other error occurs
        */
         public void setUser (String value)
            throws MgmtException
        {
            super.setStringAttribute("USER", value);
        }

        /**
        @return  the attribute meta data
        @throws MgmtException when any other error occurs
        */
         public IMgmtAttributeMetaData getUserMetaData ()
            throws MgmtException
        {
            return super.getAttributeMetaData ("USER");
        }


        /**
        @return String  Blob sql type for monitor data.
        @throws MgmtException when any other error occurs
        */
         public String getBlobSqlType ()
            throws MgmtException
        {
            return super.getStringAttribute("BLOB_SQL_TYPE");
        }

        /**
        @param String  Blob sql type for monitor data.
        @throws MgmtException when any other error occurs
        */
         public void setBlobSqlType (String value)
            throws MgmtException
        {
            super.setStringAttribute("BLOB_SQL_TYPE", value);
        }

        /**
        @return  the attribute meta data
        @throws MgmtException when any other error occurs
        */
         public IMgmtAttributeMetaData getBlobSqlTypeMetaData ()
            throws MgmtException
        {
            return super.getAttributeMetaData ("BLOB_SQL_TYPE");
        }


        /**
        @return String  DB driver class name.
        @throws MgmtException when any other error occurs
        */
         public String getDriver ()
            throws MgmtException
        {
            return super.getStringAttribute("DRIVER");
        }

        /**
        @param String  DB driver class name.
        @throws MgmtException when any other error occurs
        */
         public void setDriver (String value)
            throws MgmtException
        {
            super.setStringAttribute("DRIVER", value);
        }

        /**
        @return  the attribute meta data
        @throws MgmtException when any other error occurs
        */
         public IMgmtAttributeMetaData getDriverMetaData ()
            throws MgmtException
        {
            return super.getAttributeMetaData ("DRIVER");
        }


        /**
        @return String  DB user password.
        @throws MgmtException when any other error occurs
        */
         public String getPassword ()
            throws MgmtException
        {
            // Reads the value as it is held in the attribute store, through the same plain string
            // accessor as the other fields.
            return super.getStringAttribute("PASSWORD");
        }

        /**
        @param String  DB user password.
        @throws MgmtException when any other error occurs
        */
         public void setPassword (String value)
            throws MgmtException
        {
            super.setStringAttribute("PASSWORD", value);
        }

        /**
        @return  the attribute meta data
        @throws MgmtException when any other error occurs
        */
         public IMgmtAttributeMetaData getPasswordMetaData ()
            throws MgmtException
        {
            return super.getAttributeMetaData ("PASSWORD");
        }


        /**
        @return String  DB url.
        @throws MgmtException when any other error occurs
        */
         public String getUrl ()
            throws MgmtException
        {
            return super.getStringAttribute("URL");
        }

        /**
        @param String  DB url.
        @throws MgmtException when any other error occurs
        */
         public void setUrl (String value)
            throws MgmtException
        {
            super.setStringAttribute("URL", value);
        }

        /**
        @return  the attribute meta data
        @throws MgmtException when any other error occurs
        */
         public IMgmtAttributeMetaData getUrlMetaData ()
            throws MgmtException
        {
            return super.getAttributeMetaData ("URL");
        }


        /**
        @return String  String identifying unique constraint error as determined by DBV to drive history inserts in two tx.
        @throws MgmtException when any other error occurs
        */
         public String getUniqueConstraintError ()
            throws MgmtException
        {
            // Holds the text used to spot a unique constraint error, which the field description
            // ties to splitting history inserts into two transactions.
            return super.getStringAttribute("UNIQUE_CONSTRAINT_ERROR");
        }

        /**
        @param String  String identifying unique constraint error as determined by DBV to drive history inserts in two tx.
        @throws MgmtException when any other error occurs
        */
         public void setUniqueConstraintError (String value)
            throws MgmtException
        {
            super.setStringAttribute("UNIQUE_CONSTRAINT_ERROR", value);
        }

        /**
        @return  the attribute meta data
        @throws MgmtException when any other error occurs
        */
         public IMgmtAttributeMetaData getUniqueConstraintErrorMetaData ()
            throws MgmtException
        {
            return super.getAttributeMetaData ("UNIQUE_CONSTRAINT_ERROR");
        }


        /**
        @return String  String identifying table not found error as determined by DBV to trigger create
        @throws MgmtException when any other error occurs
        */
         public String getTableNotFoundError ()
            throws MgmtException
        {
            // Holds the text used to spot a missing table error, which the field description ties
            // to triggering table creation.
            return super.getStringAttribute("TABLE_NOT_FOUND_ERROR");
        }

        /**
        @param String  String identifying table not found error as determined by DBV to trigger create
        @throws MgmtException when any other error occurs
        */
         public void setTableNotFoundError (String value)
            throws MgmtException
        {
            super.setStringAttribute("TABLE_NOT_FOUND_ERROR", value);
        }

        /**
        @return  the attribute meta data
        @throws MgmtException when any other error occurs
        */
         public IMgmtAttributeMetaData getTableNotFoundErrorMetaData ()
            throws MgmtException
        {
            return super.getAttributeMetaData ("TABLE_NOT_FOUND_ERROR");
        }



    };

    /**
     * Typed accessors for the file system history storage sub bean; the key must match the
     * attribute name exactly.
     */
    public static class AbstractFsStorageType extends MgmtSubBeanBase
        implements IAbstractCollectionsMonitorBean.IAbstractFsStorageType
    {

                /**
                 * isNew picks between opening the existing storage sub bean and creating it under
                 * the parent.
                 */
                public AbstractFsStorageType (IMgmtBase parent, String name, boolean isNew) throws MgmtException {
                   super (parent, name, isNew);
                }

           //----------------------------
           // IAbstractFsStorageType -
           //----------------------------

        /**
        @return String  History directory.
        @throws MgmtException when any other error occurs
        */
         public String getDirectory ()
            throws MgmtException
        {
            return super.getStringAttribute("DIRECTORY");
        }

        /**
        @param String  History directory.
        @throws MgmtException when any other error occurs
        */
         public void setDirectory (String value)
            throws MgmtException
        {
            super.setStringAttribute("DIRECTORY", value);
        }

        /**
        @return  the attribute meta data
        @throws MgmtException when any other error occurs
        */
         public IMgmtAttributeMetaData getDirectoryMetaData ()
            throws MgmtException
        {
            return super.getAttributeMetaData ("DIRECTORY");
        }



    };
}
