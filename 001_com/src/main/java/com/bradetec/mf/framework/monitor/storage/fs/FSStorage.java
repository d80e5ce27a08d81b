package com.bradetec.mf.framework.monitor.storage.fs;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreConstants;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.DuplicateIndexException;
import com.zenvenix.util.IndexedCollection;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.query.Query;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.monitor.IEventHolder;
import com.bradetec.mf.framework.monitor.IHistoryStorageListener;
import com.bradetec.mf.framework.monitor.storage.EventHolder;
import com.bradetec.mf.framework.monitor.storage.IHistoryStorage;
import com.bradetec.mf.framework.monitor.storage.StorageException;
import com.bradetec.mx.util.FIFO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
* FSStorage saves event data in object database files. The files are
* created in the storage directory, i.e., <rootDirectory>\<domain>.<container>.<component>.
* It can also be cleared and opened.
*
* This class provides capabilities for:<ol>
* <li> Storing Notifications and Metrics in the collection files.
* <li> Swapping between two stores when the active one reaches the configured storage limit.
* <li> Skipping Metrics recently stored with the same timestamp, name and source.
* <li> Time expiration of Notifications and Metrics, checked every 30 seconds.
* <li> Retrieving Metrics and Notifications based on time
* <li> Mapping of objects to and from bytes
* <li> Plugging in for a HistoryStorageListener and notifying it on metric or notification stored
* </ol>
*/
final public class FSStorage implements IHistoryStorage
{
    //default retention period (2 days).
    public static final long   DEFAULT_EXPIRE_AFTER = 2 * 24 * 60 * 60 * 1000;
    //one hour minimum.
    public static final long   MIN_EXPIRE_AFTER = 60 * 60 * 1000;
    //how big units of work to do in expiration.
    private static final int   EXPIRE_BATCH_SIZE = 1000;
    //bytes per megabyte.
    public static final long   BYTES_PER_MEGABYTE =
            1024*1024;
    // default number of components to query for in PSE querying expression
    public static final int MAX_COMPONENTS_PER_QUERY =
            Integer.getInteger("bradetec.mf.monitor.componentsPerQuery", 600).intValue();
    //the types of different storages used.
    private static final String NOTIFICATIONS = "Notifications";
    private static final String METRICS = "Metrics";
    private static final String NOTIFICATIONS_AND_METRICS_A = "NotificationsAndMetricsA";
    private static final String NOTIFICATIONS_AND_METRICS_B = "NotificationsAndMetricsB";
    //how long to keep the data for.
    private long m_expireAfter = DEFAULT_EXPIRE_AFTER;
    //who to log messages to.
    private IComponentContext m_context;
	//indicates whether the disk storage is closing.
	private boolean m_isClosing = false;
	//whether storage needs to be recreated due to errors.
	private boolean m_needToRecreateStorage = false;
	//the ClassLoader set as context ClassLoader while using the stores
	private static ClassLoader m_ctxClassLoader = FSStorage.class.getClassLoader();
	//the storage directory.
	private File m_directory;

    /** This thread aggregates Metrics and Notifications that have been asked to
     * be stored, into batches according to the WRITER_BATCHING_PERIOD.
     */
	private Thread m_writerThread;
    /** This thread expires data from the history storages.
     */
	private Thread m_expirerThread;
	//the max size of the disk storage.
	private long m_maxStorageSize;
	//Locking objects - all entry points to the disk storage go through m_stores.
    private Object m_expirerThreadLockObj =  new Object();
    private Object m_writerThreadLockObj =  new Object();
    //the active store [0] and the inactive store [1].
    private Store[] m_stores = new Store[2];
    //Arrays of recently stored metrics. Holds 250 objects before Swapping.
	private static final int MAX_SIZE = 250 ;
    /** Ids of recently stored metrics, used to skip storing duplicates.
     */
	private HashSet m_metricsRecentlyStored[] =
        {new HashSet(MAX_SIZE), new HashSet(MAX_SIZE)};
    //queues of objects waiting to be stored.
	private FIFO m_metricsToBeStored = new FIFO();
	private FIFO m_notificationsToBeStored = new FIFO();
	//trace mask
	private static int m_traceMask;

	private IHistoryStorageListener m_historyStorageListener;

    /**
    Constructor for this implementation. It creates a unique storage directory.
    @param rootDirectory the root directory under which the storage directory is created
    @param instanceName an unique identifier for this instance
    @param context the context of the monitoring component
    @exception StorageException failed to create the storage directory
    */
    public FSStorage( String rootDirectory,
                      String instanceName,
                      IComponentContext context
                    )
        throws StorageException
    {
        m_context = context;

        //make sure that the storage directory can be created.
        ICanonicalName name = context.getComponentName();
        m_directory =
            new File( rootDirectory +
                      File.separatorChar +
                      name.getDomainName() + '.' +
                      name.getContainerName() + '.' +
                      name.getComponentName() );
        if ( m_directory.exists() )
        {
            if ( ! m_directory.isDirectory() )
            {
                // can't use this disk storage - its path exists but is not a
                // directory
                throw new StorageException(
                    "Failed storage initialization: bad storage directory [" +
                    m_directory.getPath() +
                    ']');
            }
        }
        else
        {
            if ( ! m_directory.mkdirs() )
            {
                // can't use this disk storage - failed to create storage
                // directory
                throw new StorageException(
                    "Failed storage initialization: unable to create storage " +
                    "directory [" +
                    m_directory.getPath() +
                    ']' );
            }
        }

        //init the store objects.
        m_stores[0] = new Store();
        m_stores[1] = new Store();
    }

