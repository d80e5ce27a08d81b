/*
 * Keeps a registry of subscribers per topic in which each subscription lapses unless renewed
 * within a fixed duration, plus a separate map from logical paths to subscriber names. subscribe
 * stamps the subscriber with the current time, both globally and under the topic, and tells the
 * persistence store only about subscribers it did not already hold. A thread started in the
 * constructor calls expire once per duration; expire drops stale entries and reports the
 * subscribers that went away to the store. Every method that touches the maps is either
 * synchronized on the registry or called only from one that is, so the thread and callers never
 * use the maps at once. close stops that thread.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.INamedPayload;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NameMapper;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
* Name (Topic) based subscriber registry.
*/
public class SubscriptionRegistry
{
    private static final boolean DEBUG = false;
    
    /**
     * Subscriber name to the Subscription of its most recent subscribe on any topic; a name stays
     * here, and counts as active, until that time is older than the duration.
     */
    private HashMap                 m_subscribers;
    /**
     * Topic to a HashMap of subscriber name to Subscription; each topic entry has its own time, so
     * a subscriber can lapse on one topic while a newer subscribe on another keeps it in
     * m_subscribers.
     */
    private HashMap                 m_topics;
    /**
     * Milliseconds, used both as the expirer's sleep interval and as the age past which an entry
     * is dropped.
     */
    private long                    m_subscriptionDuration;
    private Thread                  m_exiprator;
    /**
     * Volatile so the expirer thread sees close without holding the registry lock.
     */
    private volatile boolean        m_closed = false;
    /**
     * Told of a subscriber when it first enters m_subscribers, and of each batch that expire
     * removes.
     */
    private IPersistSubscribers     m_storage;
    // Container for logical subscriptions
    private LogicalSubscribersMap   m_logicalMap;
    
    /**
     * Topics starting with this prefix are never registered.
     */
    private static final String     MF_RUNTIME_PREFIX = "/_MFRuntime/";
    
    // main() for unit-testing
    public static void main(String[] args) throws Exception
    {
        // The first subscribe of each subscriber records it in the storage: here one that keeps
        // nothing.
        SubscriptionRegistry reg = new SubscriptionRegistry(40, new IPersistSubscribers()
        {
            public void addSubscriber(String subscriber) {}
            public void removeSubscribers(String[] subscribers) {}
            public String[] getCollectionSubscribers() { return IEmptyArray.EMPTY_STRING_ARRAY; }
        });
        
        // dummy subscriptions
        reg.subscribe("S1", "x");
        reg.subscribe("S2", "x");
        reg.subscribe("S3", "x");
        // dummy logical subscriptions
        String E1 = "/a1/b1/l1";
        String E2 = "/a1/b1/l2";
        String E3 = "/a1/b2/l3";
        
        // E1 holds S1 and S2, E2 holds S2 and E3 holds S3; all three paths lie under /a1, the path
        // renamed below.
        reg.addLogicalSubscriber(E1, "S1");
        reg.addLogicalSubscriber(E1, "S2");
        reg.addLogicalSubscriber(E2, "S2");
        reg.addLogicalSubscriber(E3, "S3");
               
        String oldEr = "/a1";
        String newEr = "/x1";
       
        System.out.println();
        System.out.println("Interested in " + oldEr + " to " + newEr + " renaming:");
        
        // The printed set keeps only names still in m_subscribers, so with a 40 ms duration a
        // subscriber the expirer has already dropped is left out.
        HashSet interestedSubs = reg.renameLogicalPath(oldEr, newEr);       
        
        for (Iterator it = interestedSubs.iterator(); it.hasNext(); )
        {
            System.out.println(it.next());
        }
        reg.close();
    }
    
    /**
     * Starts the expirer at once, so the registry must be closed to let that thread end.
     */
    SubscriptionRegistry(long subscriptionDuration, IPersistSubscribers storage)
    {
        m_subscriptionDuration = subscriptionDuration;
        m_subscribers = new HashMap();
        m_topics = new HashMap();
        m_storage = storage;
        m_logicalMap = new LogicalSubscribersMap();
        m_exiprator = new Thread("DIRECTORY SERVICE - Subscription Expirer")
                {
                    public void run() 
                    {
                        while (!m_closed)
                        {
                            try
                            {
                                Thread.sleep(m_subscriptionDuration);
                            }
                            catch (InterruptedException e)
                            {
                                // ignore
                            }
                            // An interrupt from close ends the sleep early, and this check keeps
                            // expire from running once the registry is closed.
                            if (!m_closed)
                            {
                                expire();
                            }
                        }
                    }
                };
        m_exiprator.start();
    }
    
