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
import com.bradetec.mf.framework.monitor.CollectionsMonitor;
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
 * The file storage implementation.
 */
public final class FSStorage implements IHistoryStorage {
	/** Default "expire after" value, in milliseconds. */
	public static final long DEFAULT_EXPIRE_AFTER = 1000L * 60L * 60L * 24L * 2L;

	/** Minimum "expire after" value, in milliseconds. */
	public static final long MIN_EXPIRE_AFTER = 1000L * 60L * 60L;

	/** "Expirer" loads data by batches sized this number of items. */
	private static final int EXPIRE_BATCH_SIZE = 1000;

    /** Number of bytes per megabyte  */
    public static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

	/** Store name in our databases. */
	private static final String NOTIFICATIONS = "Notifications";

	/** Store name in our databases. */
	private static final String METRICS = "Metrics";
	
	/** Store names in our databases */
    private static final String NOTIFICATIONS_AND_METRICS_A = "NotificationsAndMetricsA" ;
    
    /** Store names in our databases */
    private static final String NOTIFICATIONS_AND_METRICS_B = "NotificationsAndMetricsB" ;

	/** "Expire after" parameter, in milliseconds. */
	private long m_expireAfter = DEFAULT_EXPIRE_AFTER;

  /** Upper limit on number of components in a single query. */
  public static final int MAX_COMPONENTS_PER_QUERY = Integer.getInteger("bradetec.mf.monitor.componentsPerQuery", 600);
    
  /** Component context of the owning component */
  private IComponentContext m_context;

  /** Root directory of our storage. */
  private File m_directory;

  /** Writer thread.*/
  private Thread m_writerThread;

  /** Expirer thread. */
  private Thread m_expirerThread;

  /** Max storage size. */
  private long m_maxStorageSize;

  /** Are we being closed? */
  private boolean m_isClosing = false;

	/** Do we need to recreate the storage? */
	private boolean m_needToRecreateStorage = false;
	
	/** Expirer thread lock object */
	private Object m_expirerThreadLockObj = new Object();
	
  /** Writer thread lock object */
  private Object m_writerThreadLockObj = new Object();
    
  /** Storage */
  private Store[] m_stores = new Store[2];

	/** Maximum number of metrics cached to prevent duplication */
	private static final int MAX_SIZE = 250;

	/** Cache of recently stored metrics to prevent same-timestamp duplication */
	private HashSet[] m_metricsRecentlyStored = { new HashSet(MAX_SIZE), new HashSet(MAX_SIZE) };
	
	/** Queue of metrics to be stored */
	private FIFO m_metricsToBeStored = new FIFO();

	/** Queue of notifications to be stored */
	private FIFO m_notificationsToBeStored = new FIFO();

    /** Save our own context class loader for PSE thread */
    private static ClassLoader m_ctxClassLoader = FSStorage.class.getClassLoader();
    
    /** Trace mask. */
    private static int m_traceMask;

    /** History storage listener */
    private IHistoryStorageListener m_historyStorageListener;

	/**
	 * Constructor.
	 *
	 * @param rootDirectory file storage root directory
	 * @param context component context
	 * @exception StorageException on storage error
	 */
	public FSStorage(String rootDirectory, String instanceName, IComponentContext context) throws StorageException {
		m_context = context;

		ICanonicalName name = context.getComponentName();
		m_directory = new File(rootDirectory + File.separatorChar + name.getDomainName() + '.' + name.getContainerName() + '.' + name.getComponentName());

		if (m_directory.exists()) {
			if (!m_directory.isDirectory()) {
				throw new StorageException("Failed storage initialization: bad storage directory [" + m_directory.getPath() + ']');
			}
		} else if (!m_directory.mkdirs()) {
			throw new StorageException("Failed storage initialization: unable to create storage directory [" + m_directory.getPath() + ']');
		}

		/*
		 * intialize DB store instances to connect to...  
		 */
		m_stores[0] = new Store();
		m_stores[1] = new Store();
	}

	/**
	 * Open.
	 *
	 * @throws StorageException on internal error
	 */
	public void open()  throws StorageException {
        ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();
    	m_isClosing = false;
    	try {
            // The database library runs with this class's own loader as the thread context loader.
            // Every method that touches a store sets it, then restores the caller's loader before
            // returning.
            Thread.currentThread().setContextClassLoader(m_ctxClassLoader);
            
            m_stores[0].setDbName(NOTIFICATIONS_AND_METRICS_A);
            m_stores[1].setDbName(NOTIFICATIONS_AND_METRICS_B);
            
            /**
             * Open the active store; the store leaves its session once opened.
             */
            m_stores[0].open();
            
            /** Start threads. */
            m_writerThread = new Writer();
            m_expirerThread = new Expirer();
            m_writerThread.start();
            m_expirerThread.start();
    	} catch (Throwable e) {
    		// If a thread fails to start, cleanup() marks the storage closing and closes the
    		// stores before the error is reported.
    		cleanup();
    		throw new StorageException("Failed to open storage." ,e);
    	} finally {
            Thread.currentThread().setContextClassLoader(ctxClassLoader);
    	}
	}

	/**
	 * Close.
	 *
	 * @exception StorageException on internal error
	 */
	public synchronized void close() throws StorageException {
		/** Cleanup. */
		cleanup();
	}

	/**
	 * This method sets the time to expire history data after
	 *
	 * @param expireAfter The time to expire History after,
     *        in milliseconds.
	 */
	public synchronized void setExpireAfter(long expireAfter) {
		// The minimum is one hour (3600000 ms). The default is two days (172800000 ms).
		if (expireAfter < MIN_EXPIRE_AFTER) {
			throw new IllegalArgumentException("Can use expiration > " + MIN_EXPIRE_AFTER + " milliseconds");
		}
		m_expireAfter = expireAfter;
	}

	/**
	 * Get expires after.
	 *
     * @return time to expire History after, in milliseconds.
	 */
	public synchronized long getExpireAfter() {
		return m_expireAfter;
	}

