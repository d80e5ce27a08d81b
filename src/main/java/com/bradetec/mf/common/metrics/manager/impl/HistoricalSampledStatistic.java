package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalSampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;

/**
 *  Historical statistic derived from a set of one or more statistic providers.
 */
public class HistoricalSampledStatistic extends HistoricalStatistic implements IHistoricalSampledStatistic 
{
	////////////////////////////////////////////////////////////////////////
	//  Fields
	////////////////////////////////////////////////////////////////////////

	protected IStatisticProvider[] m_providers;

	////////////////////////////////////////////////////////////////////////
	//  Constructors
	////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor with all fields for the statistic. The value is updated as dictated by the
	 * <code>_updateMode</code>.
	 *
	 * @param _updateMode          how updates should be combined into the current value
	 * @param _intervalMode        if true, the last value is the delta over the last refresh cycle,
	 *                             otherwise the cumulative value
	 * @param _withUpdateCounts    if true, the update counts are also kept as history values
	 * @param _providers           one or more statistic providers
	 */
	public HistoricalSampledStatistic(short _updateMode, boolean _intervalMode, boolean _withUpdateCounts, IStatisticProvider[] _providers)
	{
		// Update counts are tracked by the superclass when requested; this class only adds the
		// providers.
		super(_updateMode, _intervalMode, _withUpdateCounts);
		// Stored as given, so later changes to the caller's array are visible through
		// getStatisticProviders.
		m_providers = _providers;
	}

	////////////////////////////////////////////////////////////////////////
	//  IHistoricalSampledStatistic Implementation
	////////////////////////////////////////////////////////////////////////

	public IStatisticProvider[] getStatisticProviders()
		{ return (m_providers); }

	/** Return a string representation of this statistic. */
	public String toString()
	{
		return ("HistoricalSampledStatistic@" + Integer.toHexString(hashCode()) + ": name=" + m_name + ", updateMode=" + m_updateMode + ", intervalMode=" +
				m_intervalMode);
	}
}//end class
