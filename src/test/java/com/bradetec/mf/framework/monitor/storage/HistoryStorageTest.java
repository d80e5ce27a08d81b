package com.bradetec.mf.framework.monitor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;
import com.bradetec.mf.framework.monitor.IEventHolder;
import com.bradetec.mf.framework.monitor.IHistoryStorageListener;
import com.bradetec.mf.framework.monitor.storage.fs.FSStorage;
import com.bradetec.mf.framework.monitor.storage.jdbc.JDBCStorage;
import com.bradetec.mf.jmx.client.MFNotification;

/**
 * The collections monitor's history storages: what a look-back window gives back, what expires,
 * and what the JDBC storage does with a row that is already stored.
 */
public class HistoryStorageTest {

    private static final String SOURCE = "Domain1.ctr1:ID=C1";
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 60L * 60L * 1000L;
    private static final IMetricIdentity MEMORY = MetricsFactory.createMetricIdentity("system.memory.CurrentUsage");

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /** Tasks the storage scheduled, run by the test. */
    private final List m_tasks = new ArrayList();
    /**
     * Every event the storage reports as stored through its listener; duplicates it skips are not
     * added.
     */
    private final List m_stored = new ArrayList();
    /**
     * A single "now" for the whole test, so stored timestamps and query windows line up.
     */
    private final long m_now = System.currentTimeMillis();

