/*
 * Persists monitoring notifications and metrics as Java-serialized blobs in two tables, one for
 * each kind, whose names begin with the upper-cased instance name, and reads them back filtered by
 * a time window, by type or metric name, and by source. The constructor only records settings and
 * loads a driver class. open() must run before any store or query: it opens one connection per
 * kind, creates the tables and indexes when a probe reports the configured table-not-found SQL
 * state, and schedules a self-rescheduling expiry task. Stores and reads of each kind lock that
 * kind's connection object, and successful stores are reported to an optional listener.
 */
package com.bradetec.mf.framework.monitor.storage.jdbc;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.monitor.IEventHolder;
import com.bradetec.mf.framework.monitor.IHistoryStorageListener;
import com.bradetec.mf.framework.monitor.storage.EventHolder;
import com.bradetec.mf.framework.monitor.storage.IHistoryStorage;
import com.bradetec.mf.framework.monitor.storage.StorageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
* JDBCStorage implementation. Stores notifications and metrics
* as serialized objects in JDBC tables.
* 
*/
public final class JDBCStorage implements IHistoryStorage {
	
    /**
     * Two days in milliseconds: 2*24*60*60*1000 = 172,800,000, which still fits the int arithmetic
     * used here. Rows whose currency falls further than this behind the clock are deleted.
     */
    public static final long DEFAULT_EXPIRE_AFTER = (2 * 24 * 60 * 60 * 1000);
    /**
     * One hour, 3,600,000 ms. This is the smallest value setExpireAfter accepts.
     */
    public static final long MIN_EXPIRE_AFTER = (60 * 60 * 1000);
    
    private static final String JDBC_DRIVER = 
        "com.borland.datastore.jdbc.DataStoreDriver";
                                
    private static final String JDBC_URL_PREFIX = 
        "jdbc:borland:dslocal:";

	/**
	 * The expiry task reads this on each run, so a value set through setExpireAfter applies from
	 * the next run onward.
	 */
	private long m_expireAfter = DEFAULT_EXPIRE_AFTER;
    
    // Connection settings and database specific SQL attributes.
    private String m_url;
    private String m_user;
    private String m_password;
    /**
     * Column type text inserted into CREATE TABLE for the serialized payload columns.
     */
    private String m_blobSQLDatatype;
    /**
     * SQL state that the isNewStore probe compares against to decide that the tables must be
     * created.
     */
    private String m_tableNotFound;
    /**
     * SQL state treated as a duplicate-key violation on insert; such rows are skipped instead of
     * reported as failures.
     */
    private String m_uniqueConstraint;
    /**
     * Prepended to "notifications", "metrics" and both index names.
     */
    private String m_tablePrefix;

    /**
     * Each kind has its own connection, and the connection object doubles as that kind's lock, so
     * notification work and metric work do not block each other.
     */
    private Connection m_notificationConnection;
    private Connection m_metricConnection;
    private IComponentContext m_context;
    /**
     * Kept so that cleanup can cancel it and so that run() can reschedule the same instance.
     */
    private Runnable m_expirationTask;
    /**
     * May be null. Notification callbacks run after the notification lock is released, while
     * metric callbacks run inside the metric lock.
     */
    private IHistoryStorageListener m_listener;
    
    /**
     * Create a JDBCStorage object and load the given JDBC driver class.
     * @param instanceName   Used (upper cased) as prefix for the table names.
     */
    public JDBCStorage(
          String driver, 
          String url, 
          String user, 
          String password, 
          String blobSQLDatatype,
          String tableNotFound,
          String uniqueConstraint,
          String instanceName, 
          IComponentContext context
    ) throws StorageException {
        m_context = context;
        m_url = url;
        m_user = user;
        m_password = password;
        m_blobSQLDatatype = blobSQLDatatype;
        m_tableNotFound = tableNotFound;
        m_uniqueConstraint = uniqueConstraint;
        // For example, instance name "node1" gives tables NODE1notifications and NODE1metrics. A
        // null instanceName throws NullPointerException here.
        m_tablePrefix = instanceName.toUpperCase();
        try {
            // Loading the class lets a driver that registers itself in its static initializer
            // become known to DriverManager before open() asks it for connections.
            Class.forName(driver);
        } catch (Exception e) {
            // At this point no connection or task exists yet, so the failure surfaces only as a
            // StorageException wrapping the class-loading error.
            cleanup();
            throw new StorageException("Failed stoarge initialization", e);
        }
    }
    
