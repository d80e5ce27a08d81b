package com.bradetec.mf.jmx.client;

import com.bradetec.mf.comm.INotificationListener;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.comm.jms.DurableConnector;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.runtime.INotification;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Intermediate, indirect notification listener for JMX clients.
 * Maps client handbacks to remote handbacks and forwards received
 * notifications to the real listener.
 */
public final class NotificationListenerDelegate implements INotificationListener, NotificationListener, 
        Serializable {
    /** UID */
    private static final long serialVersionUID = 8484344976480223320L;
    
    /** This is the 1st version of custom serialization implementation */
    private static final short m_serialVersion = 0;

    /** Actual JMS-based connector through which to register/send */
    private ConnectorClient m_connector;
    
    /** Real listener that notifications will be forwarded to */
    private NotificationListener m_listener;
    
    /** The Easy consumer instance */
    private IConsumer m_consumer;
    
    /** If non-null, this value is written in place of connector.replyTo */
    public String m_destination;
    
    /** If non-zero, this value is written in place of the actual hashCode */
    public int m_listenerHash;
    
    /** Time to allow notification registration entry before expiring */
    private long m_notificationSubscriptionTimeout = DurableConnector.DURABLE_SUBSCRIPTION_TTL;
    
    /** A mapping of local (jmx client space) handbacks to remote (jmx server space) handbacks */
    private HashMap m_LocalToRemoteHandbacks = new HashMap();
    
    /** A tracking structure to map filters to remote handbacks */
    //    [filter, [n:1][remoteHandback]] (many to one)
    private HashMap m_filterToRemoteHandbacks = new HashMap();

    /**
     * Public no-arg constructor; an instance built this way has no connector, listener or
     * consumer.
     */
    public NotificationListenerDelegate()
    {
    }

    /**
     * Constructs a delegate identified by the connector representing the local mf connector,
     * that will delegate notifications to a specified JMX listener.
     */
    NotificationListenerDelegate(ConnectorClient conn, NotificationListener listener)
    {
        m_connector = conn;
        m_listener = listener;
        
        // Registers with the connector during construction, so this escapes before the constructor
        // returns.
        m_consumer = m_connector.addDirectedNotificationListener(this);
    }

    /**
     * This retrieves or creates a jmx server space handback for the given jmx client space handback. It also maps
     * the given jmx client space filter to a list of the jmx server space handbacks for that client filter.
     * 
     * Note that a reverse mapping is performed when a notification arrives -- the jmx server side reaches
     * us through the jmx server space handback only.
     * 
     * @param filter            a client space notification filter as created by the client when setting up a subscription
     * @param clientHandback    a client space handback as created by the client when setting up a subscription
     * @return                  the mapped to remote server space handback for a jmx client notification handback
     */
    String addSubscription(NotificationFilter filter, Object clientHandback)
    {
        String remoteHandback = null;

        // m_filterToRemoteHandbacks is the one lock guarding both handback maps.
        synchronized (m_filterToRemoteHandbacks)
        {
            // Attempt to determine if a mapping for the client handback to remote handback entry exists..
            remoteHandback = (String)m_LocalToRemoteHandbacks.get(clientHandback);
            // One remote handback per client handback, reused across every filter it is subscribed
            // with.
            if (remoteHandback == null)
            {
                // It does not exist, so create a new unique remote handback..
                remoteHandback = new VMID().toString(); 
                // and map the client handback to it
                m_LocalToRemoteHandbacks.put(clientHandback, remoteHandback);
            }
            
            // Now, the mapping from filter to list of remote handbacks; reuse an existing list for the filter
            ArrayList remoteHandbacks = (ArrayList)m_filterToRemoteHandbacks.get(filter);
            if (remoteHandbacks == null)
            {
                remoteHandbacks = new ArrayList();
                m_filterToRemoteHandbacks.put(filter, remoteHandbacks);
            }
            
            // and add our remote handback to the list
            if (!remoteHandbacks.contains(remoteHandback))
                remoteHandbacks.add(remoteHandback);
        }
        
        // Return the jmx server space handback mapped from the jmx client space handback
        return remoteHandback;
    }
    
    /**
     *  <p> Returns jmx server native handback corresponding to the given filter and client handback. </p>
     *  
     *  <p> Note that it is possible that clients could have a filter and separate handbacks.
     *   This occurs when the jmx client subscribes the same filter 2+ times. </p>
     *   
     *  <p> The client to remote handback mapping is only removed when the remote handback is
     *  in use by exactly one filter entry. </p>
     *  
     *  @param  filter          An already subscribed filter
     *  @param  clientHandback  A handback corresponding to the unsubscription "wish"
     *  @return jmx server native handback corresponding to the client handback, or null if there is
     *              no mapping for the client handback or no entry for the filter
     */
    String removeSubscription(NotificationFilter filter, Object clientHandback)
    {
        String remoteHandback = null;
        
        synchronized (m_filterToRemoteHandbacks)
        {
            remoteHandback = (String)m_LocalToRemoteHandbacks.get(clientHandback);
            if (remoteHandback == null)
                return null;
          
            // Count the uses of the remote handback across all filters (stopping once more than one is found)
            int refCount = 0;
            for (Iterator filterIter = m_filterToRemoteHandbacks.values().iterator(); filterIter.hasNext();)
            {
                ArrayList filterRemoteHandbacks = (ArrayList)filterIter.next();
                
                for (Iterator handbackIter = filterRemoteHandbacks.iterator(); handbackIter.hasNext();)
                {
                    if (handbackIter.next().equals(remoteHandback))
                        refCount++;
                        
                    // No need to count further
                    if (refCount > 1)
                        break;
                }
                
                // No need to count further
                if (refCount > 1)
                    break;
            }
            
            // Get the list of handbacks related to the given filter
            ArrayList remoteHandbacks = (ArrayList)m_filterToRemoteHandbacks.get(filter);
            // The client mapping stays when the filter is unknown, though the remote handback was
            // found.
            if (remoteHandbacks == null)
                return null;
            
            // remove the given handback
            remoteHandbacks.remove(remoteHandback);
            
            // and if our list of handbacks is now empty, remove the filter
            if (remoteHandbacks.isEmpty())
                m_filterToRemoteHandbacks.remove(filter);
            
            // And if there is only 1 consumer of the remote handback, remove the client to remote entry
            if (refCount == 1)
                m_LocalToRemoteHandbacks.remove(clientHandback);
        }
                
        return remoteHandback;
    }

    /**
     * Returns {filter, remoteHandback} pairs, one per list entry, copied under the lock for
     * resubscribing without holding it.
     */
    ArrayList getSubscriptionRenewalPairs()
    {
        ArrayList subscriptionRenewalPairs = new ArrayList();
        
        synchronized (m_filterToRemoteHandbacks)
        {
            for (Iterator filterHandbacksEntries = m_filterToRemoteHandbacks.entrySet().iterator();filterHandbacksEntries.hasNext();)
            {
                Map.Entry filterEntries = (Map.Entry)filterHandbacksEntries.next();
                NotificationFilter filter = (NotificationFilter)filterEntries.getKey();
                
                ArrayList handbacks = (ArrayList)filterEntries.getValue();
                for (Iterator handbackIter = handbacks.iterator(); handbackIter.hasNext();)
                    subscriptionRenewalPairs.add(new Object[]{filter, handbackIter.next()});
            }
        }
        
        return subscriptionRenewalPairs;
    }
    
    /**
     * Sets the time to allow a notification registration entry before it expires.
     * The default is DurableConnector.DURABLE_SUBSCRIPTION_TTL.
     *  
     * @param timeout   Renewable period used to resubscribe to the server
     */
    public void setNotificationSubscriptionTimeout(long timeout)
    {
        m_notificationSubscriptionTimeout = timeout;
    }
    
    public long getNotificationSubscriptionTimeout()
    {
        return m_notificationSubscriptionTimeout;
    }

    /*
     * Listener implementation....
     */
    public void handleNotification(Notification notification, Object localHandback)
    {
        // Handbacks arrive in remote form; a handback prefixed with "\b\b" is reduced to the text
        // after its third '\b'.
        Object clientHandback = localHandback;
        String remoteHandback = null;
        Object tmpClientHandback = null;
        
        if (clientHandback instanceof String)
        {
            // Unwrap a handback of the form "\b\b..\b<handback>"
            if ((((String)clientHandback).charAt(0) == '\b') && (((String)clientHandback).charAt(1) == '\b'))
            {
                char[] c = ((String)clientHandback).toCharArray();
                
                // Example: "\b\bx\b42" unwraps to "42"; a value ending in '\b' or of length 4 or
                // less is kept whole.
                if (c.length > 4)
                {
                    if (c[c.length-1] == '\b')
                        ; // leave clienthandback as is
                    else
                    {                           
                        // The scan starts at index 3, skipping the two prefix characters and one
                        // more character.
                        int i = 3;
                        while ((i < c.length) && (c[i] != '\b'))
                            i++;
                        
                        if ((i < c.length) && (c[i] == '\b'))
                            clientHandback = String.valueOf(c, i + 1, c.length - i - 1);
                    }
                }
            }
        }
        
        synchronized (m_filterToRemoteHandbacks)
        {
            for (Iterator tmpClientHandbacks = m_LocalToRemoteHandbacks.entrySet().iterator(); tmpClientHandbacks.hasNext();)
            {
                Map.Entry entry = (Map.Entry)tmpClientHandbacks.next();
                Object opTmpClientHandback = entry.getValue();
                // Matches on the map values (remote handbacks) to recover the client handback that
                // was registered for them.
                if (opTmpClientHandback.equals(clientHandback))
                {
                    remoteHandback = (String)entry.getValue();
                    tmpClientHandback = entry.getKey();
                    break;
                }
            }
        }
        
        // Only pass on the notification if we have a non-stale (i.e. not unsubscribed) entry
        if (remoteHandback != null)
            m_listener.handleNotification(notification, tmpClientHandback);
    }

    void close()
    {
        if (m_filterToRemoteHandbacks != null)
        {
            synchronized (m_filterToRemoteHandbacks)
            {
                m_LocalToRemoteHandbacks.clear();
                m_filterToRemoteHandbacks.clear();
            }
        }
        
        // Throws NullPointerException on an instance built with the no-arg constructor.
        m_consumer.close();
    }
    
    /**
     * Returns the type of this listener.
     */
    public String getListenerType()
    {
        return "jmx";
    }
    
    public void handleNotification(INotification notification, Object handback)
    {
        handleNotification((Notification)notification, handback);
    }
    

    // @see Object#writeObject
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Only the four values written below are serialized; connector, listener, consumer and the
        // handback maps are not.
        out.writeInt(4); // number of elements
        
        // serialVersion
        out.writeUTF("serialVersion");
        out.writeObject(new Short(m_serialVersion));

        // destination
        out.writeUTF("destination");
        // An explicit m_destination is written in place of the connector's reply-to address.
        if (m_destination != null)
            out.writeObject(m_destination);
        else
            out.writeObject(m_connector.getReplyTo());

        // listenerHash
        out.writeUTF("listenerHash");
        // Zero means unset, so the object's own hashCode() is written instead.
        out.writeObject(new Integer(m_listenerHash==0? hashCode() : m_listenerHash));

        // notificationSubscriptionTimeout
        out.writeUTF("notificationSubscriptionTimeout");
        out.writeObject(new Long(m_notificationSubscriptionTimeout));
    }

    // @see Object#readObject
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // read in all values, segregated by name
        int count = in.readInt();
        HashMap p = new HashMap(count);
        for (int i = 0; i < count; i++)
        {
            String name = in.readUTF();
            Object value = in.readObject();
            
            p.put(name, value);
        }

        // populate class vars based on serialVersion
        short serialVersion = ((Short)p.get("serialVersion")).shortValue();
        switch (serialVersion)
        {
            default: // current version
                // Missing fields keep their defaults; a deserialized delegate has no connector or
                // listener.
                try {
                    m_destination = (String) p.get("destination");
                } catch (Exception ignored) {}
                try {
                    m_listenerHash = ((Integer) p.get("listenerHash")).intValue();
                } catch (Exception ignored) {}
                try {
                    m_notificationSubscriptionTimeout = ((Long) p.get("notificationSubscriptionTimeout")).longValue();
                } catch (Exception ignored) {}
        }
    }

}