    /**
    Opens existing storage or creates a new one. Starts the writer and the expirer threads.
    @throws StorageException failed to open/create the storage (ODB)
    */
    @Override
    public void open()
         throws StorageException
    {
        ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();
		m_isClosing = false;
        try
        {
            //make sure this thread uses our ClassLoader
            Thread.currentThread().setContextClassLoader( m_ctxClassLoader );

            //get name for notification and metric objects.
            m_stores[0].setDbName(NOTIFICATIONS_AND_METRICS_A);
            m_stores[1].setDbName(NOTIFICATIONS_AND_METRICS_B);

            //opening of active store.
            m_stores[0].open();
    
            //start the writer and expiration threads.
            m_writerThread = new Writer();
            m_expirerThread = new Expirer();
            m_writerThread.start();
            m_expirerThread.start();
        }
        catch ( Throwable e )
        {
            // On failure, cleanup closes any store already opened and signals any started threads
            // to exit. After that, m_isClosing stays true until open is called again.
            cleanup();

            throw new StorageException(
                "Failed to open storage.",
                e );
        }
        finally
        {
            Thread.currentThread().setContextClassLoader( ctxClassLoader );
        }
    }
    
    @Override
    public synchronized void close()
        throws StorageException
    {
        cleanup();
    }


    @Override
    public synchronized void setExpireAfter( long expireAfter )
    {
        // The check rejects values below one hour (3,600,000 ms). Exactly one hour is accepted,
        // despite the message's wording.
        if ( expireAfter < MIN_EXPIRE_AFTER )
        {
            throw new IllegalArgumentException(
                "Can use expiration > " + MIN_EXPIRE_AFTER + " milliseconds" );
        }

        m_expireAfter = expireAfter;
    }


    @Override
    public synchronized long getExpireAfter()
    {
        return m_expireAfter;
    }

    @Override
    public void setMaxStorageSize( long maxStorageSize )
    {
        // Values above Long.MAX_VALUE / 1,048,576 would overflow when multiplied into bytes, so
        // they are clamped to Long.MAX_VALUE. A getMaxStorageSize() call after clamping returns
        // Long.MAX_VALUE / 1,048,576, not the value passed in.
        if ( maxStorageSize > Long.MAX_VALUE /BYTES_PER_MEGABYTE )
        {
            m_maxStorageSize = Long.MAX_VALUE;
        }
        else
        {
            m_maxStorageSize = maxStorageSize * BYTES_PER_MEGABYTE;
        }
    }


    @Override
    public long getMaxStorageSize()
    {
        return m_maxStorageSize / BYTES_PER_MEGABYTE;
    }


    @Override
    public void clear()
        throws StorageException
    {
        if ( m_stores != null )
        {
            // Both stores are cleared, and each call is a separate transaction per store, so a
            // failure on metrics leaves the notifications already cleared.
            clearPSEObjects( NOTIFICATIONS );
            clearPSEObjects( METRICS );
        }
    }


    @Override
    public void finalize()
    {
        cleanup();
    }


    /**
    Adds storable notification to the FIFO queue to be stored.
    @throws StorageException if the notification cannot be queued
    */
    @Override
    public void storeNotification( INotification notification )
        throws StorageException
    {
        // The writer is woken first so it ends its wait early. It still sleeps
        // WRITER_BATCHING_PERIOD before writing, which gathers further arrivals into the same
        // batch.
        synchronized ( m_writerThreadLockObj )
        {
            m_writerThreadLockObj.notifyAll();
        }

        synchronized ( m_notificationsToBeStored )
        {
            try
            {
                // Wrapping in PSENotification happens on the caller's thread, so wrapping failures
                // surface to the caller rather than to the writer.
                m_notificationsToBeStored.add( new PSENotification( notification ) );
            }
            catch ( Exception e )
            {
                throw new StorageException(
                    "Failed to store notification: " + notification.getType(),
                    e );
            }
        }
    }


    /**
    Adds storable metric to the FIFO queue to be stored.
    @throws StorageException if a metric cannot be queued
    */
    @Override
    public void storeMetrics( IMetric[] metrics, String source )
        throws StorageException
    {
        synchronized ( m_writerThreadLockObj )
        {
            m_writerThreadLockObj.notifyAll();
        }

        synchronized ( m_metricsToBeStored )
        {
            // If one metric fails, the metrics before it stay queued and the rest are not added.
            for ( int i = 0; i < metrics.length; i++ )
            {
                try
                {
                    m_metricsToBeStored.add( new PSEMetric( metrics[i], source ) );
                }
                catch ( Exception e )
                {
                    throw new StorageException(
                    "Failed to store metric: " + metrics[i].getMetricIdentity().getName(),
                    e);
                }
            }
        }
    }


    @Override
    public Iterator getNotifications(
        String[] notificationTypes, String[] notificationSources, long latest, long earliest )
        throws StorageException
    {
        StringBuffer expression = new StringBuffer();

        // Query bounds are negated because the getTimestamp() index compares against negated
        // times, so "earliest" becomes the upper bound and "latest" the lower bound. For example,
        // earliest=1000 and latest=5000 give getTimestamp()<=-1000&&getTimestamp()>=-5000.
        expression.append( "getTimestamp()<=" ).append( 0 - earliest ).append( 'L' );
        expression.append( "&&" );
        expression.append( "getTimestamp()>=" ).append( 0 - latest ).append( 'L' );
        expression.append( "&&(" );

        for ( int i = 0; i < notificationTypes.length; i++ )
        {
            if ( i > 0 )
            {
                expression.append( "||" );
            }

            expression.append( "getType().equals(\"" ).append( notificationTypes[i] ).append( "\")" );
        }

        expression.append( ')' );

        return aggregateQuerySources(
            PSENotification.class, expression.toString(), notificationSources, NOTIFICATIONS );
    }