    public void open() throws StorageException{
        // Calling open() again first cancels any scheduled task and closes the earlier connections
        // before replacing them.
        cleanup();
        try {
            // Open notification data store.
            m_notificationConnection = DriverManager.getConnection(m_url, m_user, m_password);
            // With autocommit on, every insert and delete commits by itself, and READ_COMMITTED
            // means readers see only committed rows.
            m_notificationConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            m_notificationConnection.setAutoCommit(true);
            
            // Open metric data store.
            m_metricConnection = DriverManager.getConnection(m_url, m_user, m_password);
            m_metricConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            m_metricConnection.setAutoCommit(true);
            
            // The probe checks only the notifications table; the metrics table is created in the
            // same step.
            if (isNewStore()) {
                m_context.logMessage("Existing history storage not found, creating new tables", 3);
                setupNewStore();
            }

            // The task reschedules itself only while the notification connection is open, so after
            // close() a queued run ends the chain. A run whose expireData throws is logged at
            // level 2 and is not rescheduled.
            m_expirationTask = new Runnable() {
                public void run() {
                    try {                   
                        if (!m_notificationConnection.isClosed()) {
                            // Example: with the default expiry and the clock at 1,000,000,000,000,
                            // rows with currency below 999,827,200,000 are deleted.
                            JDBCStorage.this.expireData(System.currentTimeMillis() - m_expireAfter);
                            m_context.scheduleTask(m_expirationTask, new Date(System.currentTimeMillis() + (30 * 1000)));
                        }
                    
                    } catch (Exception e) {
                        m_context.logMessage("Failed to delete expired history", e, 2);
                    }
                }
            };
            // The first expiry run comes 30 seconds after open, and each successful run schedules
            // the next one 30 seconds later.
            m_context.scheduleTask(m_expirationTask, new Date(System.currentTimeMillis() + (30 * 1000)));
        
        } catch (Exception e) {
            // Undoes a partial open by closing whichever connections were obtained and cancelling
            // the task if it was scheduled.
            cleanup();
            throw new StorageException("Failed to open storage.", e);
        }
    }
    
    public synchronized void close() throws StorageException
    {
        // Synchronizes on this instance, while stores and reads lock the connection objects
        // instead.
        cleanup();
    }

	public synchronized void setExpireAfter(long expireAfter) {
        // Anything under one hour is rejected; exactly 3,600,000 is accepted.
        if (expireAfter < MIN_EXPIRE_AFTER) {
            throw new IllegalArgumentException(
                  "Can use expiration > " + MIN_EXPIRE_AFTER 
                  + " milliseconds");
        }
        m_expireAfter = expireAfter;
    }

 	public synchronized long getExpireAfter() {
	    return m_expireAfter;
	}

	/**
	 * This storage has no size cap. Both this setter and the getter below throw an unchecked
	 * exception, so callers must not use them with a JDBC store.
	 */
	public void setMaxStorageSize(long maxStorageSize) {
        throw new RuntimeException("A maximum storage size may not be set for a JDBC store.");
	}
    

       public long getMaxStorageSize() {
           throw new RuntimeException("A JDBC store may not have a maximum storage size");
       }

	public void clear() throws StorageException {
        try {
	       // Uses Long.MAX_VALUE as the cutoff, so the expiry deletion path removes every row in
	       // both tables.
	       expireData(Long.MAX_VALUE);
	   } catch (Exception e) {
	       throw new StorageException("Storage clear failure.", e);
	   }
	}