    /**
     * Answers getComponentName and records scheduled tasks without running them; every other call
     * returns null, so a context method with a primitive return type would throw
     * NullPointerException.
     */
    private IComponentContext context() {
        return (IComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IComponentContext.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("getComponentName")) {
                        return new CanonicalName("Domain1.ctr1:ID=MON");
                    }
                    if (method.getName().equals("scheduleTask")) {
                        m_tasks.add(args[0]);
                    }
                    return null;
                }
            });
    }

    private IHistoryStorageListener listener() {
        return new IHistoryStorageListener() {
            public void onMetricStored(IMetric metric) {
                m_stored.add(metric);
            }

            public void onNotificationStored(INotification notification) {
                m_stored.add(notification);
            }
        };
    }

    /**
     * As the assertions read it, the type is system.State.<event>, e.g. "New" gives
     * system.State.New.
     */
    private static MFNotification notification(String event, long timestamp) throws Exception {
        MFNotification notification = new MFNotification(new ObjectName(SOURCE), (short) 0, "State", event, 3);
        notification.setSourceIdentity(new ComponentIdentity(new CanonicalName(SOURCE), null));
        notification.setTimeStamp(timestamp);
        return notification;
    }

    private static IMetric metric(long value, long timestamp) {
        return MetricsFactory.createMetric(MEMORY, value, timestamp);
    }

    /** Events of SOURCE stored from two hours ago to now: notifications of either event, then metrics. */
    private List history(IHistoryStorage storage, long lookback) {
        List events = new ArrayList();
        // Arguments run latest first: m_now back to m_now - lookback.
        Iterator notifications = storage.getNotifications(new String[] { "system.State.Old", "system.State.New" },
            new String[] { SOURCE }, m_now, m_now - lookback);
        while (notifications.hasNext()) {
            events.add(((INotification) ((IEventHolder) notifications.next()).getEvent()).getType());
        }
        // Metrics come after the notifications, so each expected list reads notifications first.
        Iterator metrics = storage.getMetrics(new IMetricIdentity[] { MEMORY }, new String[] { SOURCE }, m_now, m_now - lookback);
        while (metrics.hasNext()) {
            IHistoricalMetric metric = (IHistoricalMetric) ((IEventHolder) metrics.next()).getEvent();
            events.add(metric.getSource() + '=' + metric.getValue());
        }
        return events;
    }

    /**
     * One event of each kind two hours old and one a second old; a one-hour window returns only
     * the recent ones.
     */
    private void storeOldAndNew(IHistoryStorage storage) throws Exception {
        storage.storeNotification(notification("Old", m_now - 2 * HOUR));
        storage.storeNotification(notification("New", m_now - 1000));
        storage.storeMetrics(new IMetric[] { metric(1, m_now - 2 * HOUR), metric(2, m_now - 1000) }, SOURCE);
    }

    @Test
    public void fsStorageLooksBackExpiresAndStoresARepeatedMetricOnce() throws Exception {
        FSStorage storage = new FSStorage(m_folder.getRoot().getPath(), "MON", context());
        storage.setMaxStorageSize(10);
        storage.setHistoryStorageListener(listener());
        storage.open();
        try {
            storeOldAndNew(storage);
            // Same metric, value and timestamp again: the listener count of 4 below shows it is
            // stored once.
            storage.storeMetrics(new IMetric[] { metric(2, m_now - 1000) }, SOURCE);
            // the writer thread stores the queued items within about two seconds
            for (int i = 0; i < 100 && history(storage, 3 * HOUR).size() < 4; i++) {
                Thread.sleep(100);
            }
            // Within each kind the newest comes first.
            assertEquals("[system.State.New, system.State.Old, " + SOURCE + "=2, " + SOURCE + "=1]", history(storage, 3 * HOUR).toString());
            assertEquals("[system.State.New, " + SOURCE + "=2]", history(storage, HOUR).toString());
            assertEquals(4, m_stored.size());

            storage.setExpireAfter(HOUR);
            // expireData is private, so it is called through reflection to expire at once.
            Method expire = FSStorage.class.getDeclaredMethod("expireData");
            expire.setAccessible(true);
            expire.invoke(storage);
            assertEquals("[system.State.New, " + SOURCE + "=2]", history(storage, 3 * HOUR).toString());
        } finally {
            storage.close();
        }
    }

    private JDBCStorage jdbc(String uniqueConstraintState) {
        // The database is named after this test's temporary folder, so each test gets its own;
        // storages opened with the same name share it.
        JDBCStorage storage = new JDBCStorage("org.h2.Driver", "jdbc:h2:mem:" + m_folder.getRoot().getName(), "sa", "", "BLOB",
            "42S04", uniqueConstraintState, "MON", context());
        storage.setHistoryStorageListener(listener());
        storage.open();
        return storage;
    }

    @Test
    public void jdbcStorageLooksBackExpiresAndClears() throws Exception {
        JDBCStorage storage = jdbc("23505");
        try {
            storeOldAndNew(storage);
            assertEquals("[system.State.New, system.State.Old, " + SOURCE + "=2, " + SOURCE + "=1]", history(storage, 3 * HOUR).toString());
            assertEquals("[system.State.New, " + SOURCE + "=2]", history(storage, HOUR).toString());

            // The first task the storage scheduled is run by hand as the expiry run.
            storage.setExpireAfter(HOUR);
            ((Runnable) m_tasks.get(0)).run();
            assertEquals("[system.State.New, " + SOURCE + "=2]", history(storage, 3 * HOUR).toString());
            assertEquals("the expiry task schedules its next run", 2, m_tasks.size());

            storage.clear();
            assertEquals("[]", history(storage, 3 * HOUR).toString());
        } finally {
            storage.close();
        }
    }

    @Test
    public void jdbcStorageLooksUpBySourcesOnlyAndSharesItsDatabase() throws Exception {
        JDBCStorage storage = jdbc("23505");
        JDBCStorage second = new JDBCStorage("org.h2.Driver", "jdbc:h2:mem:" + m_folder.getRoot().getName(), "sa", "", "BLOB",
            "42S02", "23505", "MON2", context()); // H2's table-not-found state once the database holds a table
        try {
            storeOldAndNew(storage);
            // Without type or metric filters, every event of SOURCE in the last hour comes back:
            // one notification and one metric.
            Iterator notifications = storage.getNotifications(new String[] { SOURCE }, m_now, m_now - HOUR);
            assertEquals("system.State.New", ((INotification) ((IEventHolder) notifications.next()).getEvent()).getType());
            assertFalse(notifications.hasNext());
            Iterator metrics = storage.getMetrics(new String[] { SOURCE }, m_now, m_now - HOUR);
            assertEquals(2L, ((IHistoricalMetric) ((IEventHolder) metrics.next()).getEvent()).getValue());
            assertFalse(metrics.hasNext());

            second.open();
            second.storeMetrics(new IMetric[] { metric(5, m_now - 1000) }, SOURCE);
            // Though the database is shared, MON2 gives back only the metric it stored itself.
            assertEquals("[" + SOURCE + "=5]", history(second, HOUR).toString());
        } finally {
            second.close();
            storage.close();
        }
    }

    @Test
    public void jdbcStorageSkipsAStoredKeyOnlyUnderTheConfiguredState() throws Exception {
        JDBCStorage storage = jdbc("23505");
        try {
            MFNotification notification = notification("New", m_now - 1000);
            storage.storeNotification(notification);
            // The same notification stored twice is inserted once.
            storage.storeNotification(notification);
            // a stored metric is skipped: the metrics after it in the batch are still stored
            storage.storeMetrics(new IMetric[] { metric(1, m_now - 3000), metric(2, m_now - 2000) }, SOURCE);
            storage.storeMetrics(new IMetric[] { metric(3, m_now - 1000), metric(1, m_now - 3000), metric(4, m_now - 500) }, SOURCE);
            // One notification and four distinct metrics; m_stored of 5 shows the listener hears
            // only rows actually inserted.
            assertEquals("[system.State.New, " + SOURCE + "=4, " + SOURCE + "=3, " + SOURCE + "=2, " + SOURCE + "=1]", history(storage, HOUR).toString());
            assertEquals(5, m_stored.size());
        } finally {
            storage.close();
        }

        // With 23000 configured, the state the database reports for a duplicate key does not
        // match, so the second insert of the same key fails.
        storage = jdbc("23000");
        try {
            storage.storeNotification(notification("New", m_now - 1000));
            storage.storeNotification(notification("New", m_now - 1000));
            fail("a key stored twice under another state is a failure");
        } catch (StorageException expected) {
            assertEquals("Storage insertion failure.", expected.getMessage());
        } finally {
            storage.close();
        }
    }
}
