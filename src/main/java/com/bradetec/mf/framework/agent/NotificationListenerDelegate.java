package com.bradetec.mf.framework.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * The container side of a remote JMX client's notification subscription to a component: registered
 * with the container's MBean server in place of the client's listener
 * (jmx.client.NotificationListenerDelegate), it sends each notification that one of the client's
 * filters accepts to the client's destination, with the client's handback. The subscription
 * expires unless the client renews it within its subscription timeout; it is kept in the
 * container's cache (toByteArray) so it outlives a restart of the container.
 */
final class NotificationListenerDelegate implements NotificationListener
{
    private static ContainerImpl s_container;

    private ObjectName m_objectName;
    private String m_destination;
    private int m_listenerHash;
    private long m_subscriptionTimeout;
    private long m_lastRenewal;
    /** {handback, filter} pairs */
    private ArrayList m_pairs = new ArrayList();
    private boolean m_dirty = true;
    private boolean m_closed = false;

    static void setContainerImpl(ContainerImpl container)
    {
        s_container = container;
    }

    NotificationListenerDelegate(ObjectName objectName, com.bradetec.mf.jmx.client.NotificationListenerDelegate remoteListener)
    {
        this(objectName, remoteListener.m_destination, remoteListener.m_listenerHash,
             remoteListener.getNotificationSubscriptionTimeout());
    }

    private NotificationListenerDelegate(ObjectName objectName, String destination, int listenerHash, long timeout)
    {
        m_objectName = objectName;
        m_destination = destination;
        m_listenerHash = listenerHash;
        m_subscriptionTimeout = timeout;
        m_lastRenewal = System.currentTimeMillis();
    }

    ObjectName getObjectName()
    {
        return m_objectName;
    }

    String getDestination()
    {
        return m_destination;
    }

    /**
     * @return the key under which the container keeps the subscription (destination:hash:name)
     */
    String getRemoteListenerKey()
    {
        return m_destination + ':' + m_listenerHash + ':' + m_objectName.getCanonicalName();
    }

    /**
     * Adds the pair, or renews it when the client subscribes it again.
     */
    synchronized void setHandbackFilterPair(Object handback, NotificationFilter filter)
    {
        if (indexOf(handback, filter) < 0)
        {
            m_pairs.add(new Object[] { handback, filter });
            m_dirty = true;
        }
        m_lastRenewal = System.currentTimeMillis();
    }

    synchronized void removeHandbackFilterPair(Object handback, NotificationFilter filter)
    {
        int index = indexOf(handback, filter);
        if (index >= 0)
        {
            m_pairs.remove(index);
            m_dirty = true;
        }
    }

    synchronized void removeAllHandbackFilterPairs()
    {
        if (!m_pairs.isEmpty())
        {
            m_pairs.clear();
            m_dirty = true;
        }
    }

    synchronized ArrayList getHandbackFilterPairs()
    {
        return new ArrayList(m_pairs);
    }

    synchronized void setNotificationSubscriptionTimeout(Long timeout)
    {
        if (timeout != null && timeout.longValue() != m_subscriptionTimeout)
        {
            m_subscriptionTimeout = timeout.longValue();
            m_dirty = true;
        }
        m_lastRenewal = System.currentTimeMillis();
    }

    /**
     * @return true when the client did not renew the subscription within its timeout
     */
    synchronized boolean hasExpired()
    {
        return System.currentTimeMillis() - m_lastRenewal > m_subscriptionTimeout;
    }

    synchronized boolean isDirty()
    {
        return m_dirty;
    }

    synchronized void close()
    {
        m_closed = true;
    }

    public void handleNotification(Notification notification, Object handback)
    {
        Object[] pairs;
        synchronized (this)
        {
            if (m_closed)
            {
                return;
            }
            pairs = m_pairs.toArray();
        }
        for (int i = 0; i < pairs.length; i++)
        {
            Object[] pair = (Object[])pairs[i];
            NotificationFilter filter = (NotificationFilter)pair[1];
            if (filter == null || filter.isNotificationEnabled(notification))
            {
                s_container.sendDirectedNotification("jmx", m_destination, m_listenerHash, notification, pair[0]);
            }
        }
    }

    private int indexOf(Object handback, NotificationFilter filter)
    {
        for (int i = 0; i < m_pairs.size(); i++)
        {
            Object[] pair = (Object[])m_pairs.get(i);
            if (equal(pair[0], handback) && equal(pair[1], filter))
            {
                return i;
            }
        }
        return -1;
    }

    private static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    synchronized byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(m_objectName);
        out.writeUTF(m_destination);
        out.writeInt(m_listenerHash);
        out.writeLong(m_subscriptionTimeout);
        out.writeObject(m_pairs);
        out.close();
        m_dirty = false;
        return bytes.toByteArray();
    }

    /**
     * @return the subscription stored by toByteArray, renewed now so the client has a whole
     *         timeout to renew it
     */
    static NotificationListenerDelegate fromByteArray(byte[] bytes) throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try
        {
            ObjectName objectName = (ObjectName)in.readObject();
            NotificationListenerDelegate delegate =
                new NotificationListenerDelegate(objectName, in.readUTF(), in.readInt(), in.readLong());
            delegate.m_pairs = (ArrayList)in.readObject();
            delegate.m_dirty = false;
            return delegate;
        }
        finally
        {
            in.close();
        }
    }
}