	/**
	 * Closes the connections and cancels the task if the object is collected without close()
	 * having been called.
	 */
	public void finalize() {
        cleanup();
	}
        
    /**
     * Stores an notification.
     */
    public void storeNotification(INotification notification) 
    throws StorageException {
        
        // The connection is null until open() succeeds, and locking on null throws
        // NullPointerException.
        synchronized (m_notificationConnection) {
            PreparedStatement stmt = null;
            try {
                StringBuilder sbQuery = new StringBuilder("INSERT INTO ");
                sbQuery.append(m_tablePrefix).append("notifications VALUES (?, ?, ?, ?)");
                stmt = m_notificationConnection.prepareStatement(sbQuery.toString());
                stmt.setLong(1, notification.getTimeStamp());
                stmt.setString(2, notification.getType());
                // Timestamp, type and this canonical source name form the primary key, so a second
                // notification with the same three values counts as a duplicate.
                stmt.setString(3, notification.getSourceIdentity().getCanonicalName());
                byte[] bytes =  toBytes(notification);
                stmt.setBytes(4, bytes);
                stmt.executeUpdate();
            }
            catch (Exception e) {
                // Only an SQLException whose state equals m_uniqueConstraint is ignored, and in
                // that case the listener is not called. Any other failure is wrapped, including a
                // serialization error.
                if ((e instanceof SQLException)
                ? ((SQLException)e).getSQLState().equals(m_uniqueConstraint)
                : false) {
                    // do nothing for duplicate keys.
                    return;
                }
                throw new StorageException("Storage insertion failure.", e);
            }
            finally {
                try {
                    stmt.close();
                } catch (Exception e) {}
            }
        }
        // The listener is called after the lock is released and only after a successful insert.
        if (m_listener != null) {
            m_listener.onNotificationStored(notification);
        }
    }

    /**
     * Stores an array of metrics.
     */
    public void storeMetrics(IMetric[] metrics, String source) 
    throws StorageException {
    	// The whole batch runs under the metric connection's lock.
    	synchronized (m_metricConnection) {
            for (int i = 0; i < metrics.length; i++) {
        	    PreparedStatement stmt = null;
                try {
                    StringBuilder sbQuery = new StringBuilder("INSERT INTO ");
                    sbQuery.append(m_tablePrefix).append("metrics VALUES (?, ?, ?, ?)");
                    stmt = m_metricConnection.prepareStatement(sbQuery.toString());
                    // The key is timestamp, metric name and source, matching the table's primary
                    // key.
                    stmt.setLong(1, metrics[i].getCurrencyTimestamp());
                    stmt.setString(2, metrics[i].getMetricIdentity().getName());
                    stmt.setString(3, source);
                    // Each metric is wrapped together with the source through MetricsFactory
                    // before serialization; the readers later cast the stored object to
                    // IHistoricalMetric.
                    byte[] bytes =  toBytes(MetricsFactory.createMetric(source, metrics[i]));
                    stmt.setBytes(4, bytes);
                    stmt.executeUpdate();
                }
                catch (Exception e) {
                    // A duplicate is skipped and the rest of the batch is still inserted. The
                    // listener is not told about the duplicate.
                    if ((e instanceof SQLException)
                    ? ((SQLException)e).getSQLState().equals(m_uniqueConstraint)
                    : false) {
                        // do nothing for duplicate keys.
                        continue;
                    }
                    // Any other failure ends the loop. Metrics earlier in the array stay committed
                    // because autocommit is on.
                    throw new StorageException("Storage insertion failure.", e);
                }
                finally {
                    try {
                        stmt.close();
                    } catch (Exception e) {}
                }
                // The listener receives the caller's original metric, not the wrapped one, and is
                // called while the lock is still held.
                if (m_listener != null) {
                    m_listener.onMetricStored(metrics[i]);
                }
            }
        }
    }

