/*
 * Accumulates notifications for one monitoring result, with the latest timestamp and a flag
 * telling the caller whether more data remains to fetch. addNotification and the setters fill it;
 * the getters read it back.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.IMonitoredNotifications;
import com.bradetec.mf.common.runtime.INotification;

import java.io.Serializable;
import java.util.Vector;

/**
 * Implements the @class(IMonitoredNotifications) interface.
 */
public class MonitoredNotifications implements IMonitoredNotifications, Serializable
{
	private Vector m_notifications = new Vector();
	private long m_latestTimestamp;
	private boolean m_moreDataToRetrieve = false;

	/*
	 * (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.IMonitoredNotifications#getNotifications()
	 */
	public INotification[] getNotifications() 
	{
		// Passing the shared zero-length array makes toArray return a new INotification[] sized to
		// the current contents on each call, so callers cannot alter the stored list.
		return (INotification[]) m_notifications.toArray( EMPTY_NOTIFICATION_ARRAY );
	}

	/*
	 * (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.IMonitoredNotifications#getLatestTimestamp()
	 */
	public long getLatestTimestamp() 
	{
		return m_latestTimestamp;
	}

	/*
	 * (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.IMonitoredNotifications#hasMoreDataToRetrieve()
	 */
	public boolean hasMoreDataToRetrieve() 
	{
		return m_moreDataToRetrieve;
	}

	public void addNotification(INotification notification)
	{
		// Nulls and notifications already present by equals are dropped, so each distinct
		// notification appears once, in insertion order.
		if ( notification == null || m_notifications.contains(notification) )
			return;

		m_notifications.add(notification);
	}

	public void setLatestTimestamp(long timestamp)
	{
		m_latestTimestamp = timestamp;
	}

	public void setMoreDataToRetrieve(boolean moreData)
	{
		m_moreDataToRetrieve = moreData;
	}

	// empty notifications array
	private static final INotification[] EMPTY_NOTIFICATION_ARRAY = new INotification[0];
}
