package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.runtime.INotification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The source side of a container-internal notification subscription: a component (the
 * destination, by canonical name) asked the source component for its notifications of some types
 * (AbstractMBean addNotificationHandler). Each matching notification is sent to the destination
 * with a one-way "handleNotification"; without a renewal within its timeout the subscription
 * expires. Kept in the source container's cache so it outlives a restart of that container.
 */
final class NotificationHandlerDelegate
{
    private static final String[] HANDLE_NOTIFICATION_SIGNATURE = { INotification.class.getName() };

    private String m_source;
    private String m_destination;
    private String[] m_types;
    private long m_timeout;
    private long m_lastRenewal;
    /**
     * Starts true so a new subscription is stored at least once; fromByteArray clears it since
     * loaded state already matches the store.
     */
    private boolean m_dirty = true;

    NotificationHandlerDelegate(Object source, String destination, String[] types, long timeout)
    {
        m_source = source.toString();
        m_destination = destination;
        m_types = types;
        m_timeout = timeout;
        m_lastRenewal = System.currentTimeMillis();
    }

    String getDestination()
    {
        return m_destination;
    }

    synchronized void renew(String[] types, long timeout)
    {
        // Only a change of types or timeout needs storing; m_lastRenewal is not stored, so a plain
        // renewal leaves m_dirty alone.
        if (!Arrays.equals(types, m_types) || timeout != m_timeout)
        {
            m_types = types;
            m_timeout = timeout;
            m_dirty = true;
        }
        m_lastRenewal = System.currentTimeMillis();
    }

    synchronized boolean hasExpired()
    {
        return System.currentTimeMillis() - m_lastRenewal > m_timeout;
    }

    /**
     * @return true when changed since last stored
     */
    synchronized boolean isDirty()
    {
        return m_dirty;
    }

    /**
     * Sends the notification to the subscriber if it is of a subscribed type.
     */
    void handleNotification(INotification notification, ContainerImpl container)
    {
        String[] types;
        synchronized (this)
        {
            // Only the array reference is read under the lock; matching and the remote call run
            // outside it, so a slow subscriber never blocks renew. This class replaces the array,
            // never edits it.
            types = m_types;
        }
        if (!matches(types, notification.getType()))
        {
            return;
        }
        try
        {
            container.invokeRemote(m_destination, "handleNotification", new Object[] { notification },
                                   HANDLE_NOTIFICATION_SIGNATURE, 0, false);
        }
        catch (Exception e)
        {
            // Failures are logged, not thrown, so one unreachable subscriber does not disturb the
            // caller.
            container.logMessage(null, "Failed to send notification [" + notification.getType() + "] from " + m_source
                                 + " to " + m_destination + ", trace follows...", e, 7);
        }
    }

    /**
     * @return true when the type is one of the types, or starts with the part before the '*' of
     *         one ending with '*' ("system.state.*")
     */
    static boolean matches(String[] types, String type)
    {
        for (int i = 0; i < types.length; i++)
        {
            String pattern = types[i];
            // A trailing '*' is a prefix match: "a.*" matches "a.b" and "a." but not "a", and a
            // lone "*" matches every type. An empty types array matches nothing.
            if (pattern.equals(type)
                || (pattern.endsWith("*") && type.startsWith(pattern.substring(0, pattern.length() - 1))))
            {
                return true;
            }
        }
        return false;
    }

    synchronized byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: source, destination, timeout, type count, types; fromByteArray reads in this
        // order. Each string must fit writeUTF's 65535-byte encoded limit.
        out.writeUTF(m_source);
        out.writeUTF(m_destination);
        out.writeLong(m_timeout);
        out.writeInt(m_types.length);
        for (int i = 0; i < m_types.length; i++)
        {
            out.writeUTF(m_types[i]);
        }
        out.close();
        // Cleared only after every field was written; an IOException leaves it set.
        m_dirty = false;
        return bytes.toByteArray();
    }

    /**
     * @return the subscription stored by toByteArray, renewed now so its subscriber has a whole
     *         timeout to renew it
     */
    static NotificationHandlerDelegate fromByteArray(byte[] bytes) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        String source = in.readUTF();
        String destination = in.readUTF();
        long timeout = in.readLong();
        String[] types = new String[in.readInt()];
        for (int i = 0; i < types.length; i++)
        {
            types[i] = in.readUTF();
        }
        NotificationHandlerDelegate delegate = new NotificationHandlerDelegate(source, destination, types, timeout);
        delegate.m_dirty = false;
        return delegate;
    }
}
