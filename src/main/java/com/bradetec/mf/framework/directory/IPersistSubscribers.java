package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * Keeps the names of the containers that subscribed to directory service collections, so that
 * they can be told of a restart.
 */
public interface IPersistSubscribers
{
    /**
     * SubscriptionRegistry calls this once per subscriber that is new to it, not on each refresh.
     */
    public void addSubscriber(String subscriber);

    /**
     * Called with the names of subscribers whose subscriptions have just expired.
     */
    public void removeSubscribers(String[] subscribers);

    public String[] getCollectionSubscribers() throws DirectoryServiceException;
}
