/*
 * Gathers historical metrics into one serializable batch, together with the latest timestamp and a
 * flag saying whether more data remains. addMetric skips nulls and metrics already held (by
 * equals), so the list keeps insertion order without duplicates.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.runtime.IMonitoredMetrics;

import java.io.Serializable;
import java.util.Vector;

public class MonitoredMetrics implements IMonitoredMetrics, Serializable 
	{
		private Vector m_metrics = new Vector();
		private long m_latestTimestamp;
		private boolean m_moreDataToRetrieve = false;
		private static final IHistoricalMetric[] EMPTY_METRIC_ARRAY = new IHistoricalMetric[0];
		
		public IHistoricalMetric[] getMetrics()
		{
			// Passing the shared zero-length array makes toArray build a new array of the right
			// size, so callers cannot change the stored list.
			return (IHistoricalMetric[]) m_metrics.toArray( EMPTY_METRIC_ARRAY );
		}
		
		public long getLatestTimestamp()
		{
			return m_latestTimestamp;
		}
	
		public boolean hasMoreDataToRetrieve()
		{
			return m_moreDataToRetrieve;
		}
		
		public void addMetric( IHistoricalMetric metric )
		{
			if ( ( metric != null ) && ( !m_metrics.contains( metric ) ) )
			{
				m_metrics.add( metric );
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