    /**
     * This method sets the maximun storage size.
     *
     * @param maxStorageSize The max storage size in megabytes.
     */
    public void setMaxStorageSize( long maxStorageSize )
    {
        // Long.MAX_VALUE / 1048576 is 8796093022207 MB. Any larger value is capped at
        // Long.MAX_VALUE instead of letting the multiplication overflow. For example, 10 MB is
        // stored as 10485760 bytes.
        if ( maxStorageSize > Long.MAX_VALUE/(BYTES_PER_MEGABYTE) )
        {
            // multiplying by BYTES_PER_MEGABYTE to get to bytes
            // will cause overflow. 
            m_maxStorageSize = Long.MAX_VALUE;
        }
        else
        {            
            m_maxStorageSize = maxStorageSize *  BYTES_PER_MEGABYTE;
        }
    }

    /**
     * This method returns the maximun storge size for History.
     * The max storage size value is in megabytes
     * 
     * @return The maximum storage size for History
     */
    public long getMaxStorageSize()
    {
        // return megabytes
        return m_maxStorageSize / BYTES_PER_MEGABYTE;
    }
	
	/** 
	 * Clear the storage.
	 * 
	 * @exception StorageException on error.
	 */
	public void clear() throws StorageException {
		if (m_stores != null) { 
			clearPSEObjects(NOTIFICATIONS);
			clearPSEObjects(METRICS);
		}
	}
	
	/**
	 * Cleanup.
	 */
	public void finalize() {
		cleanup();
	}
	
	/**
	 * Store notification.
	 *
	 * @param notification notification
	 * @throws StorageException on storage error
	 */
	public void storeNotification(INotification notification) throws StorageException {
    // The writer is woken first and the item is queued afterwards. The writer still sleeps for its
    // batching period before reading the queue, so the item is normally present by then.
    synchronized (m_writerThreadLockObj) {
      m_writerThreadLockObj.notifyAll();
    }
    synchronized (m_notificationsToBeStored) {
      try {
        m_notificationsToBeStored.add(new PSENotification(notification));
      } catch (Exception e) {
        throw new StorageException("Failed to store notification: " + notification.getType(), e);
      }
    }
    }
	
	/**
	 * Store metrics.
	 *
	 * @param metrics metrics
	 * @param source metric source
	 * @throws StorageException on storage error
	 */
	public void storeMetrics(IMetric[] metrics, String source)  throws StorageException {
    synchronized (m_writerThreadLockObj)
    {
      m_writerThreadLockObj.notifyAll();
    }
    synchronized (m_metricsToBeStored)
    {
      // A failure part-way through the array leaves the metrics queued before the failing one in
      // the queue.
      for (int i = 0; i < metrics.length; i++)
      {
        try {
          m_metricsToBeStored.add(new PSEMetric(metrics[i], source));
        } catch (Exception e) {
          throw new StorageException("Failed to store metric: " + metrics[i].getMetricIdentity().getName(), e);
        }
      }
    }
	}

	/**
	 * Get notifications.
	 *
	 * @param notificationTypes persisted notification types
	 * @param notificationSources persisted notification sources
	 * @param latest persisted notification latest boundary, positive value of its age, in milliseconds
	 * @param earliest persisted notification earlyest boundary, positive value of its age, in milliseconds
	 * @return iterator over IEventHolder objects
	 * @throws StorageException on storage error
	 */
	public Iterator getNotifications(String[] notificationTypes, String[] notificationSources, long latest, long earliest) throws StorageException {
		StringBuffer expression = buildBaseExpression(earliest, latest);
    for (int i = 0; i < notificationTypes.length; i++) {
      appendDoublePipes(expression, i);
      expression.append("getType().equals(\"").append(notificationTypes[i]).append("\")");
    }
    expression.append(')');
		return aggregateQuerySources(PSENotification.class, expression.toString(), notificationSources, NOTIFICATIONS);
	}

	/**
	 * Get notifications.
	 *
	 * @param notificationSources persisted notification sources
	 * @param latest persisted notification latest boundary (storage date the record was inserted)
	 * @param earliest persisted notification earlyest boundary (storage date the record was inserted)
	 * @return iterator over IEventHolder objects
	 * @throws StorageException on storage error
	 */
	public Iterator getNotifications(String[] notificationSources, long latest, long earliest) throws StorageException {
		StringBuffer expression = buildBaseExpressionStorage(earliest, latest);
		return aggregateQuerySources(PSENotification.class, expression.toString(), notificationSources, NOTIFICATIONS);
	}

	/**
	 * Get metrics.
	 *
	 * @param metricIDs persisted metric identities
	 * @param componentIdentities persisted metric sources
	 * @param latest persisted metric latest boundary, positive value of its age, in milliseconds
	 * @param earliest persisted metric earlyest boundary, positive value of its age, in milliseconds
	 * @return iterator over IEventHolder objects
	 * @throws StorageException on storage error
	 */
	public Iterator getMetrics(IMetricIdentity[] metricIDs, String[] componentIdentities, long latest, long earliest) throws StorageException {
		StringBuffer expression = buildBaseExpression(earliest, latest);
		for (int i = 0; i < metricIDs.length; i++) {
			appendDoublePipes(expression, i);
		  expression.append("getName().equals(\"").append(metricIDs[i].getName()).append("\")");
		}
		expression.append(')');
		return aggregateQuerySources(PSEMetric.class, expression.toString(), componentIdentities, METRICS);
	}

	/**
	 * Build base expression.
	 *
	 * @param earliest earliest boundary
	 * @param latest latest boundary
	 * @return expression base
	 */
	private static StringBuffer buildBaseExpression(long earliest, long latest) {
		StringBuffer expression = new StringBuffer();
		// For example, earliest=5000 and latest=1000 produce
		// "getTimestamp()<=-5000L&&getTimestamp()>=-1000L&&(". The comparisons run against the
		// negated ages, and the caller appends the alternatives and the closing parenthesis.
		expression.append("getTimestamp()<=").append(0 - earliest).append('L');
		expression.append("&&");
		expression.append("getTimestamp()>=").append(0 - latest).append('L');
		expression.append("&&(");
		return expression;
	}