    /**
     * Retrieves an iterator of historical notifications.
     */
    public Iterator getNotifications(
        String[] notificationTypes, 
        String[] notificationSources,
        long latest,
        long earliest
    ) throws StorageException {
        
        // Example: types {"a","b"}, sources {"s"}, latest 200, earliest 100 yield SELECT
        // notification FROM Pnotifications WHERE currency <= 200 AND currency >= 100 AND (type =
        // 'b' OR type = 'a') AND (source = 's') ORDER BY currency DESC.
        StringBuffer query = startGetNotificationsQuery(earliest, latest);
        query.append(" (");
        // append the types
        for (int i=notificationTypes.length -1; i>=0; i--) {
            // Each value has its single quotes doubled before it is placed between quotes in the
            // SQL text.
            query.append("type = '"+escapeLiteral(notificationTypes[i])+'\'');
            queryAppendOr(i, query);
        }
        query.append(")");
        
        queryAppendNotificationSources(notificationSources, query);
        
        // Execute the query and return a collection.
        PreparedStatement stmt = null;
        try {
            // Execution and reading happen under the lock, and every row is copied into a list
            // first, so the returned iterator no longer touches the connection.
            synchronized (m_notificationConnection) {
                stmt = prepareStatement(m_notificationConnection, query.toString());
                ResultSet results = stmt.executeQuery();
    
                ArrayList notifications = new ArrayList();
                while (results.next()) {
                    byte[] bytes = results.getBytes(1);
                    try {
                        // A single row that fails to deserialize aborts the whole call, and the
                        // rows already read are discarded.
                        INotification notification = (INotification)fromBytes(bytes);
                        // The holder's time comes from the deserialized notification, not from the
                        // currency column.
                        IEventHolder holder = new EventHolder(notification, notification.getTimeStamp());
                        
                        notifications.add(holder);
                
                    } catch (Exception e) {
                        throw new StorageException("Storage retrieval failure.", e);
                    }
                }
                results.close();
                return notifications.iterator();
            }
        }
        catch (SQLException e) {
            // SQL errors are wrapped. The statement is closed in the finally block, and errors
            // during that close are ignored.
            throw new StorageException("Storage retrieval failure.", e);
        }
        finally {
            try {
                stmt.close();
            } catch (Exception e) {}
        }
    }
    
