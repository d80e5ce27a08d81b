package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * Represents a metric value at a point in time, with the alerts the value triggered.
 */
public class Metric implements IMetric, Serializable
{
	private static final long serialVersionUID = 4393562101749367823L;

	IMetricIdentity m_id;
	long m_value;
	long m_currencyTimestamp;
	/**
	 * Null until setTriggeredAlerts is called, and getTriggeredAlerts returns it as is.
	 */
	private IAlert[] m_triggeredAlerts;

	/**
	 * Default constructor for serialization purposes.
	 */
	Metric()
	{
	}

	/**
	 * @param metricId The metric's identity.
	 * @param value The value of the metric.
	 * @param currencyTimestamp The time when the value was measured.
	 */
	public Metric(IMetricIdentity metricId, long value, long currencyTimestamp)
	{
		// The identity is stored by reference, not copied.
		m_id = metricId;
		m_value = value;
		m_currencyTimestamp = currencyTimestamp;
	}

	public IMetricIdentity getMetricIdentity()
	{
		return m_id;
	}

	public long getValue()
	{
		return m_value;
	}

	public long getCurrencyTimestamp()
	{
		return m_currencyTimestamp;
	}

	/**
	 * @return the currency timestamp formatted in the default locale, full date and time styles.
	 */
	public String getLocalizedTimestamp()
	{
		// The timestamp is read as milliseconds since the epoch and shown in the default time
		// zone. A new formatter is created on each call.
		return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date(m_currencyTimestamp));
	}

	public IAlert[] getTriggeredAlerts()
	{
		return m_triggeredAlerts;
	}

	/**
	 * @param alerts The alerts the value triggered, or null for none.
	 */
	public void setTriggeredAlerts(IAlert[] alerts)
	{
		m_triggeredAlerts = alerts;
	}

	public String toString()
	{
		return "Metric: id = " + m_id + " value = " + m_value + " timestamp = " + m_currencyTimestamp;
	}
}