    @Override
    public Iterator getNotifications( String[] notificationSources, long latest, long earliest )
        throws StorageException
    {
        StringBuffer expression = new StringBuffer();

        // This overload filters on getStorageTimestamp(), which is compared unnegated, unlike the
        // getTimestamp() queries above.
        expression.append( "getStorageTimestamp()>=" ).append( earliest ).append( 'L' );
        expression.append( "&&" );
        expression.append( "getStorageTimestamp()<=" ).append( latest ).append( 'L' );  

        return aggregateQuerySources(
            PSENotification.class, expression.toString(), notificationSources, NOTIFICATIONS );
    }


    @Override
    public Iterator getMetrics(
        IMetricIdentity[] metricIDs, String[] componentIdentities, long latest, long earliest )
        throws StorageException
    {
        StringBuffer expression = new StringBuffer();

        // This uses the same negated bounds as the typed notification query: earliest becomes the
        // upper limit on the negated timestamp, latest the lower.
        expression.append( "getTimestamp()<=" ).append( 0 - earliest ).append( 'L' );
        expression.append( "&&" );
        expression.append( "getTimestamp()>=" ).append( 0 - latest ).append( 'L' );
        expression.append( "&&(" );

        for ( int i = 0; i < metricIDs.length; i++ )
        {
            if ( i > 0 )
            {
                expression.append( "||" );
            }

            expression.append( "getName().equals(\"" ).append( metricIDs[i].getName() ).append( "\")" );
        }

        expression.append( ')' );

        return aggregateQuerySources(
            PSEMetric.class, expression.toString(), componentIdentities, METRICS );
    }


    @Override
    public Iterator getMetrics( String[] componentIdentities, long latest, long earliest )
        throws StorageException
    {
        StringBuffer expression = new StringBuffer();

        expression.append( "getStorageTimestamp()>=" ).append( earliest ).append( 'L' );
        expression.append( "&&" );
        expression.append( "getStorageTimestamp()<=" ).append( latest ).append( 'L' );

        return aggregateQuerySources(
            PSEMetric.class, expression.toString(), componentIdentities, METRICS );
    }


    private Iterator aggregateQuerySources(
      Class storageClass, String baseExpression, String[] sources, String type )
    {
        List partResult;
        List result = new ArrayList();
        StringBuffer expression;
        int i, idx = 0;

        // Sources are split into OR groups of at most MAX_COMPONENTS_PER_QUERY, so one query
        // expression never grows unbounded. With 1,300 sources and the default of 600, three
        // queries run, for 600, 600 and 100 sources. An empty sources array runs no query and
        // returns an empty iterator.
        while( idx < sources.length )
        {
            expression = new StringBuffer( baseExpression );
            expression.append( "&&(" );

            for ( i = 0;
                  i < MAX_COMPONENTS_PER_QUERY && idx < sources.length;
                  ++idx, ++i )
            {
                if ( i > 0 )
                {
                    expression.append( "||" );
                }

                expression.append( "getSource().equals(\"" ).append( sources[idx] ).append( "\")" );
            }

            expression.append( ')' );
            // getPSEObjects returns null while closing, and addAll(null) then throws a
            // NullPointerException.
            partResult = getPSEObjects( storageClass, expression.toString(), type );
            result.addAll( partResult );
        }

        return result.iterator();
    }


    /**
    Does various cleanup when close disk storage
    */
    private synchronized void cleanup()
    {
		// Setting m_isClosing makes the writer and expirer loops exit after their wait, and makes
		// every storage entry point return early.
		m_isClosing = true;
        //let the expirer and writer threads woken up and quit.
        if ( m_expirerThread != null )
        {
            synchronized ( m_expirerThreadLockObj )
            {
                m_expirerThreadLockObj.notifyAll();
            }
        }

        if ( m_writerThread != null )
        {
            synchronized ( m_writerThreadLockObj )
            {
                m_writerThreadLockObj.notifyAll();
            }
        }

        //cleanup database objects.
        synchronized ( m_stores )
        {
            // Closing is done under the same m_stores lock as writes and queries, so it waits for
            // an operation that is already running.
            for ( int index = 0; index < m_stores.length; ++index )
            {
                m_stores[index].close();
            }
        }
    }

    /**
    Expires data that is older than the expiration value.
    */
    private void expireData()
         throws Exception
    {
        long olderThan = System.currentTimeMillis() - m_expireAfter;
        Query query = null;
        StringBuffer expression = new StringBuffer();

        //one expression is used for both queries.
        expression.append( "getTimestamp()>" ).append( 0 - olderThan ).append( 'L' );

        query = new Query( PSENotification.class, expression.toString() );

        if ( m_stores != null )
        {
            expirePSEObjects( query, NOTIFICATIONS );
        }

        query = new Query( PSEMetric.class, expression.toString() );

        if ( m_stores != null )
        {
            expirePSEObjects( query, METRICS );
        }
    }

