package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;

/**
 * Standard statistic containing one counter type value, updated by a set of one or more statistic providers.
 *
 */
public class SampledStatistic extends Statistic implements ISampledStatistic
{
	////////////////////////////////////////////////////////////////////////
	//  Fields
	////////////////////////////////////////////////////////////////////////
	
	
	public IStatisticProvider[] m_providers;
	
	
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
	 * @param _providers           one or more statistic providers
	 */
	public SampledStatistic(short _updateMode, boolean _intervalMode, IStatisticProvider[] _providers)
	{
		super(_updateMode, _intervalMode);
		// Stored as given, not copied.
		m_providers = _providers;
	}
	
	////////////////////////////////////////////////////////////////////////
	//  ISampledStatistic Implementation
	////////////////////////////////////////////////////////////////////////

	/** Returns the statistic providers given at construction time. */
	public IStatisticProvider[] getStatisticProviders()
		{ return (m_providers); }

	/** Return a string representation of this statistic. */
	public String toString()
	{
		return ("SampledStatistic@" + Integer.toHexString(hashCode()) + ": name=" + m_name + ", updateMode=" + m_updateMode + ", intervalMode=" +
				m_intervalMode);
	}
}//end class
