package com.bradetec.mf.framework.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.management.ObjectName;

import org.junit.Test;

/**
 * A remote client's notification subscription in the container expires unless the client renews
 * it within its subscription timeout, and is kept in the container's cache with its handbacks.
 */
public class NotificationListenerDelegateTest
{
    @Test
    public void expiresUnlessRenewedAndIsReadBackFromTheCache() throws Exception
    {
        // This is the client-side class of the same name; its fields are set directly.
        com.bradetec.mf.jmx.client.NotificationListenerDelegate remote = new com.bradetec.mf.jmx.client.NotificationListenerDelegate();
        remote.m_destination = "mgmt.mf.JMXCLIENT.host.1";
        remote.m_listenerHash = 7;
        // The timeout is 300 ms, so the 400 ms sleep below lets it pass.
        remote.setNotificationSubscriptionTimeout(300);
        NotificationListenerDelegate delegate = new NotificationListenerDelegate(new ObjectName("Domain1.ct1:ID=AGENT"), remote);
        delegate.setHandbackFilterPair("h1", null);
        assertFalse(delegate.hasExpired());
        Thread.sleep(400);
        assertTrue(delegate.hasExpired());
        // Renewing with a timeout restarts the clock, so the subscription is live again.
        delegate.setNotificationSubscriptionTimeout(new Long(300));
        assertFalse(delegate.hasExpired());

        // The renewal leaves the delegate dirty, and toByteArray clears the flag.
        assertTrue(delegate.isDirty());
        NotificationListenerDelegate cached = NotificationListenerDelegate.fromByteArray(delegate.toByteArray());
        assertFalse(delegate.isDirty());
        // The key joins destination, listener hash and the container's ObjectName with colons:
        // "mgmt.mf.JMXCLIENT.host.1" + ":7:" + "Domain1.ct1:ID=AGENT".
        assertEquals("mgmt.mf.JMXCLIENT.host.1:7:Domain1.ct1:ID=AGENT", cached.getRemoteListenerKey());
        assertEquals(1, cached.getHandbackFilterPairs().size());
        assertEquals("h1", ((Object[])cached.getHandbackFilterPairs().get(0))[0]);
        assertFalse(cached.hasExpired());
    }
}