    // Wraps LogicalSubscribersMap methods
    synchronized void addLogicalSubscriber(String path, String subscriber)
    {
        // The registry lock taken by these wrappers is the only guard on the logical map, which
        // has no locking of its own.
        m_logicalMap.addSubscriber(path, subscriber);
    }
    
    synchronized void deleteLogicalPath(String path)
    {
        m_logicalMap.removePath(path);
    }
    
    synchronized HashSet renameLogicalPath(String oldPath, String newPath)
    {
        // get all interested subs
        HashSet interestedSubscribes = m_logicalMap.rename(oldPath, newPath);
        // A null from the logical map becomes an empty set, so callers never get null. The set is
        // built afresh by rename, so trimming it below leaves the stored path sets untouched.
        if (interestedSubscribes == null)
        {
            return new HashSet();    
        }
        // keep only active subscribers
        interestedSubscribes.retainAll(m_subscribers.keySet());
        return interestedSubscribes;
    }
    
    synchronized void close()
    {
        // m_closed is set before the interrupt so the woken thread sees it and leaves its loop.
        m_closed = true;
        m_exiprator.interrupt();
    }
    
    synchronized void subscribe(String subscriber, String topic)
    {
        // Storage is told only when the subscriber had no entry in m_subscribers, as on a first
        // subscribe or one after it expired; a renewal only refreshes the times.
        if (subscribeInternal(subscriber, topic))
        {
            m_storage.addSubscriber(subscriber);
        }
    }
    
    synchronized void subscribe(String subscriber, String[] topics)
    {
        // Only the first topic can report a new subscriber, because that call puts the subscriber
        // into m_subscribers; the flag makes storage hear of it once per call.
        boolean subscribersListChanged = false;
        for (int i =  0; i < topics.length; i++)
        {
            if (subscribeInternal(subscriber, topics[i]))
            {
                subscribersListChanged = true;
            }
        }
        if (subscribersListChanged)
        {
            m_storage.addSubscriber(subscriber);
        }
    }
    