    /**
    Expires PSE objects from the specified set.
    @param query the search criteria
    @param type the type of object to do the expiration on
    */
    private void expirePSEObjects( Query query, String type )
    {
        Transaction txn = null;
        Set set = null;
        long elapsedTime = System.currentTimeMillis();

        //all entry point to storage are synchronized using the same object.
        synchronized ( m_stores )
        {
            // Every storage entry point synchronizes on m_stores and returns early once closing
            // starts, so work never runs against stores that cleanup is closing.
            if ( m_isClosing ) return;

            ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();

            try
            {
                //make sure this thread uses our ClassLoader
                Thread.currentThread().setContextClassLoader( m_ctxClassLoader );
            }
            catch ( Exception e)
            {
                throw new StorageException( "Failed to expire/clear history", e );
            }

            for ( int index = 0; index < m_stores.length; ++index )
            {
                if ( m_stores[index] != null &&
                     m_stores[index].m_session!= null )
                {
                    Object[] objsToBeExpired;

                    try
                    {
                        // Each store has its own session. The thread must join it before touching
                        // its database and leave it afterwards, on both the success and failure
                        // paths.
                        m_stores[index].m_session.join();

                        try
                        {
                            txn = m_stores[index].m_session.currentTransaction();
                        }
                        catch ( NoTransactionInProgressException e )
                        {
                            txn = Transaction.begin( 7 );
                        }

                        // This reads the root from the database for both the active and the
                        // inactive store, so expired data is removed from both.
                        set = (Set) m_stores[index].m_database.getRoot( type );
                        int i;

                        //outer loop to go through the map until everything is removed.
                        do {
                            Iterator iterator = query.iterator( set );

                            //cache of object that need to be expired in this iteration.
                            objsToBeExpired = new Object[EXPIRE_BATCH_SIZE];
                            i = 0;

                            while (
                                iterator.hasNext() &&
                                i < EXPIRE_BATCH_SIZE )
                            {
                                objsToBeExpired[i] = iterator.next();
                                ++i;
                            }

                            //if there are objects, remove them.
                            for ( int j = 0; j < i; ++j )
                            {
                                set.remove( objsToBeExpired[j] );
                                ObjectStore.destroy( objsToBeExpired[j] );
                                objsToBeExpired[j] = null;
                            }

                            //if we hit the expire batch size, then continue on.
                        } while ( i >= EXPIRE_BATCH_SIZE );

                        //commit the changes.
                        txn.commit();

                        //now begin the next transaction.
                        txn = Transaction.begin( 7 );

                        Session.leave();
                    }
                    catch ( Exception e )
                    {
                        Session.leave();

                        Thread.currentThread().setContextClassLoader( ctxClassLoader );
                        // notifyAll is called on m_stores on the error path, matching the finally
                        // block in writeQueuedObjects. The thread's class loader is restored
                        // before rethrowing.
                        m_stores.notifyAll();

                        throw new StorageException( "Failed to expire/clear history", e );
                    }
                }
            }

            try
            {
                Thread.currentThread().setContextClassLoader( ctxClassLoader );
            }
            catch ( Exception e )
            {
                throw new StorageException( "Failed to expire/clear history", e );
            }
        }

        if ( ( m_traceMask & 0x400 ) > 0 )
        {
            StringBuffer traceMessage = new StringBuffer( "Storage expire: " );
            traceMessage.append( "duration (millis)=" ).append( System.currentTimeMillis() - elapsedTime );
            traceMessage.append( ", type=" ).append( type );

            m_context.logMessage( traceMessage.toString(), 7 );
        }
    }

    /**
    Removes all PSE objects from the set.
    */
    private void clearPSEObjects( String type )
    {
        //all entry point to storage are synchronized using the same object.
        synchronized ( m_stores )
        {
            if ( m_isClosing ) return;

            ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();

            try
            {
                //make sure this thread uses our ClassLoader
                Thread.currentThread().setContextClassLoader( m_ctxClassLoader );
            }
            catch ( Exception e)
            {
                throw new StorageException( "Failed to expire/clear history", e );
            }

            for ( int index = 0; index < m_stores.length; ++index )
            {
                if ( m_stores[index] != null &&
                     m_stores[index].m_session!= null )
                {
                    Store store = m_stores[index];
                    Transaction txn = null;
                    Set set = null;

                    try
                    {
                        store.m_session.join();

                        try
                        {
                            txn = store.m_session.currentTransaction();
                        }
                        catch ( NoTransactionInProgressException e )
                        {
                            txn = Transaction.begin( 7 );
                        }

                        if ( type.equals( NOTIFICATIONS ) )
                        {
                            set = store.m_notifications;
                        }
                        else
                        {
                            set = store.m_metrics;
                        }

                        // Each object is destroyed in the database before the set is cleared.
                        // Clearing alone would only drop the set's references.
                        for ( Iterator iterator = set.iterator(); iterator.hasNext(); )
                        {
                            ObjectStore.destroy( iterator.next() );
                        }

                        set.clear();
                        txn.commit();

                        //now begin the next transaction.
                        txn = Transaction.begin( 7 );

                        Session.leave();
                    }
                    catch ( Exception e )
                    {

                        Session.leave();

                        Thread.currentThread().setContextClassLoader( ctxClassLoader );
                        m_stores.notifyAll();

                        throw new StorageException( "Failed to clear history", e );
                    }
                }
            }

            try
            {
                Thread.currentThread().setContextClassLoader( ctxClassLoader );
            }
            catch ( Exception e )
            {
                throw new StorageException( "Failed to expire/clear history", e );
            }
        }
    }

