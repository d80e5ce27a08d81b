/*
 * Gathers notifications into one serializable batch, together with the latest timestamp and a flag
 * saying whether more data remains. addNotification is the only way entries are added, and it
 * drops nulls and duplicates, so getNotifications returns each distinct notification once, in
 * insertion order.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.IMonitoredNotifications;
import com.bradetec.mf.common.runtime.INotification;

import java.io.Serializable;
import java.util.Vector;

public class MonitoredNotifications implements IMonitoredNotifications, Serializable 
	{
		private Vector m_notifications = new Vector();
		private long m_latestTimestamp;
		private boolean m_moreDataToRetrieve = false;
		private static final INotification[] EMPTY_NOTIFICATION_ARRAY = new INotification[0];
		
		public INotification[]	getNotifications()
		{
			return (INotification[]) m_notifications.toArray( EMPTY_NOTIFICATION_ARRAY );
		}
		
		public long getLatestTimestamp()
		{
			return m_latestTimestamp;
		}
	
		public boolean hasMoreDataToRetrieve()
		{
			return m_moreDataToRetrieve;
		}
		
		public void addNotification( INotification notification )
		{
			// contains scans the whole Vector with equals, so adding n notifications costs about
			// n*n/2 comparisons.
			if ( ( notification != null ) && ( !m_notifications.contains( notification ) ) )
			{
				m_notifications.add( notification );
			}
		}
		
		public void setLatestTimestamp( long latestTimestamp )
		{
			m_latestTimestamp = latestTimestamp;
		}
	
		public void setMoreDataToRetrieve( boolean moreData )
		{
			m_moreDataToRetrieve = moreData;
		}		
	}