    public Iterator getNotifications(
        String[] notificationSources,
        long latest,
        long earliest
    ) throws StorageException {
        
        StringBuffer query = startGetNotificationsQuery(earliest, latest);
        
        // This condition stands in where the type list would go, so that the " AND (" added for
        // sources stays valid. Because the column is NOT NULL, it matches every row.
        query.append(" type IS NOT NULL");
        
        queryAppendNotificationSources(notificationSources, query);
        
        // Execute the query and return a collection.
        PreparedStatement stmt = null;
        try {
            synchronized (m_notificationConnection) {
                stmt = prepareStatement(m_notificationConnection, query.toString());
                ResultSet results = stmt.executeQuery();
    
                ArrayList notifications = new ArrayList();
                while (results.next()) {
                    byte[] bytes = results.getBytes(1);
                    try {
                        INotification notification = (INotification)fromBytes(bytes);
                        IEventHolder holder = new EventHolder(notification, notification.getTimeStamp());
                        
                        notifications.add(holder);
                
                    } catch (Exception e) {
                        throw new StorageException("Storage retrieval failure.", e);
                    }
                }
                results.close();
                return notifications.iterator();
            }
        }
        catch (SQLException e) {
            throw new StorageException("Storage retrieval failure.", e);
        }
        finally {
            try {
                stmt.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Returns text ending in a dangling "AND" that the caller must follow with a condition. The
     * parameter order is earliest then latest, the reverse of the public methods.
     */
    private StringBuffer startGetNotificationsQuery(long earliest, long latest) {
        StringBuffer query = new StringBuffer();
        query.append("SELECT notification FROM "+m_tablePrefix+"notifications");
        queryAppendCurrency(earliest, latest, query);
        
        return query;
    }
    
    /**
     * Appends the source filter and the ordering, which must be the last part of the query.
     */
    private static void queryAppendNotificationSources(String[] notificationSources, StringBuffer query) {
        appendConditionOrderBy(query, notificationSources);
    }
    
    /**
     * Retrieves an iterator of historical metrics.
     */
    public Iterator getMetrics(
        IMetricIdentity[] metricIDs, 
        String[] componentIdentities,
        long latest,
        long earliest
    ) throws StorageException {
        
        // Same structure as the notification query, but it matches on the metric name column.
        StringBuffer query = createSelectQuery(earliest, latest);
        query.append(" (");
        // append the metric names
        for (int i=metricIDs.length -1; i>=0; i--) {
            query.append("name = '"+escapeLiteral(metricIDs[i].getName())+'\'');
            queryAppendOr(i, query);
        }
        query.append(")");
        
        appendComponentIdentities(componentIdentities, query);
        
        // Execute the query and return a collection.
        PreparedStatement stmt = null;
        try {
            synchronized (m_metricConnection) {
                stmt = prepareStatement(m_metricConnection, query.toString());
                ResultSet results = stmt.executeQuery();
    
                ArrayList metrics = new ArrayList();
                while (results.next()) {
                    byte[] bytes = results.getBytes(1);
                    try {
                        // Stored metrics are the wrapped objects from storeMetrics, which is why
                        // this cast to IHistoricalMetric matches them.
                        IHistoricalMetric metric = (IHistoricalMetric)fromBytes(bytes);
                        // The holder's time is the metric's currency timestamp.
                        IEventHolder holder = new EventHolder(metric, metric.getCurrencyTimestamp());

                        metrics.add(holder);
                
                    } catch (Exception e) {
                        throw new StorageException("Storage retrieval failure.", e);
                    }
                }
                results.close();
                return metrics.iterator();
            }
        }
        catch (SQLException e) {
            throw new StorageException("Storage retrieval failure.", e);
        }
        finally {
            try {
                stmt.close();
            } catch (Exception e) {}
        }
    }

    
    /**
     * Retrieves an iterator of historical metrics.
     */
    public Iterator getMetrics(
        String[] componentIdentities,
        long latest,
        long earliest
        ) throws StorageException {
        
        StringBuffer query = createSelectQuery(earliest, latest);
        // Placeholder condition matching every row, used so the source clause can follow it.
        query.append(" name IS NOT NULL");    
        appendComponentIdentities(componentIdentities, query);
        
        // Execute the query and return a collection.
        PreparedStatement stmt = null;
        try {
            synchronized (m_metricConnection) {
                stmt = prepareStatement(m_metricConnection, query.toString());
                ResultSet results = stmt.executeQuery();
            
                ArrayList metrics = new ArrayList();
                while (results.next()) {
                    byte[] bytes = results.getBytes(1);
                    try {
                        IHistoricalMetric metric = (IHistoricalMetric)fromBytes(bytes);
                        IEventHolder holder = new EventHolder(metric, metric.getCurrencyTimestamp());
                        
                        metrics.add(holder);
                        
                    } catch (Exception e) {
                        throw new StorageException("Storage retrieval failure.", e);
                    }
                }
                results.close();
                return metrics.iterator();
            }
        }
        catch (SQLException e) {
            throw new StorageException("Storage retrieval failure.", e);
        }
        finally {
            try {
                stmt.close();
            } catch (Exception e) {}
        }
    }
    
    /**
     * Builds the metrics counterpart of startGetNotificationsQuery, again ending on a dangling
     * "AND".
     */
    private StringBuffer createSelectQuery(long earliest,  long latest) {
        StringBuffer query = new StringBuffer();
        query.append("SELECT metric FROM "+m_tablePrefix+"metrics");
        queryAppendCurrency(earliest, latest, query);
        return query;
    }
    
    private static void appendComponentIdentities(String[] componentIdentities, StringBuffer query) {
        appendConditionOrderBy(query, componentIdentities);
    }

    /**
     * Shared by both the notification and the metric queries; the sources are compared against
     * each table's source column. The ORDER BY returns the newest rows first.
     */
    private static void appendConditionOrderBy(StringBuffer query, String[] notificationSources) {
        query.append(" AND");
        query.append(" (");
        for (int i=notificationSources.length - 1; i>=0; i--) {
            query.append("source = '"+escapeLiteral(notificationSources[i])+'\'');
            queryAppendOr(i, query);
        }
        query.append(")");
        query.append(" ORDER BY currency DESC");
    }
    
    /**
     * Doubles single quotes so the value can be embedded in a SQL string literal.
     */
    private static String escapeLiteral(String value) {
        // For example, it's becomes it''s. A null value returns null, and string concatenation
        // then renders it as the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * The loops count down from the last index, so every element except index 0 is followed by "
     * OR ".
     */
    private static void queryAppendOr(int i, StringBuffer query) {
        if (i > 0) {
            query.append(" OR ");
        }
    }
    
    
    /**
     * Both bounds are inclusive, and the numbers are appended as decimal text.
     */
    private static void queryAppendCurrency(long earliest, long latest,
        StringBuffer query) {
        query.append(" WHERE");
        query.append(" currency <= " + latest + " AND");
        query.append(" currency >= " + earliest + " AND");
    }
    
    /**
     * Used by open, close, finalize and the constructor's error path. Close errors are swallowed,
     * and the fields are not reset.
     */
    private void cleanup() {
        if (m_expirationTask != null) { 
            m_context.cancelTask(m_expirationTask);           
        }
        if (m_notificationConnection!=null) {
            try {
                m_notificationConnection.close();
            } catch (Throwable e) {}
        }
        if (m_metricConnection!=null) {
            try {
                m_metricConnection.close();
            } catch (Throwable e) {}
        }
}

    /**
     * The probe asks for currency greater than Long.MAX_VALUE, which no row can match, so it only
     * tests whether the table exists. It returns true only for the configured table-not-found
     * state; any other SQL error returns false, and open then skips creating tables.
     */
    private boolean isNewStore() throws Exception {
        PreparedStatement stmt = null;
        try {
            stmt = prepareStatement(m_notificationConnection, 
                "SELECT currency FROM " + m_tablePrefix + "notifications WHERE currency > " 
                + Long.MAX_VALUE);
            stmt.executeUpdate();
            return false;
        
        }
        catch (SQLException e) {
            return e.getSQLState().equals(m_tableNotFound);
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Creates each table before its index, the notification objects on the notification connection
     * and the metric objects on the metric connection. With autocommit on, each statement commits
     * on its own.
     */
    private void setupNewStore() throws Exception {
        PreparedStatement stmt_notif_tab = null;
        PreparedStatement stmt_notif_idx = null;
        PreparedStatement stmt_metrics_tab = null;
        PreparedStatement stmt_metrics_idx = null;      
        try {
            StringBuilder query = new StringBuilder("CREATE TABLE ");
            query.append(m_tablePrefix).append("notifications ")
                .append("(currency VARCHAR(24) NOT NULL,");
                query.append(" type VARCHAR(128) NOT NULL,");
                query.append(" source VARCHAR(128) NOT NULL,");
                query.append(" notification ").append(m_blobSQLDatatype).append(" NOT NULL,");
                // This key is what raises the duplicate-key state that the store methods skip.
                query.append(" PRIMARY KEY (currency, type, source))");
            String createTableQuery = query.toString();
            
            // The descending currency order in this index matches the ORDER BY currency DESC used
            // by the readers.
            query = new StringBuilder("CREATE INDEX ").append(m_tablePrefix).append("notificationsIdx ON ");
            query.append(m_tablePrefix).append("notifications ")
                .append("(currency DESC, type, source)");
            String createIndexQuery = query.toString();
                    
            stmt_notif_tab = prepareStatement(m_notificationConnection, createTableQuery);
            stmt_notif_tab.executeUpdate();
            
            stmt_notif_idx = prepareStatement(m_notificationConnection, createIndexQuery);
            stmt_notif_idx.executeUpdate();
            
            query = new StringBuilder("CREATE TABLE ");
            query.append(m_tablePrefix).append("metrics ")
                .append("(currency VARCHAR(24) NOT NULL,");
                query.append(" name VARCHAR(256) NOT NULL,");
                query.append(" source VARCHAR(128) NOT NULL,");
                query.append(" metric ").append(m_blobSQLDatatype).append(" NOT NULL,");
                query.append(" PRIMARY KEY (currency, name, source))");
            createTableQuery = query.toString();
            
            query = new StringBuilder("CREATE INDEX ").append(m_tablePrefix).append("metricsIdx ON ");
            query.append(m_tablePrefix).append("metrics ")
                .append("(currency DESC, name, source)");
            createIndexQuery = query.toString();
                        
            stmt_metrics_tab = prepareStatement(m_metricConnection, createTableQuery);
            stmt_metrics_tab.executeUpdate();
            
            stmt_metrics_idx = prepareStatement(m_metricConnection, createIndexQuery);
            stmt_metrics_idx.executeUpdate();
            
        } finally {
            // Each close has its own try block, so failing to close one statement does not skip
            // the others. A statement that was never created is null, and the exception from
            // closing it is swallowed.
            try {
                stmt_notif_tab.close();
            } catch (Exception e) {}
            try {
                stmt_notif_idx.close();
            } catch (Exception e) {}
            try {
                stmt_metrics_tab.close();
            } catch (Exception e) {}                
            try {
                stmt_metrics_idx.close();
            } catch (Exception e) {}                
        }
    }

    /**
     * Deletes rows from the notifications table first and then from the metrics table. Called by
     * the expiry task and by clear().
     */
    private void expireData(long olderThan) throws Exception {
        PreparedStatement stmt_notif = null;
        PreparedStatement stmt_metrics = null;
        
        try {
            stmt_notif = prepareStatement(m_notificationConnection,
                "DELETE FROM "+m_tablePrefix+"notifications WHERE currency < "+olderThan);
            stmt_notif.executeUpdate();
            
            stmt_metrics = prepareStatement(m_metricConnection,
                "DELETE FROM "+m_tablePrefix+"metrics WHERE currency < "+olderThan);
            stmt_metrics.executeUpdate();
        } finally {
            try {
                stmt_notif.close();
            } catch (Exception e) {}
            try {
                stmt_metrics.close();
            } catch (Exception e) {}   
        }
    }

    /**
     * Converts an object to a byte array using serialization. 
     */
    private byte[] toBytes(Serializable object) throws Exception {
        // Uses standard Java serialization, so the object and everything it references must be
        // Serializable. Otherwise writeObject throws NotSerializableException, which the store
        // methods wrap.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        return baos.toByteArray();
    }

    /**
     * Converts a byte array to an object using serialization. 
     */
    private Object fromBytes(byte[] bytes) throws Exception {
        // Returns the deserialized object, which the callers then cast to the type they expect.
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        return ois.readObject();
    }
    
    /**
     * Prepares a statement.
     */ 
    private PreparedStatement prepareStatement(Connection conn, String sql) 
    throws SQLException {
            return conn.prepareStatement(sql);
    }


       /**
        * Replaces any earlier listener; passing null turns the callbacks off.
        */
       public void setHistoryStorageListener(IHistoryStorageListener listener) {
           m_listener = listener;
       }

}