    /**
    Takes objects that have been queued up to be stored, and adds them to the ODB,
    disconnects it
    */
    private void writeQueuedObjects()
        throws StorageException
    {
        Transaction txn = null;
        Set set = null;
        long elapsedTime = 0;
        PSEMetric pseMetric;
        PSENotification notification;
        String pseMetricID;
        Iterator metricObjects;
        Iterator notificationObjects;
        int metricsToBeStored = 0;
        int metricsStored = 0;
        int notificationsToBeStored = 0;
        int notificationsStored = 0;

        //all entry point to storage are synchronized using the same object.
        synchronized ( m_stores )
        {
            if ( m_isClosing ) return;

            // When the active store reaches the byte limit, the stores swap. The store that was
            // inactive is wiped and reopened as the new active store, so at most two stores' worth
            // of data is kept. Until setMaxStorageSize is called, the limit is 0, so every write
            // that has a database swaps.
            if ( m_stores[0].m_database.getSizeInBytes() >= m_maxStorageSize )
            {
                //Swap disks!
                swapStores();
            }

            Store store = m_stores[0];

            synchronized ( m_metricsToBeStored )
            {
                metricsToBeStored = m_metricsToBeStored.size();
            }

            synchronized ( m_notificationsToBeStored )
            {
                notificationsToBeStored = m_notificationsToBeStored.size();
            }

            if ( metricsToBeStored == 0 &&
                 notificationsToBeStored == 0 )
            { 
                return;
            }

            ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();

            try
            {
                //make sure this thread uses our ClassLoader
                Thread.currentThread().setContextClassLoader( m_ctxClassLoader );

                txn = null;
                elapsedTime = System.currentTimeMillis();

                store.m_session.join();

                try
                {
                    txn = store.m_session.currentTransaction();
                }
                catch ( NoTransactionInProgressException e )
                {
                    txn = Transaction.begin( 7 );
                }

                set = null;

                synchronized ( m_metricsToBeStored )
                {
                    metricsToBeStored = m_metricsToBeStored.size();

                    if ( metricsToBeStored > 0 )
                    {
                        set = (Set) store.m_database.getRoot( METRICS );
                        metricObjects = m_metricsToBeStored.iterator();

                        while ( metricObjects.hasNext() )
                        {
                            pseMetric = (PSEMetric) metricObjects.next();

                            //let's see if we've recently stored this metric?!?
                            pseMetricID =
                                pseMetric.getTimestamp() + pseMetric.getName() + pseMetric.getSource();

                            //if the metric has not been stored recently...
                            if ( ! ( m_metricsRecentlyStored[0].contains( pseMetricID ) ||
                                     m_metricsRecentlyStored[1].contains( pseMetricID ) ) )
                            {
                                //if HashSet capacity exceeded, then swap and clear it out.
                                if ( m_metricsRecentlyStored[0].size() >= MAX_SIZE )
                                {
                                    HashSet hashSet = m_metricsRecentlyStored[1];
                                    m_metricsRecentlyStored[1] = m_metricsRecentlyStored[0];
                                    m_metricsRecentlyStored[0] = hashSet;

                                    m_metricsRecentlyStored[0].clear();
                                }

                                m_metricsRecentlyStored[0].add( pseMetricID );

                                set.add( pseMetric );

                                if (m_historyStorageListener != null)
                                {
                                    m_historyStorageListener.onMetricStored(pseMetric.getMetric());
                                }

                                ++metricsStored;
                            }
                        }

                        // The whole queue is cleared, including skipped duplicates. An exception
                        // before this point leaves the queue intact, and recoverActiveStore then
                        // discards it through clearQueues.
                        m_metricsToBeStored.clear();
                    }
                }

                synchronized ( m_notificationsToBeStored )
                {
                    notificationsToBeStored = m_notificationsToBeStored.size();

                    if ( notificationsToBeStored > 0 )
                    {
                        set = (Set) store.m_database.getRoot( NOTIFICATIONS );
                        notificationObjects = m_notificationsToBeStored.iterator();

                        while ( notificationObjects.hasNext() )
                        {
                            notification = (PSENotification) notificationObjects.next();
                            set.add( notification );

                            if (m_historyStorageListener != null)
                            {
                                m_historyStorageListener.onNotificationStored(notification.getNotification());
                            }

                            ++notificationsStored;
                        }

                        m_notificationsToBeStored.clear();
                    }
                }

                // A single commit covers both metrics and notifications. A new transaction is
                // begun afterwards because the store functions expect one to be open on the
                // session.
                txn.commit( 2 );

                elapsedTime = System.currentTimeMillis() - elapsedTime;

                if ( ( metricsToBeStored > 0 || notificationsToBeStored > 0 ) &&
                     ( m_traceMask & 0x400 ) > 0 )
                {
                    StringBuffer traceMessage = new StringBuffer( "Storage write: " );
                    traceMessage.append( "duration (millis)=" ).append( elapsedTime );

                    if ( metricsToBeStored > 0 )
                    {
                        traceMessage.append( ", metrics to be stored=" ).append( metricsToBeStored );
                        traceMessage.append( ", metrics actually stored=" ).append( metricsStored );
                    }

                    if ( notificationsToBeStored > 0 )
                    {
                        traceMessage.append( ", notifications to be stored=" ).append( notificationsToBeStored );
                        traceMessage.append( ", notifications actually stored=" ).append( notificationsStored );
                    }

                    m_context.logMessage( traceMessage.toString(), 7 );
                }

                //now begin the next transaction.
                txn = Transaction.begin( 7 );

                // A successful write resets the flag, so the next failure tries a plain reopen
                // before falling back to recreating the store.
                m_needToRecreateStorage = false;
            }
            catch ( Exception e )
            {
                throw new StorageException("Failed to store history", e);
            }
            finally
            {
                Session.leave();

                Thread.currentThread().setContextClassLoader( ctxClassLoader );
                m_stores.notifyAll();
            }
        }
    }