	/**
	 * Get metrics.
	 *
	 * @param componentIdentities persisted metric sources
	 * @param latest persisted metric latest boundary (storage date the record was inserted)
	 * @param earliest persisted metric earlyest boundary (storage date the record was inserted)
	 * @return iterator over IEventHolder objects
	 * @throws StorageException on storage error
	 */
	public Iterator getMetrics(String[] componentIdentities, long latest, long earliest) throws StorageException {
		StringBuffer expression = buildBaseExpressionStorage(earliest, latest);
		return aggregateQuerySources(PSEMetric.class, expression.toString(), componentIdentities, METRICS);
	}

	/**
	 * Build base expression for storage boundaries.
	 *
	 * @param earliest earliest boundary
	 * @param latest latest boundary
	 * @return expression base
	 */
	private static StringBuffer buildBaseExpressionStorage(long earliest, long latest) {
		StringBuffer expression = new StringBuffer();
		// Unlike buildBaseExpression, these bounds are absolute storage timestamps used as given,
		// and no open parenthesis is left for the caller. For example, earliest=100 and latest=200
		// give "getStorageTimestamp()>=100L&&getStorageTimestamp()<=200L".
		expression.append("getStorageTimestamp()>=").append(earliest).append('L');
		expression.append("&&");
		expression.append("getStorageTimestamp()<=").append(latest).append('L');
		return expression;
	}

	/**
	 * Aggregate query results for different sources.
	 */
	private Iterator aggregateQuerySources(Class storageClass, String baseExpression, String[] sources, String type) {
		List result = new ArrayList();
		// Sources are split into groups of at most MAX_COMPONENTS_PER_QUERY so that each query
		// expression stays bounded. With 1300 sources and the default 600, three queries run with
		// 600, 600 and 100 sources. An empty sources array runs no query and yields an empty
		// iterator.
		for (int idx=0; idx < sources.length; ) {
			// build query expression
			StringBuffer expression = new StringBuffer(baseExpression);
			expression.append("&&(");
			// The outer index idx advances inside this inner loop. The inner counter i restarts at
			// 0 for each group, so "||" is never placed before a group's first term.
			for (int i=0; i < MAX_COMPONENTS_PER_QUERY && idx < sources.length; idx++, i++) {
				appendDoublePipes(expression, i);
				expression.append("getSource().equals(\"").append(sources[idx]).append("\")");
			}
			expression.append(')');
			
			// execute query
			List partResult = getPSEObjects(storageClass, expression.toString(), type);
			result.addAll(partResult);
		}
		return result.iterator();
	}

	/**
	 * Append double pipes.
	 *
	 * @param expression expression being built
	 * @param i iteration index
	 */
	private static void appendDoublePipes(StringBuffer expression, int i) {
		// This adds "||" before every term except the first, so a group of n terms gets n-1
		// separators.
		if (i > 0) expression.append("||");
	}

	/**
	 * Do cleanup.
	 */
	private synchronized void cleanup() {
		// The flag is set before the waiting threads are woken. Each thread rechecks it after its
		// wait and returns instead of doing more work.
		m_isClosing = true;
		if (m_expirerThread != null) {
			synchronized(m_expirerThreadLockObj) {
				/** Stop expirer thread. */
				m_expirerThreadLockObj.notifyAll();
			}
		}
        if (m_writerThread != null) {
            synchronized (m_writerThreadLockObj) {
                /** Stop Writer Thread */
                m_writerThreadLockObj.notifyAll();
            }
        }
        
    // Stores are closed under the m_stores monitor, so this waits for any write, expire or read in
    // progress to finish.
    synchronized (m_stores) {
      for ( int index = 0 ; index < 2 ; index++ )
          m_stores[index].close() ;
    }
	}

	/**
	 * Expire data using query expressions.
	 */
	private void expireData()  throws Exception {
		long olderThan = System.currentTimeMillis() - m_expireAfter;
		Query query = null;

		StringBuffer expression = new StringBuffer();
		// For example, with m_expireAfter set to two days (172800000 ms), olderThan is now minus
		// 172800000. The query matches getTimestamp() greater than -olderThan, using the same
		// negated form that buildBaseExpression uses for reads.
		expression.append("getTimestamp()>").append(0 - olderThan).append('L');
		query = new Query(PSENotification.class, expression.toString());

		if (m_stores != null) {
			expirePSEObjects(query, NOTIFICATIONS);
		}

		query = new Query(PSEMetric.class, expression.toString());

		if (m_stores != null) {
			expirePSEObjects(query, METRICS);
		}
	}

	/**
	 * Expire pse objects.
	 * @param query The query to be used to delete expired data
	 * @param type  The type of persisted object to be deleted.
	 * @exception StorageException on error
	 */
	private void expirePSEObjects(Query query, String type) {
		long elapsedTime = System.currentTimeMillis();
    	synchronized (m_stores) {
    		if (m_isClosing) {
    			return;
    		}
            ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(m_ctxClassLoader);
            } catch (Exception e) {
                throw new StorageException("Failed to expire/clear history" ,e);
            }
            for ( int index = 0 ; index < 2 ; index++ )
            {
                if ( (m_stores[index] != null  ) && (m_stores[index].m_session != null) )
                {
                    try {
                        Session.leave();
                        m_stores[index].m_session.join();
                        Transaction txn = null;
                        try {
                            txn = m_stores[index].m_session.currentTransaction();
                        } catch (NoTransactionInProgressException e) {
                            txn = Transaction.begin(Transaction.UPDATE);
                        }
                        Set set = (Set) m_stores[index].m_database.getRoot(type);
                        int count;
                        do {
                            // Each round builds a new iterator and first collects up to
                            // EXPIRE_BATCH_SIZE matches, then removes them. The set is never
                            // modified while an iterator over it is still in use.
                            Iterator iterator = query.iterator(set);
                            Object[] objsToBeExpired = new Object[EXPIRE_BATCH_SIZE];
                            for (count = 0; (iterator.hasNext()) && (count < EXPIRE_BATCH_SIZE); ++count) {
                                objsToBeExpired[count] = iterator.next();
                            }
                            for (int i = 0; i < count; ++i) {
                                // Each object is removed from the root set before it is destroyed,
                                // so the set never refers to a destroyed object.
                                set.remove(objsToBeExpired[i]);
                                ObjectStore.destroy(objsToBeExpired[i]);
                                objsToBeExpired[i] = null;
                            }
                        } while (count >= EXPIRE_BATCH_SIZE);
                        txn.commit();
                        /** Get ready for the next round.. */
                        Transaction.begin(Transaction.UPDATE);
                        Session.leave();
                    } catch (Exception e) {
                        leaveSession(ctxClassLoader);
                        throw new StorageException("Failed to expire/clear history" ,e);
                    }
                }
            }
            try {
                Thread.currentThread().setContextClassLoader(ctxClassLoader);
            } catch (Exception e) {
                throw new StorageException("Failed to expire/clear history" ,e);
            }
        } 

