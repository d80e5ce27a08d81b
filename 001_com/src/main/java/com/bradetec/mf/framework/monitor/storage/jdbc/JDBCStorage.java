/*
 * Keeps a monitor instance's notification and metric history in a relational database over JDBC,
 * one table of each per instance name. The constructor only records settings and loads the driver
 * class. open() makes two auto-commit connections, creates the tables and indexes when they are
 * missing, and starts a self-rescheduling task that deletes rows older than the expiry age. Each
 * store and query method locks only the connection it uses, so notification and metric traffic do
 * not block each other. Records are kept as Java-serialized blobs keyed by timestamp, type or
 * name, and source, and queries return them newest first in EventHolder wrappers.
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

public final class JDBCStorage implements IHistoryStorage
{
    /**
     * Default retention of 48 hours: 48 * 60 * 60 * 1000 = 172,800,000 ms, in effect until
     * setExpireAfter changes it.
     */
    public static final long DEFAULT_EXPIRE_AFTER = 48L * 60L * 60L * 1000L;
    /**
     * Lower bound enforced by setExpireAfter: one hour, 60 * 60 * 1000 = 3,600,000 ms.
     */
    public static final long MIN_EXPIRE_AFTER = 60L * 60L * 1000L;
    
    private static final String JDBC_DRIVER = "com.borland.datastore.jdbc.DataStoreDriver";
    private static final String JDBC_URL_PREFIX = "jdbc:borland:dslocal:";
    
    /**
     * Age in milliseconds past which rows are deleted; the expiration task reads it on every run,
     * so a new value applies from the next 30-second run.
     */
    private long m_expireAfter = DEFAULT_EXPIRE_AFTER;
    private String m_url;
    private String m_user;
    private String m_password;
    /**
     * SQL type name placed into CREATE TABLE for the serialized notification and metric columns.
     */
    private String m_blobSQLDatatype;
    /**
     * SQLState value that isNewStore treats as proof the tables do not exist yet.
     */
    private String m_tableNotFound;
    /**
     * SQLState value that the store methods treat as a duplicate-key insert and silently skip.
     */
    private String m_uniqueConstraint;
    /**
     * Upper-cased instance name prefixed to every table and index name, e.g. instance "mon1" uses
     * MON1notifications, MON1metrics, MON1notificationsIdx and MON1metricsIdx.
     */
    private String m_tablePrefix;
    /**
     * Used for notification SQL and as the lock for it; its closed state is also what stops the
     * expiration task from rescheduling.
     */
    private Connection m_notificationConnection;
    /**
     * Used for metric SQL and as the lock for it, independent of the notification connection.
     */
    private Connection m_metricConnection;
    private IComponentContext m_context;
    /**
     * Kept so cleanup can cancel the scheduled run before the connections close.
     */
    private Runnable m_expirationTask;
    /**
     * Told of every row actually inserted; null means nobody is told.
     */
    private IHistoryStorageListener m_listener;
    
    /** 
     * Constructor to initialize the JDBC store to use the provided
     * JDBC driver, database type, and database location.
     * 
     * @param driver JDBC driver class.
     * @param url The JDBC URL of the database to be opened or created.
     * @param user The user name for authentication.
     * @param password The password for authentication.
     * @param blobSQLDatatype The SQL keyword for the binary BLOB datatype.
     * @param tableNotFound The SQL error state given when a table is not found.
     * @param uniqueConstraint The SQL error state give when a uniqueness constraint is broken.
     * @param instanceName The identity of the current monitor instance.
     * @param context The container interface of the instance.
     * @throws StorageException If there is a problem initializing the JDBC store.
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
        IComponentContext context) throws StorageException
    {
        // Save the container context (used for logging and scheduling).
        m_context = context;
        
        // Save the URL, user, and password.
        m_url = url;
        m_user = user;
        m_password = password;
        m_blobSQLDatatype = blobSQLDatatype;
        m_tableNotFound = tableNotFound;
        m_uniqueConstraint = uniqueConstraint;
        // A null instanceName throws NullPointerException here, before the driver class is loaded.
        m_tablePrefix = instanceName.toUpperCase();
        
        try
        {
            // Loading the driver class lets DriverManager find it later in open(); no connection
            // is made by the constructor.
            Class.forName(driver);
        }
        catch (Exception e)
        {
            // No connection or task exists yet at this point, so this only leaves the object with
            // nothing open.
            cleanup();

            throw new StorageException("Failed stoarge initialization", e);
        }
    }

    /** 
     * Open the JDBC store creating a new one if the table does not
     * already exist.
     * 
     * @throws StorageException If there is a problem initializing the JDBC store.
     */
    @Override
    public void open() throws StorageException
    {
        // Closing first means a second open() releases the earlier connections and cancels the
        // earlier expiration task instead of leaking them.
        cleanup();
        
        try
        {
            // Two separate connections let notification and metric work run in parallel, each
            // serialized by synchronizing on its own connection object.
            m_notificationConnection = DriverManager.getConnection(m_url, m_user, m_password);
            m_notificationConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            // With auto-commit each INSERT, DELETE or CREATE commits on its own; nothing in this
            // class groups statements into one transaction.
            m_notificationConnection.setAutoCommit(true);
            m_metricConnection = DriverManager.getConnection(m_url, m_user, m_password);
            m_metricConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            m_metricConnection.setAutoCommit(true);
            
            // Must run after both connections exist, because setupNewStore creates the
            // notification objects on one and the metric objects on the other.
            if (isNewStore())
            {
                m_context.logMessage("Existing history storage not found, creating new tables", 3);
                
                setupNewStore();
            }
            
            // The task re-arms itself after each run, so only one scheduled run is pending at a
            // time and cleanup can cancel it through m_expirationTask.
            m_expirationTask = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Once cleanup has closed the notification connection, the task stops
                        // rescheduling itself.
                        if (!m_notificationConnection.isClosed())
                        {
                            // Cutoff is now minus the expiry age; with the 48-hour default and now
                            // = 200,000,000 ms, rows with currency below 27,200,000 are deleted.
                            expireData(System.currentTimeMillis() - m_expireAfter);

                            // The next run is 30 seconds after this run finishes, not on a fixed
                            // grid.
                            m_context.scheduleTask(m_expirationTask, new Date(System.currentTimeMillis() + 30000L));
                        }
                    }
                    catch (Exception e)
                    {
                        // A failed run is logged at level 2 and is not rescheduled, so deletion
                        // stays stopped until open() runs again.
                        m_context.logMessage("Failed to delete expired history", e, 2);
                    }
                }
            };
    
            // First expiry pass comes 30 seconds after open, not immediately.
            m_context.scheduleTask(m_expirationTask, new Date(System.currentTimeMillis() + 30000L));
        }
        catch (Exception e)
        {
            // Closes whichever connection was opened before the failure; the original cause is
            // kept inside the StorageException.
            cleanup();
            
            throw new StorageException("Failed to open storage.", e);
        }
    }
    
    /** 
     * Close the JDBC store.
     * 
     * @throws StorageException If there is a problem closing the JDBC store.
     */
    @Override
    public synchronized void close() throws StorageException
    {
        // Only releases resources; a later open() can reconnect with the same settings.
        cleanup();
    }

    @Override
    public synchronized void setExpireAfter(long expireAfter)
    {
        // A value exactly equal to MIN_EXPIRE_AFTER is accepted; anything smaller is rejected with
        // no change to the current age.
        if (expireAfter < MIN_EXPIRE_AFTER)
        {
            throw new IllegalArgumentException("Can use expiration > " + MIN_EXPIRE_AFTER
                + " milliseconds");
        }

        m_expireAfter = expireAfter;
    }

    @Override
    public synchronized long getExpireAfter()
    {
        return m_expireAfter;
    }

    @Override
    public void setMaxStorageSize(long maxStorageSize)
    {
        // Storage size is not configurable here; every call throws.
        throw new RuntimeException("A maximum storage size may not be set for a JDBC store.");
    }

    @Override
    public long getMaxStorageSize()
    {
        // Every call throws, so callers must not query a size limit on this store.
        throw new RuntimeException("A JDBC store may not have a maximum storage size");
    }

    @Override
    public void clear() throws StorageException
    {
        try
        {
            // Using Long.MAX_VALUE as the cutoff makes the delete condition true for every row
            // with a smaller currency, emptying both tables through the same path as expiry.
            expireData(Long.MAX_VALUE);
        }
        catch (Exception e)
        {
            throw new StorageException("Storage clear failure.", e);
        }
    }

    /** 
     * Override Object.finalize() to cleanup JDBC connection.
     */
    @Override
    public void finalize()
    {
        // Releases the connections and cancels the task if the object is collected without
        // close().
        cleanup();
    }
    
    @Override
    public void storeNotification(INotification notification) throws StorageException
    {
        // Synchronizing on a null connection throws NullPointerException, so open() must have
        // succeeded before storing.
        synchronized (m_notificationConnection)
        {
            PreparedStatement stmt = null;

            try
            {
                StringBuilder sbQuery = new StringBuilder("INSERT INTO ");
    
                // Values bind positionally in table column order: currency, type, source,
                // serialized notification.
                sbQuery.append(m_tablePrefix).append("notifications VALUES (?, ?, ?, ?)");
    
                stmt = m_notificationConnection.prepareStatement(sbQuery.toString());
                
                stmt.setLong(1, notification.getTimeStamp());
                stmt.setString(2, notification.getType());
                stmt.setString(3, notification.getSourceIdentity().getCanonicalName());
                // The whole notification is serialized into the blob column; queries rebuild it
                // from these bytes alone.
                stmt.setBytes(4, toBytes(notification));
                
                stmt.executeUpdate();
            }
            catch (Exception e)
            {
                // The primary key is (currency, type, source), so a second notification with the
                // same timestamp, type and source is dropped without error and without telling the
                // listener.
                if (e instanceof SQLException && ((SQLException)e).getSQLState().equals(m_uniqueConstraint))
                {
                    // ignore duplicates
                    return;
                }
                else
                {
                    throw new StorageException("Storage insertion failure.", e);
                }
            }
            finally
            {
                // The catch also absorbs the NullPointerException when preparing failed and stmt
                // is still null.
                try { stmt.close(); } catch (Exception e) {}
            }
        }
        
        // Runs outside the lock and only after a successful insert; a duplicate returns earlier
        // and never reaches here.
        if (m_listener != null)
        {
            m_listener.onNotificationStored(notification);
        }
    }

    @Override
    public void storeMetrics(IMetric[] metrics, String source) throws StorageException
    {
        // The lock is held across the whole batch, so another thread's metric inserts or queries
        // wait until every element is processed.
        synchronized (m_metricConnection)
        {
            for (int i = 0; i < metrics.length; i++)
            {
                PreparedStatement stmt = null;
    
                try
                {
                    StringBuilder sbQuery = new StringBuilder("INSERT INTO ");
        
                    sbQuery.append(m_tablePrefix).append("metrics VALUES (?, ?, ?, ?)");
        
                    // A fresh statement is prepared for every element and closed in finally.
                    stmt = m_metricConnection.prepareStatement(sbQuery.toString());
                    
                    stmt.setLong(1, metrics[i].getCurrencyTimestamp());
                    stmt.setString(2, metrics[i].getMetricIdentity().getName());
                    stmt.setString(3, source);
                    // The stored blob is the object MetricsFactory.createMetric builds from the
                    // source and metric, not the passed metric; the read methods cast it back to
                    // IHistoricalMetric.
                    stmt.setBytes(4, toBytes(MetricsFactory.createMetric(source, metrics[i])));
                    
                    stmt.executeUpdate();
                }
                catch (Exception e)
                {
                    // A duplicate is skipped and the rest of the batch is still inserted. The
                    // listener is not told about the duplicate.
                    if (e instanceof SQLException && ((SQLException)e).getSQLState().equals(m_uniqueConstraint))
                    {
                        // ignore duplicates
                        continue;
                    }
                    else
                    {
                        // A non-duplicate failure aborts the rest of the batch, while elements
                        // already inserted stay committed and the listener has already been told
                        // of them.
                        throw new StorageException("Storage insertion failure.", e);
                    }
                }
                finally
                {
                    try { stmt.close(); } catch (Exception e) {}
                }
                
                // The listener receives the caller's metric object, not the historical copy that
                // was serialized.
                if (m_listener != null)
                {
                    m_listener.onMetricStored(metrics[i]);
                }
            }
        }
    }

    @Override
    public Iterator getNotifications(
            String[] notificationTypes, 
            String[] notificationSources,
            long latest,
            long earliest) throws StorageException
    {
        StringBuffer query = new StringBuffer();
        // The table name and both time bounds are concatenated into the SQL text; only the type
        // and source filters are bound as parameters.
        query.append("SELECT notification FROM " + m_tablePrefix + "notifications");
        query.append(" WHERE");
        // Both bounds are inclusive: latest = 2000 and earliest = 1000 yield "currency <= 2000 AND
        // currency >= 1000".
        query.append(" currency <= " + latest + " AND");
        query.append(" currency >= " + earliest + " AND");
        
        query.append(" (");
        // Walks the array backwards; for types {"A","B"} it writes "type = ? OR type = ?" and the
        // binding loop below walks the same way, so parameter 1 gets "B" and parameter 2 gets "A".
        for (int i = notificationTypes.length - 1; i >= 0; i--)
        {
            query.append("type = ?");
            if (i > 0)
            {
                query.append(" OR ");
            }
        }
        query.append(")");
        
        query.append(" AND");
        
        query.append(" (");
        for (int i = notificationSources.length - 1; i >= 0; i--)
        {
            query.append("source = ?");
            if (i > 0)
            {
                query.append(" OR ");
            }
        }
        query.append(")");
        
        // Newest records come first in the returned iterator.
        query.append(" ORDER BY currency DESC");
        
        PreparedStatement stmt = null;
        
        try
        {
            // Held through execution and the full read of the results, so no notification insert
            // interleaves with this read.
            synchronized (m_notificationConnection)
            {
                stmt = prepareStatement(m_notificationConnection, query.toString());

                // bind the filter values in the order they were added to the query
                int param = 1;
                // Type parameters are bound before source parameters because the type group
                // precedes the source group in the SQL.
                for (int i = notificationTypes.length - 1; i >= 0; i--)
                {
                    stmt.setString(param++, notificationTypes[i]);
                }
                for (int i = notificationSources.length - 1; i >= 0; i--)
                {
                    stmt.setString(param++, notificationSources[i]);
                }
    
                ResultSet results = stmt.executeQuery();
                
                ArrayList notifications = new ArrayList();
                
                // Every matching row is read and deserialized into memory before returning, so a
                // wide time range yields a correspondingly large list.
                while (results.next())
                {
                    byte[] bytes = results.getBytes(1);
        
                    try
                    {
                        INotification notification = (INotification)fromBytes(bytes);
            
                        IEventHolder holder = new EventHolder(notification, notification.getTimeStamp());
            
                        notifications.add(holder);
                    }
                    catch (Exception e)
                    {
                        // One row that cannot be deserialized or cast fails the whole call; rows
                        // read so far are discarded.
                        throw new StorageException("Storage retrieval failure.", e);
                    }
                }
                
                results.close();
                
                // The caller gets an iterator over the in-memory list, so the statement can be
                // closed in finally without affecting it.
                return notifications.iterator();
            }
        }
        catch (SQLException e)
        {
            throw new StorageException("Storage retrieval failure.", e);
        }
        finally
        {
            // Runs after the return value is computed; a null stmt or a close error is swallowed.
            try { stmt.close(); } catch (Exception e) {}
        }
    }
    
    @Override
    public Iterator getNotifications(
            String[] notificationSources, 
            long latest,
            long earliest) throws StorageException
    {
        StringBuffer query = new StringBuffer();
        query.append("SELECT notification FROM " + m_tablePrefix + "notifications");
        query.append(" WHERE");
        query.append(" currency <= " + latest + " AND");
        query.append(" currency >= " + earliest + " AND");
        // The type column is declared NOT NULL, so this clause keeps every row and only time and
        // source filter this overload.
        query.append(" type IS NOT NULL");
        
        query.append(" AND");
        
        query.append(" (");
        for (int i = notificationSources.length - 1; i >= 0; i--)
        {
            query.append("source = ?");
            if (i > 0)
            {
                query.append(" OR ");
            }
        }
        query.append(")");
        
        query.append(" ORDER BY currency DESC");
        
        PreparedStatement stmt = null;
        
        try
        {
            synchronized (m_notificationConnection)
            {
                stmt = prepareStatement(m_notificationConnection, query.toString());

                // bind the filter values in the order they were added to the query
                int param = 1;
                // Only source parameters exist in this query, bound in the same reverse order as
                // the placeholders.
                for (int i = notificationSources.length - 1; i >= 0; i--)
                {
                    stmt.setString(param++, notificationSources[i]);
                }
    
                ResultSet results = stmt.executeQuery();
                
                ArrayList notifications = new ArrayList();
                
                while (results.next())
                {
                    byte[] bytes = results.getBytes(1);
        
                    try
                    {
                        INotification notification = (INotification)fromBytes(bytes);
            
                        IEventHolder holder = new EventHolder(notification, notification.getTimeStamp());
            
                        notifications.add(holder);
                    }
                    catch (Exception e)
                    {
                        throw new StorageException("Storage retrieval failure.", e);
                    }
                }
                
                results.close();
                
                return notifications.iterator();
            }
        }
        catch (SQLException e)
        {
            throw new StorageException("Storage retrieval failure.", e);
        }
        finally
        {
            try { stmt.close(); } catch (Exception e) {}
        }
    }

    /**
     * Same shape as the filtered notification query, but matches the metric name column against
     * each identity's getName().
     */
    @Override
    public Iterator getMetrics(
            IMetricIdentity[] metricIDs, 
            String[] componentIdentities,
            long latest,
            long earliest) throws StorageException
    {
        StringBuffer query = new StringBuffer();
        query.append("SELECT metric FROM " + m_tablePrefix + "metrics");
        query.append(" WHERE");
        query.append(" currency <= " + latest + " AND");
        query.append(" currency >= " + earliest + " AND");
        
        query.append(" (");
        for (int i = metricIDs.length - 1; i >= 0; i--)
        {
            query.append("name = ?");
            if (i > 0)
            {
                query.append(" OR ");
            }
        }
        query.append(")");
        
        query.append(" AND");
        
        query.append(" (");
        for (int i = componentIdentities.length - 1; i >= 0; i--)
        {
            query.append("source = ?");
            if (i > 0)
            {
                query.append(" OR ");
            }
        }
        query.append(")");
        
        query.append(" ORDER BY currency DESC");
        
        PreparedStatement stmt = null;
        
        try
        {
            synchronized (m_metricConnection)
            {
                stmt = prepareStatement(m_metricConnection, query.toString());

                // bind the filter values in the order they were added to the query
                int param = 1;
                for (int i = metricIDs.length - 1; i >= 0; i--)
                {
                    // Only the identity's name is bound; two identities with the same name match
                    // the same rows.
                    stmt.setString(param++, metricIDs[i].getName());
                }
                for (int i = componentIdentities.length - 1; i >= 0; i--)
                {
                    stmt.setString(param++, componentIdentities[i]);
                }
    
                ResultSet results = stmt.executeQuery();
                
                ArrayList metrics = new ArrayList();
                
                while (results.next())
                {
                    byte[] bytes = results.getBytes(1);
        
                    try
                    {
                        // Rows hold what storeMetrics serialized, which is cast here as
                        // IHistoricalMetric; a row of another type fails the whole call.
                        IHistoricalMetric metric = (IHistoricalMetric)fromBytes(bytes);
            
                        IEventHolder holder = new EventHolder(metric, metric.getCurrencyTimestamp());
            
                        metrics.add(holder);
                    }
                    catch (Exception e)
                    {
                        throw new StorageException("Storage retrieval failure.", e);
                    }
                }
                
                results.close();
                
                return metrics.iterator();
            }
        }
        catch (SQLException e)
        {
            throw new StorageException("Storage retrieval failure.", e);
        }
        finally
        {
            try { stmt.close(); } catch (Exception e) {}
        }
    }
    
    @Override
    public Iterator getMetrics(
            String[] componentIdentities,
            long latest,
            long earliest) throws StorageException
    {
        StringBuffer query = new StringBuffer();
        query.append("SELECT metric FROM " + m_tablePrefix + "metrics");
        query.append(" WHERE");
        query.append(" currency <= " + latest + " AND");
        query.append(" currency >= " + earliest + " AND");
        // The name column is declared NOT NULL, so this clause keeps every row and only time and
        // source filter this overload.
        query.append(" name IS NOT NULL");
        
        query.append(" AND");
        
        query.append(" (");
        for (int i = componentIdentities.length - 1; i >= 0; i--)
        {
            query.append("source = ?");
            if (i > 0)
            {
                query.append(" OR ");
            }
        }
        query.append(")");
        
        query.append(" ORDER BY currency DESC");
        
        PreparedStatement stmt = null;
        
        try
        {
            synchronized (m_metricConnection)
            {
                stmt = prepareStatement(m_metricConnection, query.toString());

                // bind the filter values in the order they were added to the query
                int param = 1;
                for (int i = componentIdentities.length - 1; i >= 0; i--)
                {
                    stmt.setString(param++, componentIdentities[i]);
                }
    
                ResultSet results = stmt.executeQuery();
                
                ArrayList metrics = new ArrayList();
                
                while (results.next())
                {
                    byte[] bytes = results.getBytes(1);
        
                    try
                    {
                        IHistoricalMetric metric = (IHistoricalMetric)fromBytes(bytes);
            
                        IEventHolder holder = new EventHolder(metric, metric.getCurrencyTimestamp());
            
                        metrics.add(holder);
                    }
                    catch (Exception e)
                    {
                        throw new StorageException("Storage retrieval failure.", e);
                    }
                }
                
                results.close();
                
                return metrics.iterator();
            }
        }
        catch (SQLException e)
        {
            throw new StorageException("Storage retrieval failure.", e);
        }
        finally
        {
            try { stmt.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * Fields are not reset to null, so the closed connections stay referenced; this is what lets
     * the expiration task see isClosed() and stop, and makes repeated cleanup calls harmless.
     */
    private void cleanup()
    {
        if (m_expirationTask != null)
        {
            // Cancelled before closing connections so a pending run does not start against them.
            m_context.cancelTask(m_expirationTask);
        }
        
        if (m_notificationConnection != null)
        {
            try { m_notificationConnection.close(); } catch (Throwable e) {}
        }
        
        if (m_metricConnection != null)
        {
            try { m_metricConnection.close(); } catch (Throwable e) {}
        }
    }
    
    /**
     * Probes the notification table only; the metric table is assumed to exist or be missing along
     * with it.
     */
    private boolean isNewStore() throws Exception
    {
        PreparedStatement stmt = null;

        try
        {
            // The condition currency > Long.MAX_VALUE is built to match no rows; only whether the
            // statement runs without error matters.
            stmt = prepareStatement(m_notificationConnection, new StringBuilder().append("SELECT currency FROM ").append(m_tablePrefix).append("notifications WHERE currency > ").append(Long.MAX_VALUE).toString());
            stmt.executeUpdate();
            
            return false;
        }
        catch (SQLException e)
        {
            // Any other SQLState counts as an existing store and returns false, while errors that
            // are not SQLException propagate to open().
            return e.getSQLState().equals(m_tableNotFound);
        }
        finally
        {
            try { if (stmt != null) stmt.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * Creates both tables and their indexes under the instance prefix; called only when isNewStore
     * reported the notification table missing.
     */
    private void setupNewStore() throws Exception
    {
        PreparedStatement stmt_notif_tab = null;
        PreparedStatement stmt_notif_idx = null;
        PreparedStatement stmt_metrics_tab = null;
        PreparedStatement stmt_metrics_idx = null;

        try
        {
            StringBuilder query = new StringBuilder("CREATE TABLE ");
    
            query.append(m_tablePrefix).append("notifications ").append("(currency VARCHAR(24) NOT NULL,");
            query.append(" type VARCHAR(128) NOT NULL,");
            query.append(" source VARCHAR(128) NOT NULL,");
            query.append(" notification ").append(m_blobSQLDatatype).append(" NOT NULL,");
            // This key is what produces the unique-constraint SQLState the store methods ignore:
            // one row per timestamp, type and source.
            query.append(" PRIMARY KEY (currency, type, source))");
            
            String createTableQuery = query.toString();
            
            query = new StringBuilder("CREATE INDEX ").append(m_tablePrefix).append("notificationsIdx ON ");
    
            // The descending currency index matches the time-range filters and the ORDER BY
            // currency DESC used by every query.
            query.append(m_tablePrefix).append("notifications ").append("(currency DESC, type, source)");
            
            String createIndexQuery = query.toString();
    
            // Each CREATE commits immediately under auto-commit, so if a later statement fails the
            // objects created before it remain.
            stmt_notif_tab = prepareStatement(m_notificationConnection, createTableQuery);
            stmt_notif_tab.executeUpdate();
    
            stmt_notif_idx = prepareStatement(m_notificationConnection, createIndexQuery);
            stmt_notif_idx.executeUpdate();
            
            query = new StringBuilder("CREATE TABLE ");
    
            query.append(m_tablePrefix).append("metrics ").append("(currency VARCHAR(24) NOT NULL,");
            query.append(" name VARCHAR(256) NOT NULL,");
            query.append(" source VARCHAR(128) NOT NULL,");
            query.append(" metric ").append(m_blobSQLDatatype).append(" NOT NULL,");
            // Metric rows are unique per timestamp, metric name and source, the same duplicate
            // rule storeMetrics skips on.
            query.append(" PRIMARY KEY (currency, name, source))");
            
            createTableQuery = query.toString();
            
            query = new StringBuilder("CREATE INDEX ").append(m_tablePrefix).append("metricsIdx ON ");
    
            query.append(m_tablePrefix).append("metrics ").append("(currency DESC, name, source)");
            
            createIndexQuery = query.toString();
    
            stmt_metrics_tab = prepareStatement(m_metricConnection, createTableQuery);
            stmt_metrics_tab.executeUpdate();
    
            stmt_metrics_idx = prepareStatement(m_metricConnection, createIndexQuery);
            stmt_metrics_idx.executeUpdate();
        }
        finally
        {
            // Statements never prepared are still null; the NullPointerException from closing them
            // is swallowed.
            try { stmt_notif_tab.close(); } catch (Exception e) {}
            try { stmt_notif_idx.close(); } catch (Exception e) {}
            try { stmt_metrics_tab.close(); } catch (Exception e) {}
            try { stmt_metrics_idx.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * Deletes every notification and metric row whose currency is strictly below olderThan; used
     * by the expiration task and by clear().
     */
    private void expireData(long olderThan) throws Exception
    {
        PreparedStatement stmt_notif = null;
        PreparedStatement stmt_metrics = null;

        try
        {
            // Rows stamped exactly at olderThan survive because the comparison is strict.
            stmt_notif = prepareStatement(m_notificationConnection, "DELETE FROM " + m_tablePrefix + "notifications WHERE currency < " + olderThan);
            stmt_notif.executeUpdate();
            // Runs only if the notification delete succeeded; a failure there leaves the metric
            // table untouched for this pass.
            stmt_metrics = prepareStatement(m_metricConnection, "DELETE FROM " + m_tablePrefix + "metrics WHERE currency < " + olderThan);
            stmt_metrics.executeUpdate();
        }
        finally
        {
            try { stmt_notif.close(); } catch (Exception e) {}
            try { stmt_metrics.close(); } catch (Exception e) {}
        }
    }

    /**
     * Uses standard Java serialization, so stored classes must be Serializable and the same
     * classes must be loadable when rows are read back.
     */
    private byte[] toBytes(Serializable object) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        oos.writeObject(object);

        return baos.toByteArray();
    }
    
    /**
     * Reverses toBytes; the returned object still has to be cast by the caller, which is where a
     * wrong stored type surfaces.
     */
    private Object fromBytes(byte[] bytes) throws Exception
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        
        return ois.readObject();
    }
    
    /**
     * Thin wrapper that prepares the SQL on the given connection and returns it; the caller closes
     * the statement.
     */
    private PreparedStatement prepareStatement(Connection conn, String sql) throws SQLException
    {
        PreparedStatement stmt = conn.prepareStatement(sql);
        
        return stmt;
    }

    @Override
    public void setHistoryStorageListener(IHistoryStorageListener listener)
    {
        // Replaces any earlier listener; passing null stops the callbacks from the store methods.
        m_listener = listener;
    }
}