    /**
    Returns PSE objects from the specified set.
    @param storageClass the type of the stored objects
    @param expression the search criteria
    @param type the type of object to retrieve
    */
    private List getPSEObjects( Class storageClass, String expression, String type )
    {
        Query query = new Query( storageClass, expression );
        List results = new ArrayList();
        Set set = null;
        long elapsedTime = System.currentTimeMillis();

        //all entry point to storage are synchronized using the same object.
        synchronized ( m_stores )
        {
            if ( m_isClosing ) return null;

            ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();

            try
            {
                //make sure this thread uses our ClassLoader
                Thread.currentThread().setContextClassLoader( m_ctxClassLoader );
            }
            catch ( Exception e)
            {
                throw new StorageException(
                    "Failed to retrieve history: " + expression.toString(), e );
            }

            for ( int index = 0; index < m_stores.length; ++index )
            {
                if ( m_stores[index] != null &&
                     m_stores[index].m_session!= null )
                {
                    Store store = m_stores[index];

                    try
                    {
                        store.m_session.join();

                        set = (Set) store.m_database.getRoot( type );

                        for ( Iterator iterator = query.iterator( set ); iterator.hasNext(); )
                        {
                            PSEObject obj = (PSEObject) iterator.next();
                            IEventHolder holder =
                                new EventHolder(
                                    obj.getObject(),
                                    obj.getStorageTimestamp() );

                            results.add( holder );
                        }

                        Session.leave();
                    }
                    catch ( Exception e)
                    {
                        Session.leave();

                        Thread.currentThread().setContextClassLoader( ctxClassLoader );
                        m_stores.notifyAll();

                        throw new StorageException(
                            "Failed to retrieve history: " + expression.toString(), e );
                    }
                }
            }

            try
            {
                Thread.currentThread().setContextClassLoader( ctxClassLoader );
            }
            catch ( Exception e )
            {
                throw new StorageException(
                    "Failed to retrieve history: " + expression.toString(), e );
            }
        }

        if ( ( m_traceMask & 0x400 ) > 0 )
        {
            StringBuffer traceMessage = new StringBuffer( "Storage read: " );
            traceMessage.append( "duration (millis)=" ).append( System.currentTimeMillis() - elapsedTime );
            traceMessage.append( ", type=" ).append( type );
            traceMessage.append( ", query expression='" ).append( expression ).append( "'" );

            m_context.logMessage( traceMessage.toString(), 7 );
        }

        return results;
    }

    /**
    Swaps active and inactive stores.
    */
    private void swapStores()
      throws StorageException
    {
        long elapsedTime = System.currentTimeMillis();

        synchronized ( m_stores )
        {
            Object temp = null;
            //make the second storage the main storage.

            temp = m_stores[0];
            // After the swap, [1] holds the previously active data, which queries still read. The
            // old inactive store's data is discarded by removeDbFile below.
            m_stores[0] = m_stores[1];
            m_stores[1] = (Store)temp;

            //recycle the main storage.
            m_stores[0].close();
            m_stores[0].removeDbFile();

            try
            {
                m_stores[0].open();
            }
            catch ( Throwable e )
            {
                cleanup();

                throw new StorageException(
                    "Failed to open storage.",
                    e );
            }

            if ( ( m_traceMask & 0x400 ) > 0 )
            {
                StringBuffer traceMessage = new StringBuffer( "Storage swap: " );
                traceMessage.append( "duration (millis)=" ).append( System.currentTimeMillis() - elapsedTime );

                m_context.logMessage( traceMessage.toString(), 7 );
            }
        }
    }

    private void clearQueues()
    {
        synchronized ( m_notificationsToBeStored )
        {
            m_notificationsToBeStored.clear();
        }

        synchronized ( m_metricsToBeStored )
        {
            m_metricsToBeStored.clear();
        }
    }


    /**
    * Recovers the active store after an error: it is reopened, or recreated if
    * reopening fails or was already done since the last successful operation.
    */
    private void recoverActiveStore()
        throws StorageException
    {
        // Queued objects are discarded first, so the same batch is not retried against the
        // recovered store.
        clearQueues();

        synchronized (m_stores)
        {
            // A reopen is tried only once between successful operations. If the flag is still set
            // from an earlier reopen, or the reopen fails, the active store's files are deleted
            // and rebuilt, which loses its data.
            if ( m_needToRecreateStorage || ! reopenActiveStore() )
            {
                recreateActiveStore();
            }

            return;
        }
    }

    /**
    Recreates the ObjectStore files for the active store.
    */
    private void recreateActiveStore()
        throws StorageException
    {
    m_stores[0].forceClose();
    m_stores[0].removeDbFile();

        try
        {
            m_stores[0].open();
            m_context.logMessage( "Recreated storage", 3 );
        }
        catch ( Throwable e )
        {
            cleanup();
    
            throw new StorageException(
                "recreateActiveStore: Failed to recreate storage.",
                e );
        }
    }

    /** Reopens the active store.
     * @return true if the operation succeeded, false otherwise.
     */
    private boolean reopenActiveStore()
    {
        m_stores[0].forceClose();

        try
        {
            m_stores[0].open();
            // The flag is set so that a repeat failure before any successful write or expiry goes
            // straight to recreation.
            m_needToRecreateStorage = true;
            m_context.logMessage( "Recovered and reopened storage", 3 );

            return true;
        }
        catch ( Throwable e )
        {
            m_context.logMessage(
                "recoverActiveStore: Failed to recover storage",
                e,
                2 );

            return false;
        }
    }

    /**
     * A Store is a wrapper for an object store.  It knows all the object store directory structure and basic
     * objects.
     */
    private class Store implements ObjectStoreConstants
    {
        //the session.
        Session m_session;

        //the database.
        Database m_database;
        //name of the database file.
        String m_dbFileName;
        //the set containing notifications.
        Set m_notifications;
        //the set containing metrics.
        Set m_metrics;

