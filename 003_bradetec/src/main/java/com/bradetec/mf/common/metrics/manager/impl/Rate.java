/*
 * Turns a statistic into a rate: the total value is multiplied by m_factor and divided by the
 * elapsed time. For a historical statistic, the total is the sum of its history values. The
 * elapsed time is asked of the metrics manager for that many values. For any other statistic, the
 * total is its current value and the elapsed time runs from its last reset to its currency
 * timestamp. The manager is locked before the statistic in both branches, so the snapshot is taken
 * consistently.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Rate metric analyser.
 *
 */
public class Rate extends AbstractTimeBasedAnalyzer implements IMetricAnalyzer
{
	////////////////////////////////////////////////////////////////////////
	//  Fields
	////////////////////////////////////////////////////////////////////////

	protected long m_factor;
	boolean DEBUG = false;
	
	////////////////////////////////////////////////////////////////////////
	//  Constructors
	////////////////////////////////////////////////////////////////////////
	
	public Rate(MetricsManager _metricsManager, long _factor)
	{
		super(_metricsManager);
		// The factor scales the rate's unit and must be at least 1.
		if (_factor < 1)
			throw (new IllegalArgumentException("Factor cannot be less than 1"));
		m_factor = _factor;
	}

	////////////////////////////////////////////////////////////////////////
	//  IMetricAnalyser Implementation
	////////////////////////////////////////////////////////////////////////

	public long[] evaluateValue(IStatistic _statistic)
	{
		long elapsedTime = 0;
		// result[0] is the rate and result[1] is the statistic's currency timestamp; result[0]
		// stays 0 unless the elapsed time is positive.
		long[] result = new long[2];
		long totalValue = 0;

		if (_statistic instanceof IHistoricalStatistic)
		{
			// Compute sum of history values
			long[] lastValues = null;
			synchronized (m_metricsManager)   // We need a write synch to make estimate of value
			{
				synchronized (_statistic)
				{
					lastValues = ((IHistoricalStatistic)_statistic).getLastValues();
					result[1] = _statistic.getCurrencyTimestamp();
				}
				if (lastValues != null)
					elapsedTime = m_metricsManager.getElapsedCollectionTime(lastValues.length);
				if (DEBUG)
				{
					System.out.println("Computing " + this + " for historical statistic " + _statistic);
					((HistoricalStatistic)_statistic).printValues();
					System.out.println("Elapsed Time:");
					m_metricsManager.m_elapsedCollectionTimeStatistic.printValues();
				}
			}
			if (lastValues != null)
				for (int i = 0; i < lastValues.length; i++)
				{
					totalValue += lastValues[i];
				}
		}
		else
		{
			// For other types of Statistic use current value
			synchronized (m_metricsManager) // Get a snapshot of all values
			{
				synchronized (_statistic)
				{
					totalValue = _statistic.getCurrentValue();
					result[1] = _statistic.getCurrencyTimestamp();
					// A sampled statistic reports its refresh time, which is -1 before its first
					// refresh, so the difference is negative and no rate is computed; other
					// statistics report the current time.
					elapsedTime = result[1] - ((Statistic)_statistic).m_resetTimestamp;
				}
			}
		}
		if (elapsedTime > 0)
			result[0] = Math.round(((double)totalValue * m_factor) / elapsedTime);
		if (DEBUG)
			System.out.println(this + " for " + _statistic + " last value = " + totalValue + " elapsed = " + elapsedTime + " value = " + result[0]);
		return (result);
	}

	/** Return a string representation of this metric definition. */
	public String 
	toString()
		{ return ("Rate *" + m_factor); }

}//End class