    private boolean subscribeInternal(String subscriber, String topic)
    {
        // Returns false without touching either map, so runtime-prefixed topics neither renew a
        // subscriber nor reach storage.
        if (topic.startsWith(MF_RUNTIME_PREFIX))
        {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        // One Subscription with the current time is shared by the global entry and this topic's
        // entry, and it replaces any older one in both.
        Subscription subscription = new Subscription(subscriber, currentTime);
        Object oldSubscription = m_subscribers.put(subscriber, subscription);
        HashMap topicSubscribers = (HashMap)m_topics.get(topic);
        if (topicSubscribers == null)
        {
            topicSubscribers = new HashMap();
            m_topics.put(topic, topicSubscribers);
        }
        topicSubscribers.remove(subscriber);
        topicSubscribers.put(subscriber, subscription);
        // True only when the subscriber had no entry before this call.
        return oldSubscription == null;
    }
    
    synchronized String[] getSubscribers(String topic)
    {
        HashMap topicSubscribers = (HashMap)m_topics.get(topic);
        // An unknown topic, including one that expire emptied and removed, yields the shared empty
        // array.
        if (null == topicSubscribers)
        {
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        // toArray with a zero-length array allocates a new String[] of the right size, so the
        // caller gets its own array of the keys.
        return (String[])topicSubscribers.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }
    
    synchronized String[] getSubscribers()
    {
        return (String[])m_subscribers.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }
    
    synchronized void expire()
    {
        // Cutoff time: with a duration of 40 and now at 1000 it is 960, so an entry stamped 950 is
        // removed and one stamped 960 stays.
        long expiredSubscriptionTime = System.currentTimeMillis() - m_subscriptionDuration;
        for (Iterator topicEntryIterator = m_topics.entrySet().iterator(); topicEntryIterator.hasNext();)
        {
            Map.Entry topicEntry = (Map.Entry)topicEntryIterator.next();
            HashMap subscriptions = (HashMap)topicEntry.getValue();
            // Entries are removed through the iterator, which lets the loop drop them while
            // iterating the HashMap without ConcurrentModificationException.
            for (Iterator subscriptionsEntryIterator = subscriptions.entrySet().iterator(); subscriptionsEntryIterator.hasNext();)
            {
                Map.Entry subscriptionEntry = (Map.Entry)subscriptionsEntryIterator.next();
                Subscription subscription = (Subscription)subscriptionEntry.getValue();
                if (subscription.m_subscriptionTime < expiredSubscriptionTime)
                {
                    subscriptionsEntryIterator.remove();
                }
            }
            // Topics left with no subscribers are removed, so m_topics holds only topics that
            // still have subscribers.
            if (subscriptions.isEmpty())
            {
                topicEntryIterator.remove();
            }
        }
        // Names are collected so the storage gets one batch call, and no call when nothing
        // expired.
        ArrayList expiredSubscribers = new ArrayList();
        for (Iterator subscriptionEntryIterator = m_subscribers.entrySet().iterator(); subscriptionEntryIterator.hasNext();)
        {
            Map.Entry subscriptionEntry = (Map.Entry)subscriptionEntryIterator.next();
            Subscription subscription = (Subscription)subscriptionEntry.getValue();
            if (subscription.m_subscriptionTime < expiredSubscriptionTime)
            {
                subscriptionEntryIterator.remove();
                expiredSubscribers.add(subscriptionEntry.getKey());
            }
        }
        if (!expiredSubscribers.isEmpty())
        {
            m_storage.removeSubscribers((String[])expiredSubscribers.toArray(IEmptyArray.EMPTY_STRING_ARRAY));
        }
    }
    
    /**
     * Records who subscribed and when; m_subscriptionTime alone decides expiry.
     */
    private class Subscription
    {
        private String m_subscriber;
        private long m_subscriptionTime;
        Subscription(String subscriber, long time)
        {
            m_subscriber = subscriber;
            m_subscriptionTime = time;
        }
    }
    
    /**
     * Maps logical paths, as EntityName keys in a NameMapper, to HashSets of subscriber names.
     */
    private class LogicalSubscribersMap
    {
        private NameMapper m_map;
        
        LogicalSubscribersMap()
        {
            m_map = new NameMapper();        
        }
        
        // Appends subscriber to the list
        // Logical path is represented as "/a/b/c/" ...
        // Does not check, if it is really a logical path
        void addSubscriber(String path, String subscriber)
        {
            EntityName pathE = getEntityName(path);
            
            // Get from map
            HashSet subscribers = (HashSet) m_map.get(pathE);
            
            // set if does not exist
            if (subscribers == null)
            {
                subscribers = new HashSet();
            }
            
            // Adding a name already in the set has no effect. Setting the set back stores it for a
            // new path; for an existing path it stores the same set already changed in place.
            subscribers.add(subscriber);
            
            m_map.set(pathE, subscribers);
        }
        
        void removePath(String path)
        {
            m_map.remove(getEntityName(path));
        }
        
        // returns set of ALL Subscribers, registered for Path and all child paths
        HashSet rename(String oldPath, String newPath)
        {
            // Each entry the mapper returns carries a HashSet stored by addSubscriber, and their
            // union is copied into a new set.
            INamedPayload[] list = m_map.rename(getEntityName(oldPath), getEntityName(newPath));
            
            // A null from the mapper passes through as null, which renameLogicalPath turns into an
            // empty set.
            if (list == null) 
            {
                return null;
            }
            
            HashSet allSubscribersSet = new HashSet();
            
            for(int i = 0; i < list.length; i++)
            {
                allSubscribersSet.addAll((HashSet)list[i].getPayload());
            }
                    
            return allSubscribersSet;
        }
        
        private EntityName getEntityName(String path)
        {
            try
            {
                // A ConfigException from the path is rethrown unchecked, carrying only its text,
                // so callers need no throws clause.
                return new EntityName(path);
            }
            catch (ConfigException e)
            {
                throw new RuntimeException(e.toString());
            }
        }
    }
}