        if ((m_traceMask & CollectionsMonitor.TRACE_STORAGE_ACTIVITY) > 0) 
        {
            StringBuffer traceMessage = new StringBuffer("Storage expire: ");
            traceMessage.append("duration (millis)=").append(System.currentTimeMillis() - elapsedTime);
            traceMessage.append(", type=").append(type);
            m_context.logMessage(traceMessage.toString(), IComponentContext.TRACE_INFO);
        }
    }

    /**
     * Clear entire database.
     * @param type  The type of persisted object to be deleted.
     * @exception StorageException on error
     */
    private void clearPSEObjects(String type) {
        synchronized (m_stores) {
            if (m_isClosing) {
                return;
            }
            ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(m_ctxClassLoader);
            } catch (Exception e) {
                throw new StorageException("Failed to expire/clear history", e);
            }
            for (int index = 0; index < 2; index++) {
                if ((m_stores[index] == null) || (m_stores[index].m_session == null))
                    continue;

                Store store = m_stores[index];

                try {
                    Session.leave();
                    store.m_session.join();
                    Transaction txn = null;
                    txn = retrieveTransaction(store);

                    // Delete everything in the given set
                    Set set = null;
                    // Clearing uses the set references cached when the store was opened, not a
                    // root lookup. Each object is destroyed before the set is emptied.
                    if (type.equals(NOTIFICATIONS))
                        set = store.m_notifications;
                    else
                        set = store.m_metrics;

                    for (Iterator iterator = set.iterator(); iterator.hasNext();)
                    {
                        ObjectStore.destroy(iterator.next());
                    }
                    set.clear();

                    txn.commit();
                    /**
                     * Get ready for the next round.
                     */
                    Transaction.begin(Transaction.UPDATE);
                    Session.leave();

                } catch (Exception e) {
                    leaveSession(ctxClassLoader);
                    throw new StorageException("Failed to clear history", e);
                }
            }
            try {
                Thread.currentThread().setContextClassLoader(ctxClassLoader);
            } catch (Exception e) {
                throw new StorageException("Failed to expire/clear history", e);
            }
        }
    }

    /**
	 * Write queued objects. 
	 * @exception StorageException on error
	 */
	private void writeQueuedObjects() throws StorageException {
        int metricsToBeStored = 0;
        int metricsStored = 0;
        int notificationsToBeStored = 0;
        long elapsedTime = 0;
        int notificationsStored = 0;
        synchronized (m_stores) {
            // when closed ...
            if (m_isClosing) {
                return;
            }
            
            // check if we need to swap the stores.. 
            if ( m_stores[0].m_database.getSizeInBytes() >= m_maxStorageSize)
            {
                // switch the store 
                swapStores(); 
            }
            // choose store 0 by default 
            Store store = m_stores[0];
            
            // check the queue sizes first so that nothing is done when there is
            // nothing to write
			synchronized (m_metricsToBeStored)
			{
                // The queue sizes are read under their own locks so an idle cycle can return
                // without joining a session. They are read again at the point of writing, because
                // producers keep adding items in between.
                metricsToBeStored = m_metricsToBeStored.size();
            }
            
            synchronized (m_notificationsToBeStored)
            {
                notificationsToBeStored = m_notificationsToBeStored.size();
            }
            if (( metricsToBeStored == 0 ) && ( notificationsToBeStored == 0 ))
            {
                // there is no data to store
                return; 
            }
            
            ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();
            try
            {
                Thread.currentThread().setContextClassLoader(m_ctxClassLoader);
                Transaction txn = null;
                elapsedTime = System.currentTimeMillis();
                Session.leave();
                store.m_session.join();
                txn = retrieveTransaction( store );     
                
                Set set = null;
                synchronized (m_metricsToBeStored)
                {
                    metricsToBeStored = m_metricsToBeStored.size();  // recalculate
                    if (metricsToBeStored > 0)
                    {
                        set = (Set) store.m_database.getRoot(METRICS);
                        Iterator metricObjects = m_metricsToBeStored.iterator();
                        while (metricObjects.hasNext())
                        {
                            PSEMetric pseMetric = (PSEMetric)metricObjects.next();
                            // The dedup key is plain concatenation of timestamp, name and source
                            // with no separator. For example, timestamp 1500, name "a.b" and
                            // source "X" give "1500a.bX". Two different triples that concatenate
                            // to the same text count as one metric.
                            String pseMetricID = pseMetric.getTimestamp() + pseMetric.getName() + pseMetric.getSource();
                            // A key is looked up in both generations. It is therefore remembered
                            // for at least MAX_SIZE (250) later distinct inserts and at most about
                            // 500, after which the same metric can be stored again.
                            if (!m_metricsRecentlyStored[0].contains(pseMetricID) && !m_metricsRecentlyStored[1].contains(pseMetricID))
                            {
                                // swap sets if needed
                                if (m_metricsRecentlyStored[0].size() >= MAX_SIZE)
                                {
                                    HashSet hashSet = m_metricsRecentlyStored[1];
                                    m_metricsRecentlyStored[1] = m_metricsRecentlyStored[0];
                                    m_metricsRecentlyStored[0] = hashSet;
                                    m_metricsRecentlyStored[0].clear();
                                }
                                // skip metrics whose name (the encoded key) is longer than 256 
                                if ( ( pseMetric != null ) 
                                     && ( pseMetric.getName() != null )
                                     && ( pseMetric.getName().length() > 256 ) ) 
                                {
                                    StringBuffer traceMessage = new StringBuffer(" Cannot Monitor Metric : ") ;  
                                    traceMessage.append("The max encoded key length is " + 256 + ", provided encoded key length is ");
                                    traceMessage.append(pseMetric.getName().length()).append(" (key =").append(pseMetric.getName()).append(")");
                                    m_context.logMessage(traceMessage.toString(),  IComponentContext.SEVERITY_ERROR);
                                    continue ;
                                }
                                m_metricsRecentlyStored[0].add(pseMetricID);
                                set.add(pseMetric);
                                if ( m_historyStorageListener != null )
                                {
                                    m_historyStorageListener.onMetricStored(pseMetric.getMetric());
                                }
                                metricsStored++;
                            }
                        }  
                        // The queue is emptied after its contents are added to the set but before
                        // the commit. If the commit fails, those items are not requeued, and
                        // recovery clears the queues anyway.
                        m_metricsToBeStored.clear();
                    }
                }
                
                synchronized (m_notificationsToBeStored)
                {
                    notificationsToBeStored = m_notificationsToBeStored.size(); // recalculate
                    if (notificationsToBeStored > 0)
                    {
                    	set = (Set) store.m_database.getRoot(NOTIFICATIONS);
                        Iterator notificationObjects = m_notificationsToBeStored.iterator();
                        while (notificationObjects.hasNext())
                        {
                        	PSENotification notification = (PSENotification)notificationObjects.next();
                            set.add(notification);
                            if ( m_historyStorageListener != null )
                            {
                                m_historyStorageListener.onNotificationStored( notification.getNotification() );
                            }                            
                            notificationsStored++;
                        }                        
                        m_notificationsToBeStored.clear();
                    }
                }
                /**
                 * Commit changes in the transaction.
                 */
                txn.commit(Transaction.COMMIT_WARM);

                elapsedTime = System.currentTimeMillis() - elapsedTime;

                if ((metricsToBeStored > 0 || notificationsToBeStored > 0) && 
                     (m_traceMask & CollectionsMonitor.TRACE_STORAGE_ACTIVITY) > 0) {
                    StringBuffer traceMessage = new StringBuffer("Storage write: ");
                    traceMessage.append("duration (millis)=").append(elapsedTime);
                    if (metricsToBeStored > 0) {
                        traceMessage.append(", metrics to be stored=").append(metricsToBeStored);
                        traceMessage.append(", metrics actually stored="+metricsStored);
                    }
                    if (notificationsToBeStored > 0) {
                        traceMessage.append(", notifications to be stored=").append(notificationsToBeStored);
                        traceMessage.append(", notifications actually stored="+notificationsStored);
                    }
                    m_context.logMessage(traceMessage.toString(), IComponentContext.TRACE_INFO);
                }

                /**
                 * Get ready for the next round.
                 */
                Transaction.begin(Transaction.UPDATE);
                /**
                 * Since we have stored data successfully we do not require 
                 * recreating the storage.  
                 */
               m_needToRecreateStorage = false;
            }
            catch ( Exception e )
            {
                throw new StorageException("Failed to store history", e);
            }
            finally
            {
                // leave the session and restore the class loader
                leaveSession(ctxClassLoader);
            }
        }	
    }

    /** 
     * Get the current transaction of the store's session, beginning one if none is in progress.
     * @param store
     * @return
     */
    private static Transaction retrieveTransaction(Store store) {
        // This returns the session's open transaction, normally the one left by the previous
        // round. It begins a new update transaction only when none is in progress.
        Transaction txn = null;
        try {
            txn = store.m_session.currentTransaction();
        } catch (NoTransactionInProgressException e) {
            txn = Transaction.begin(Transaction.UPDATE);
        }
        return txn;
    }

    /**
	 * Get PSE objects request handler.
	 * @param storageClass the "class" object of the Item.
	 * @param expression boolean query expression
	 * @param type expession type
	 */
	private List getPSEObjects(Class storageClass, String expression, String type) {
		Query query = new Query(storageClass, expression);
		List results = new ArrayList();
		Set set = null;
		long elapsedTime = System.currentTimeMillis();
				
    	synchronized (m_stores) {
    		if (m_isClosing) {
    			// During close this returns null rather than an empty list.
    			return null;
    		}
            ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(m_ctxClassLoader);
            } catch (Exception e) {
                throw new StorageException("Failed to retrieve history: " + expression.toString(), e);
            }
                
            // Both stores are queried, so the results cover the active store and the previous one.
            // Stores whose session is null (closed or reset) are skipped.
            for ( int index = 0 ; index < 2 ; index++ )
            {
                if ( (m_stores[index] == null ) || ( m_stores[index].m_session == null ) )
                {
                    // skip this store as it is not good
                    continue ;
                }
                Store store = m_stores[index] ;
                
                try {
                    Session.leave();
                    store.m_session.join();
                    set = (Set) store.m_database.getRoot(type);
                    Iterator iterator = query.iterator(set);
                    while (iterator.hasNext()) {
                        PSEObject obj = (PSEObject) iterator.next();
                        // Each persisted object is unwrapped into an EventHolder together with its
                        // storage timestamp. The caller never receives live database objects.
                        IEventHolder holder = new EventHolder(obj.getObject(), obj.getStorageTimestamp());
                        results.add(holder);
                        
                    }
                    Session.leave(); 
                } catch (Exception e) {
                    leaveSession(ctxClassLoader);
                    throw new StorageException("Failed to retrieve history: " + expression.toString(), e);
                }
            }
            try {
                Thread.currentThread().setContextClassLoader(ctxClassLoader);
            } catch (Exception e) {
                throw new StorageException("Failed to retrieve history: " + expression.toString(), e);
            }
    	}

        if ((m_traceMask & CollectionsMonitor.TRACE_STORAGE_ACTIVITY) > 0) {
            StringBuffer traceMessage = new StringBuffer("Storage read: ");
            traceMessage.append("duration (millis)=").append(System.currentTimeMillis() - elapsedTime);
            traceMessage.append(", type=").append(type);
            traceMessage.append(", query expression='").append(expression).append("'");
            m_context.logMessage(traceMessage.toString(), IComponentContext.TRACE_INFO);
        }

        return results;
    }

	/**
	 * Leave the current session. 
	 */
	private void leaveSession(ClassLoader ctxClassLoader) {
		// Callers invoke this while holding the m_stores monitor, which notifyAll requires. It
		// leaves the session and restores the caller's class loader on every error path.
		Session.leave(); 
		Thread.currentThread().setContextClassLoader(ctxClassLoader);
		/** if any waits on m_stores we just notify.. */		
		m_stores.notifyAll();
    }

	/**
	 * Switch databases. 
	 * @exception StorageException on error
	 */
	private void swapStores() throws StorageException
	{
		long elapsedTime = System.currentTimeMillis();
        synchronized( m_stores )
        {
            // After the swap, index 0 holds the older of the two stores. It is closed, its files
            // are deleted, and it is reopened empty, so it becomes the fresh active store. The
            // store that just filled moves to index 1 and remains readable by queries until the
            // next swap. At most two stores' worth of history is kept.
            Object temp = null ;
            temp =  m_stores[0] ;
            m_stores[0] = m_stores[1] ;
            m_stores[1] = (Store) temp ;

            // clean up current store 
            m_stores[0].close();
            m_stores[0].removeDbFile();
    
    		try {
    			m_stores[0].open();
    		} catch (Throwable e) {
    			// If the wiped store cannot be reopened, the whole storage is shut down through
    			// cleanup(), and both threads exit on their next check.
    			cleanup();
    			throw new StorageException("Failed to open storage." ,e);
    		} 
   
            if ((m_traceMask & CollectionsMonitor.TRACE_STORAGE_ACTIVITY) > 0) {
                StringBuffer traceMessage = new StringBuffer("Storage swap: ");
                traceMessage.append("duration (millis)=");
                traceMessage.append(System.currentTimeMillis() - elapsedTime);
                m_context.logMessage(traceMessage.toString(), IComponentContext.TRACE_INFO);
            }
        }
    }
    
    /**
     * Clear queues.
     */
    private void clearQueues() {
        synchronized (m_notificationsToBeStored) {
            m_notificationsToBeStored.clear();
        }
        synchronized (m_metricsToBeStored) {
            m_metricsToBeStored.clear();
        }
    }
    
    /**
     * This method performs a poor man's recover of the storage by clearing the
     * queues and reopening the active store, or, if that fails or a recreation
     * is pending, by deleting the active store's files and recreating it.
     * Used by the Writer and Expirer threads after an error.
     */
    private void recoverActiveStore()  throws StorageException{
      clearQueues();
      synchronized (m_stores) {
    	  // The first failure only reopens the active store and sets m_needToRecreateStorage. A
    	  // second failure before any successful write or expire deletes and recreates the active
    	  // store. Queued data is dropped either way.
    	  if (m_needToRecreateStorage || !reopenActiveStore()) {
    		  recreateActiveStore();
    	  }
      }
    }
    
    /** 
     * Recreates the Active Store of the collection monitor.
     */
    private void recreateActiveStore() throws StorageException {
       // forceClose ignores every close error, so the files can be removed even when the session
       // or database is in a bad state.
       m_stores[0].forceClose();
       m_stores[0].removeDbFile();
       try {
           m_stores[0].open();
           m_context.logMessage("Recreated storage", IComponentContext.SEVERITY_WARNING);
        } catch (Throwable e) {
            cleanup();
            throw new StorageException("recreateActiveStore: Failed to recreate storage." ,e);
        } 
    }

    /**
     * Reopen the active store.
     * This method is not synchronized as it is only called internally by 
     * an already synchronized method. 
     */
    private boolean reopenActiveStore() {
        // Reopen the active store
       m_stores[0].forceClose();
       try {
            m_stores[0].open();
            /**
             * If we succesfully reopen the storage we can continue but 
             * the next recovery has to recreate the storage. 
             */
            m_needToRecreateStorage = true;
            m_context.logMessage("Recovered and reopened storage", IComponentContext.SEVERITY_WARNING);
            return true;
       }
       catch (Throwable e) {
           m_context.logMessage("recoverActiveStore: Failed to recover storage", e, IComponentContext.SEVERITY_ERROR);
       }
       return false;
    }
    	
    /**
     * Converts a serializable object to a byte array.
     * @param object the serializable object.
     * @return byte[] array containing the object.
     * @exception IOException on error.
     */
    static byte[] toBytes(Serializable object) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        oos.flush();
        return baos.toByteArray();
    }
    
    /**
     * Converts buffer to a serializable object.
     * @param bytes buffer to be converted.
     * @return Serializable object.
     * @exception Exception on error.
     */
    static Object fromBytes(byte[] bytes) throws Exception
    {
        // Deserialization uses the thread context loader only through the defaults of
        // ObjectInputStream; no class loader is chosen here.
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        return ois.readObject();
    }

    /**
     * A store handle: one database with its session and root sets. 
     */
	private class Store implements ObjectStoreConstants  
	{
		/** Jasmine database session. */
	    Session m_session;

	    /** Jasmine database. */
	    Database m_database;
	    
	    /** Database Name. */
	    String m_dbFileName ;
	    
		/** Notifications set. */
		Set m_notifications;

	    /** Metrics set. */
	    Set m_metrics;
	    
	    /** Set the db name... 
	     * 
	     * @param dbName
	     */
	    void setDbName( String dbName )
	    {
	        m_dbFileName = dbName ;
	    }
	    
	    /** remove the db file */
	    void removeDbFile()
	    {
	        File dbFile = new File(m_directory, m_dbFileName + ".odb");
	        /*
	         * .odb files are storage directories (PSE 2.x.x convention).
	         * In order to remove them, we have to do a recursive deletion.
	         */
	        if (dbFile.exists())
            {
                // file exists
                if(dbFile.isDirectory())
                {
                    removePSE2Storage(dbFile);
                    return;
                }
                else
                {
                    // its not a directory, just a literal file
                    if (!dbFile.delete()) {
                        throw new StorageException("Failed to remove database file: " + m_dbFileName + ".odb");
                    }
                }
            }
	        
	        File logFile = new File(m_directory, m_dbFileName + ".log");
            if (logFile.exists() && !logFile.delete()) {
                throw new StorageException("Failed to remove log file: " + m_dbFileName + ".log");
            }
	    }
	    
		/**
		 * Set up indexed collection.
		 *
		 * @param db database
		 * @param storageClass class to descibe the db Root
		 * @param indexMemberNames indexed member names
		 * @param rootName root name
		 */
		void setupIndexedCollection(Database db, Class storageClass, String [] indexMemberNames, String rootName) throws IOException {
	        IndexedCollection indexedCollection = null;

	        /**
	         * lets look for a root with the passed root name and if not there
	         * then we will have to create it. 
	         */
	        try {
	        	indexedCollection = (IndexedCollection)db.getRoot(rootName);
	        } catch ( DatabaseRootNotFoundException e ) {
		        /**
		         * The root was not found so we create a new one. 
		         */
		        OSTreeSet set = new OSTreeSet(db);
		        db.createRoot(rootName, (Set)set);
		        // Only the first indexed member passes true as the third addIndex argument. A
		        // DuplicateIndexException for an index that already exists is ignored.
		        for (int i = 0; i < indexMemberNames.length; i++) {
			        try {
				        ((IndexedCollection)set).addIndex(storageClass, indexMemberNames[i], (i == 0), true);
			        } catch(DuplicateIndexException ex) {
				        /** It can only happen that index has been already added. */
			        }
		        }
	        }
		}

	    /**
		 * Open the store  
		 * (Creates the file if not there , creates the session , persitent sets...)  
		 *  and leaves the session once done.   
		 */
		void open() {
			Properties props = new Properties();
			props.setProperty("com.zenvenix.stringPoolSize", "0");
	        // A string pool size of "0" is passed to the session created for this store.
	        m_session = Session.create(null, props);
	        try
	        {
	            // The new session is left and then explicitly rejoined, so the current thread is
	            // attached before any transaction call.
	            Session.leave() ;
	            m_session.join();
	            Transaction.setDefaultRetain(Transaction.COMMIT_WARM);
	            
	    		File dbFile = new File(m_directory, m_dbFileName + ".odb");

	            /*
	             * .odb storage is structured as a directory. A plain .odb file is
	             * obsolete storage which must be removed before the collection
	             * monitor is started.
	             */
                if (dbFile.exists() && !dbFile.isDirectory())
                {
                	throw new StorageException(m_directory.getCanonicalPath() 
                		+ " is obsolete. It must be removed before the Collection Monitored is started");
                }
    			try {
    				// If the database does not exist, it is created and then opened with the same
    				// path.
    				m_database = Database.open(dbFile.getCanonicalPath(), 7);
				} catch (DatabaseNotFoundException e) {
					m_database = Database.create(dbFile.getCanonicalPath(), 438);
				}

				/*
				 * create/setup notifications indexed collection if not yet there... set the notifications set from the Root  
				 */
                Transaction.begin(Transaction.UPDATE);
				setupIndexedCollection(m_database, PSENotification.class, 
                	new String [] { "getTimestamp()",  "getStorageTimestamp()", "getType()", "getSource()" }, NOTIFICATIONS
                	);
                m_notifications = (Set)m_database.getRoot(NOTIFICATIONS);
				// Failures in these intermediate commits are deliberately swallowed. The setup
				// continues with the next root, or leaves the session in the finally block.
				try {
	                Transaction txn = m_session.currentTransaction();
	                txn.commit();
				} catch (Exception e) {
				}
				
                Transaction.begin(Transaction.UPDATE);
    			/*
    			 * create/setup metrics indexed collection if not yet there
    			 */
                setupIndexedCollection(m_database, PSEMetric.class, 
                	new String [] { "getTimestamp()",  "getStorageTimestamp()", "getName()", "getSource()" }, METRICS
                	);
                m_metrics = (Set)m_database.getRoot(METRICS);
				try {
	                Transaction txn = m_session.currentTransaction();
	                txn.commit();
				} catch (Exception e) {
				}

				/*
				 * begin the transaction kept for the next use of the session   
				 */
                Transaction.begin(Transaction.UPDATE);
			} catch (StorageException e) {
				throw e;
			} catch (Exception e) {
				throw new StorageException("Failed storage initialization: unable to open store", e);
			} finally {
				/*
				 * leave the session, also on error, so the next recovery can join it 
				 */
			   Session.leave();
			}        
        }
		
        /**
         * Method to be invoked only from the synchronized back of the instance 
         * of the containing FSStorage object. This method does the session 
         * cleanup by committing the transaction and leaves the session.
         */
        void close() {
            // Only the "no transaction" and "database not open" cases are tolerated here. Any
            // other error propagates, although resetLocalFields still runs.
            if ( m_session != null ) {
                try {
                    // The session is left before it is joined, so the join works whichever thread
                    // last held the session.
                    Session.leave();
                    m_session.join();
                    
					try {
		                Transaction txn = m_session.currentTransaction();
		                txn.commit();
					} catch (NoTransactionInProgressException nte) {
					}
					try {
					    closeMDatabase();
                    } catch (DatabaseNotOpenException ignore) {
                    }
                } finally {
                    resetLocalFields();
                }
            }
        }
        /**
         * force Closes the database ignoring the errors returned from the jasmine API.
         */
        void forceClose() {
            if ( m_session != null ) {
                try {
                    Session.leave();
                    try {
                        m_session.join();
                        Transaction txn = m_session.currentTransaction();
                        txn.commit();
                    }
                    catch (Throwable t) {
                    }
                    try {
                         closeMDatabase();
                    }
                    catch ( Throwable t ) {
                    }
                    
                } finally {
                    resetLocalFields();
                }
            }
        }
        
        /** Terminate the session and reset the local fields */
        private void resetLocalFields() {
            // After this, m_session is null. The read, expire and clear loops use that to skip the
            // store, and a later close or forceClose does nothing.
            Session.leave();
            m_session.terminate();
            m_session = null;
            m_database = null;
            m_notifications = null;
            m_metrics = null;
        }
        
        /** Close the underlying jasmine DB */
        private void closeMDatabase() {
            if ( m_database != null ) {
                m_database.close() ;
            }
        }

        /**
         * Remove the storage from the disk.  PSE v2 .odb files are directories
         * and this removes them and all their contents recursively.
         * 
         * @param dir directory to remove
         */
        private void removePSE2Storage(File dir){
            // Nested directories are deleted depth first. The first file that cannot be deleted
            // throws and stops the walk, leaving the rest in place.
            String fileList [] = dir.list();
            for (int i=0; i < fileList.length; i++)
            {
                File crntFile = new File(dir, fileList[i]);
                if (crntFile.isDirectory())
                {
                    removePSE2Storage(crntFile);
                }
                else
                {
                    // delete the file
                    if (!crntFile.delete())
                    {
                        throw new StorageException("Could not delete " + 
                            " the database file: " + crntFile.getAbsolutePath());
                    }
                }
            }
            
            // now remove the dir
            if (!dir.delete())
            {
                throw new StorageException("Could not delete " +
                    " the database directory  " + dir.getAbsolutePath());
            }
        }
    }
    
	/**
	 * Monitoring IHistoryStorage Writer thread.
	 */
	private class Writer extends Thread {
		/** Number of milliseconds in storage writes batching period. */
  	private static final long WRITER_BATCHING_PERIOD = 1000;

	/**
	 * Constructor.
	 *
	 */
		private Writer()
		{
			super("CollectionsMonitor Storage Writer");
			super.setDaemon(true);
		}

		/**
		 * Run.
		 */
		public void run() {
			/*
			 * loop until closed, waiting for a signal or the wait period
			 */
			for (;;) {
        // The writer waits up to one second for a store call to wake it, then sleeps for the
        // batching period. Writing therefore happens at most about every second, with up to about
        // two seconds of delay.
        synchronized (m_writerThreadLockObj) {
					if (m_isClosing) {
						return;
					}

					/**
					 * Wait for change/input signal 
					 */	
					try {
						m_writerThreadLockObj.wait(1000L);
					} catch (InterruptedException e) {
					}
				}
				if (m_isClosing) {
					return;
				}

				/*
				 * allow for a batching period 
				 */
				try {
					Thread.sleep(WRITER_BATCHING_PERIOD);
				} catch (InterruptedException e) {
                }
				if (m_isClosing) {
					return;
				}
                    try {
                        writeQueuedObjects();
                    }
                    catch (Exception e)
                    {
                        // A failed write triggers recovery. If recovery itself fails, the error is
                        // rethrown, which ends the writer thread.
                        m_context.logMessage("Failed to write history to storage" , e, IComponentContext.SEVERITY_ERROR);
                        try
                        {
                            recoverActiveStore();
                        }
                        catch (StorageException se)
                        {
                            m_context.logMessage("Failed to recover storage", se, IComponentContext.SEVERITY_FATAL);
                            throw se;
                        }
                    }
				}
			}
	}
	
	/**
	 * Monitoring IHistoryStorage Expier for expired data.
	 */
	private class Expirer extends Thread {
		/** Number of milliseconds in expiration period. */
  		private static final long EXPIRATION_PERIOD = 30*1000;

	/**
	 * Constructor.
	 *
	 */
		private Expirer() {
			super("CollectionsMonitor Storage Expirer");
			super.setDaemon(true);
		}


		/**
		 * Run .
		 */
		public void run() {
			/*
			 * enter the loop and run until closed, expiring every EXPIRATION_PERIOD 
			 */
			for (;;) {
				/*
				 * we should not synchronize on 'this' 
				 */
				synchronized (m_expirerThreadLockObj) {
					if (m_isClosing) {
						return;
					}

					/**
					 * Wait for change/input signal 
					 */	
					try {
						// The expirer runs every 30 seconds unless cleanup() wakes it early to
						// stop.
						m_expirerThreadLockObj.wait(EXPIRATION_PERIOD);
					} catch (InterruptedException e) {
					}
				}
				if (m_isClosing) {
					return;
				}

				try {
					expireData();
					// A full successful expire pass also counts as proof that the store is usable,
					// so the next failure reopens the store rather than recreating it.
					m_needToRecreateStorage = false;
				} catch (Exception e) {
				    m_context.logMessage("Failed to delete expired history", e, IComponentContext.SEVERITY_ERROR);
                    try
                    {
                        recoverActiveStore();
                    }
                    catch (StorageException se)
                    {
                        // Unlike the writer, the expirer keeps running after a failed recovery and
                        // tries again on the next period.
                        m_context.logMessage("Failed to recover storage", se, IComponentContext.SEVERITY_FATAL);
                    }
				}
			}
		}
	}	

	/**
	 * The trace mask is static, so it is shared by every FSStorage instance in the class loader.
	 * Bit 0x400 enables the read, write, expire and swap timing messages.
	 */
	public static void setTraceMask(Integer traceMask) {
		FSStorage.m_traceMask = traceMask.intValue();
	}
	
    public void setHistoryStorageListener(IHistoryStorageListener storageListener) 
    {
        this.m_historyStorageListener = storageListener;        
    }
  
}