        void setDbName(String dbFileName)
        {
            m_dbFileName = dbFileName;
        }

        /**
         * removes persitent query storage for a collection
         */
        void removeDbFile()
        {
            // A directory-shaped database is removed recursively and returns early. Only a
            // single-file database also has a .log file deleted.
            File dbFile = new File(m_directory, m_dbFileName + ".odb");
            if (dbFile.exists())
            {
                if (dbFile.isDirectory() )
                {
                    removePSE2Storage( dbFile);
                    return;
                }
                else if (!dbFile.delete())
                {
                    throw new StorageException("Failed to remove database file: " + m_dbFileName + ".odb");
                }
            }            
                    
            // remove the log file as well
            File logFile = new File(m_directory, m_dbFileName + ".log");
            if ( logFile.exists() && ! logFile.delete() )
            {
                throw new StorageException("Failed to remove log file: " + m_dbFileName + ".log" );
            }
        }
        
        /** Retrieves the root indexed collection, or creates it with the given
         * indexes if it doesn't exist.
         * @param database the database
         * @param storageClass the type of the objects stored in the collection
         * @param indexMemberNames the types of indexes, should be string names.
         * @param rootName the name by which the collection is stored in the database.
         */
        void setupIndexedCollection(
            Database database, Class storageClass, String[] indexMemberNames, String rootName)
            throws IOException
        {
            IndexedCollection indexedCollection = null;
    
            //try to find it, this will normally work
            try
            {
                indexedCollection  = (IndexedCollection) database.getRoot( rootName );
                // Returning on an existing root means the indexes are only added when the
                // collection is first created.
                return;
            }
            catch ( DatabaseRootNotFoundException de )
            {
                //moving on.
            }
    
            OSTreeSet set = new OSTreeSet( database );
            
            database.createRoot( rootName, set );
    
            for ( int i = 0; i < indexMemberNames.length; i++ )
            {
                try
                {
                    ( (IndexedCollection)set ).addIndex(
                        storageClass, indexMemberNames[i], i==0, true );
                }
               catch ( DuplicateIndexException e )
               {
                   //ignore duplicate index
               }
            }   
        }

        /**
         * A new session is created with the string pool disabled. The database is opened, or
         * created if absent, and both indexed root collections are ensured. The method returns
         * with a transaction begun and the session left.
         */
        void open()
        {
            Properties props = new Properties();
    
            props.setProperty( "com.zenvenix.stringPoolSize", "0" );
    
            m_session = Session.create(null, props);
    
            try
            {
                // Session.create may attach the creating thread. Leaving first ensures join()
                // binds this session cleanly.
                Session.leave();
                m_session.join();
    
                Transaction.setDefaultRetain( 2 );
    
                //open or create the database.
                File dbFile = new File(m_directory, m_dbFileName + ".odb");
    
                //check to see if the odb file is not in right format
                if (dbFile.exists())
                {
                    if (!dbFile.isDirectory() )
                    {
                        throw new StorageException(m_directory.getCanonicalPath() + 
                          " is obsolete. It must be removed before the Collection Monitored is started");
                    }
                }                
                try
                {
                    m_database = Database.open( dbFile.getCanonicalPath(), 7 );
                }
                catch ( DatabaseNotFoundException e )
                {
                    //If database does not exist then create database.
                    m_database = Database.create( dbFile.getCanonicalPath(), 0666 );
                }
    
                Transaction.begin( 7 );
                //get the notification set.
                setupIndexedCollection(
                    m_database, PSENotification.class,
                    new String[]{
                        "getTimestamp()",
                        "getStorageTimestamp()",
                        "getType()","getSource()" },
                    NOTIFICATIONS );
    
                m_notifications = (Set) m_database.getRoot( NOTIFICATIONS );
                try
                {
                    Transaction txn = m_session.currentTransaction();
                    txn.commit();
                }
                catch ( Exception ex )
                {
                  //ignore
                }
                //get the metrics set.
                Transaction.begin( 7 );
                setupIndexedCollection(
                    m_database, PSEMetric.class, 
                    new String[]{
                        "getTimestamp()","getStorageTimestamp()",
                        "getName()","getSource()" }, METRICS );
                m_metrics = (Set) m_database.getRoot( METRICS );

                
                try
                {
                    Transaction txn = m_session.currentTransaction();
                    txn.commit();
                }
                catch ( Exception ex )
                {
                    //eat it.
                }
                Transaction.begin( 7 );
    
            } catch (StorageException e)
            {
                throw e;
            }
            catch ( Exception e )
            {
                throw new StorageException(
                    "Failed storage initialization: unable to open store", e);
            }
            finally
            {
                Session.leave();
            }
        }

        void close()
        {
            if( m_session != null )
            {
                try
                {
                    Session.leave();
                    m_session.join();
        
                    //commit the current transaction before closing
                    try
                    {
                        Transaction txn = m_session.currentTransaction();
                        txn.commit();
                    }
                    catch ( NoTransactionInProgressException e )
                    {
                        //eat it.
                    }
    
                    try
                    {
                        if ( m_database != null )
                        {
                            m_database.close();
                        }
                    }
                    catch ( DatabaseNotOpenException e )
                    {
                        //eat it.
                    }
                }
                finally
                {
                    // The finally block always terminates the session and nulls the fields, even
                    // if commit or close throws. Callers treat a null m_session as "not open".
                    Session.leave();
                    m_session.terminate();
        
                    m_session = null;
                    m_database = null;
                    m_notifications = null;
                    m_metrics = null;
                }
            }
        }

