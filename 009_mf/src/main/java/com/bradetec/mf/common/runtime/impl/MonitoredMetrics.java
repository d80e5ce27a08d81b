/*
 * Accumulates historical metrics for one monitoring result, with the latest timestamp and a flag
 * telling the caller whether more data remains to fetch. addMetric and the setters fill it; the
 * getters read it back.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.runtime.IMonitoredMetrics;

import java.io.Serializable;
import java.util.Vector;

/**
 * Implements the @class(IMonitoredMetrics) interface.
 */
public class MonitoredMetrics implements IMonitoredMetrics, Serializable
{
	private Vector m_metrics = new Vector();
	private long m_latestTimestamp;
	private boolean m_moreDataToRetrieve = false;

	/*
	 * (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.IMonitoredMetrics#getMetrics()
	 */
	public IHistoricalMetric[] getMetrics() 
	{
		// Passing the shared zero-length array makes toArray return a new IHistoricalMetric[]
		// sized to the current contents on each call.
		return (IHistoricalMetric[]) m_metrics.toArray( EMPTY_METRIC_ARRAY );
	}

	/*
	 * (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.IMonitoredMetrics#getLatestTimestamp()
	 */
	public long getLatestTimestamp() 
	{
		return m_latestTimestamp;
	}

	/*
	 * (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.IMonitoredMetrics#hasMoreDataToRetrieve()
	 */
	public boolean hasMoreDataToRetrieve() 
	{
		return m_moreDataToRetrieve;
	}

	public void addMetric(IHistoricalMetric metric)
	{
		// Nulls and metrics already present by equals are dropped, so each distinct metric appears
		// once, in insertion order.
		if ( metric == null || m_metrics.contains(metric) )
			return;

		m_metrics.add(metric);
	}

	public void setLatestTimestamp(long timestamp)
	{
		m_latestTimestamp = timestamp;
	}

	public void setMoreDataToRetrieve(boolean moreData)
	{
		m_moreDataToRetrieve = moreData;
	}

	// empty metrics array
	private static final IHistoricalMetric[] EMPTY_METRIC_ARRAY = new IHistoricalMetric[0];
}
