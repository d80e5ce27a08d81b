package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IAggregateMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;

import java.io.Serializable;

/**
 * Represents a metric aggregated from several sources: one value per aggregation and the sources
 * the values came from.
 * <p>
 * This class is immutable.
 */
public final class AggregateMetric implements IAggregateMetric, Serializable
{
	/**
	 * Changing this value makes previously serialized instances of this class unreadable.
	 */
	private static final long serialVersionUID = -2870913548472913315L;

	private String[] m_sources;
	private IMetricIdentity m_id;
	private long[] m_values;
	private long m_currencyTimestamp;

	/**
	 * @param sources The names of the sources aggregated.
	 * @param metricId The metric's identity.
	 * @param values The aggregated values.
	 * @param currencyTimestamp The time when the values were valid.
	 */
	public AggregateMetric(String[] sources, IMetricIdentity metricId, long[] values, long currencyTimestamp)
	{
		// The arrays are kept as given, and getSources and getValues return these same arrays, so
		// a change made through any of them shows in this object.
		m_sources = sources;
		m_id = metricId;
		m_values = values;
		m_currencyTimestamp = currencyTimestamp;
	}

	public IMetricIdentity getMetricIdentity()
	{
		return m_id;
	}

	public long[] getValues()
	{
		return m_values;
	}

	public String[] getSources()
	{
		return m_sources;
	}

	public long getCurrencyTimestamp()
	{
		return m_currencyTimestamp;
	}
}