        /**
         * forceClose behaves like close but ignores every error from commit and database close. It
         * is used on recovery, where the store may be broken.
         */
        void forceClose()
        {
            if( m_session != null )
            {
                try
                {
                    Session.leave();
                    try
                    {
                        m_session.join();
                        Transaction txn = m_session.currentTransaction();
            
                        //commit the current transaction before closing
                        txn.commit();
            
                    }
                    catch ( Throwable t )
                    {
                        //ignore
                    }
                    try
                    {
                        if ( m_database != null )
                        {
                            m_database.close();
                        }
                    }
                    catch ( Throwable t)
                    {
                        // ignore
                    }
                }
                finally
                {
                    Session.leave();
                    m_session.terminate();
            
                    m_session = null;
                    m_database = null;
                    m_notifications = null;
                    m_metrics = null;
                }
            }
        }


        //PSE2 DB is a directory hieararchy so you need to walk through the files and delete them
        private void removePSE2Storage( File dir ) 
        {
            // dir.list() returns null if the directory cannot be read, which would throw a
            // NullPointerException here.
            String[] fileList = dir.list();
            for (int i=0; i < fileList.length; i++)
            {
               File crntFile = new File(dir, fileList[i]);
               if (crntFile.isDirectory())
               {
                   removePSE2Storage(crntFile);
               }
               else if (!crntFile.delete() )
               {
                   throw new StorageException("Could not delete  the database file: " +
                    crntFile.getAbsolutePath());
               }
            }
            // delete top level directory
            if (! dir.delete() )
            {
               throw new StorageException("Could not delete the database directory  " +
                dir.getAbsolutePath());
            }
        }
    }


    /** A thread which loops, writing metric and notification objects queued for storage */
    private class Writer extends Thread
    {
        //time between batching stored metrics - currently 1 second.
        private static final long WRITER_BATCHING_PERIOD = 1000;


        private Writer()
        {
            super( "CollectionsMonitor Storage Writer" );

            //run as a daemon thread.
            super.setDaemon( true );
        }


        @Override
        public void run()
        {
            while( ! m_isClosing )
            {
                //Wait for external thread to wake this one up, with an added timeout
                synchronized( m_writerThreadLockObj )
                {
                    try
                    {
                        // The wait returns early when a store call or cleanup notifies. The sleep
                        // that follows still batches for WRITER_BATCHING_PERIOD, so a write
                        // happens about 1 to 2 seconds after an arrival.
                        m_writerThreadLockObj.wait( WRITER_BATCHING_PERIOD );
                    }
                    catch( InterruptedException ignore )
                    {
                    }
                }

                if( m_isClosing ) return;

                try
                {
                    sleep( WRITER_BATCHING_PERIOD );
                }
                catch( InterruptedException ignore )
                {
                }

                //if the storage is closing, then quit.
                if( m_isClosing ) return;
                
                try
                {
                    //after sleeping, then store metrics and notifications in the database.
                    writeQueuedObjects();
                }
                catch ( Exception e )
                {
                    m_context.logMessage(
                        "Failed to write history to storage",
                        e,
                        2 );

                    try
                    {
                        recoverActiveStore();
                    }
                    catch( StorageException se )
                    {
                        m_context.logMessage(
                            "Failed to recover storage",
                            se,
                            1 );

                        // If recovery fails, the exception is rethrown and ends the writer thread,
                        // so nothing more is written until open is called again. The expirer, in
                        // contrast, keeps running.
                        throw se;
                    }
                }
            }
        }
    }

    /** A thread which wakes up every so often and removes expired objects.
     */
    private class Expirer extends Thread
    {
        //time interval at which the expirer thread wakes up.
        private static final long EXPIRATION_PERIOD = 30000;


        private Expirer()
        {
            super( "CollectionsMonitor Storage Expirer" );

            //run as a daemon thread.
            super.setDaemon( true );
        }


        @Override
        public void run()
        {
            while( ! m_isClosing )
            {
                synchronized( m_expirerThreadLockObj )
                {
                    try
                    {
                        // The wait runs for EXPIRATION_PERIOD (30 seconds) unless cleanup wakes it
                        // to exit.
                        m_expirerThreadLockObj.wait( EXPIRATION_PERIOD );
                    }
                    catch( InterruptedException ignore )
                    {
                    }
                }

                if( m_isClosing ) return;
                
                try
                {
                    //after sleeping, then remove old metrics and notifications.
                    expireData();
                    // A successful expiry also counts as a successful operation for the recovery
                    // logic.
                    m_needToRecreateStorage = false;
                }
                catch( Exception e )
                {
                    m_context.logMessage(
                        "Failed to delete expired history",
                        e,
                        2 );

                    try
                    {
                        recoverActiveStore();
                    }
                    catch( StorageException se )
                    {
                        m_context.logMessage(
                            "Failed to recover storage",
                            se,
                            1 );
                    }
                }
            }
        }
    }

    public static void setTraceMask( Integer traceMask )
    {
        m_traceMask = traceMask.intValue();
    }

    /**
     * Sets IHistoryStorageListener for the storage
     * @param listener implementation of IHistoryStorageListener
     */
    @Override
    public void setHistoryStorageListener(IHistoryStorageListener listener)
    {
        m_historyStorageListener =  listener;
    }

    /**
     * This uses standard Java serialization, so the bytes are only readable by fromBytes with
     * compatible classes on m_ctxClassLoader's path.
     */
    static byte[] toBytes( Serializable object ) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( object );
        oos.flush();
    
        return baos.toByteArray();
    }    

    static Object fromBytes( byte[] bytes ) throws Exception 
    {
        ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
        ObjectInputStream ois = new ObjectInputStream( bais );
    
        return ois.readObject();
    }
}
