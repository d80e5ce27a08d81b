/*
 * Holds one batch of metrics of a single kind (normal, historical or aggregate) together with a
 * timestamp, and hands them out through the getter for that kind only. Each other getter throws.
 * Serialization writes a compact tagged format: a few header field ID/value pairs, then for each
 * metric a count of field ID/value pairs followed by those pairs. readObject parses the same IDs
 * and rebuilds the metrics through MetricsFactory. The two methods must agree on every field ID
 * and on the order of the values within a field.
 */
package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IAggregateMetric;
import com.bradetec.mf.common.metrics.IAggregateMetricsData;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IHistoricalMetricsData;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 *  Implementation of <code>IMetricsData</code>, <code>IHistoricalMetricsData</code> and
 *  <code>IAggregateMetricsData</code> interfaces. This class manages a set of metrics and provides
 *  accessors as described by the interfaces. Custom Java serialization keeps the number of bytes
 *  to transmit small.
 */

public final class MetricsData implements IMetricsData, IHistoricalMetricsData, IAggregateMetricsData, Serializable 
{
	/**
	 * Fixed serial identity: the class controls its own stream format through writeObject and
	 * readObject.
	 */
	private static final long serialVersionUID = 3480759768086297444L;
	
	////////////////////////////////////////////////////////////////////////
	//  Fields
	////////////////////////////////////////////////////////////////////////

	private static final short    m_serialVersion = 0;	// crude version control, not really used
	private static final short    NORMAL_TYPES    = 0;	// types of metrics in this class
	private static final short    HISTORICAL_TYPES = 1;
	private static final short 	  AGGREGATE_TYPES = 2;

	private              short    m_metricTypes   = NORMAL_TYPES;
	private              long     m_timestamp;
	private              Object[] m_metrics;		// IMetric, IHistoricalMetric or IAggregateMetric

	// Serialization field IDs
	private static final short    TIMESTAMP_FIELD 	   = 0;
	private static final short    TYPES_FIELD     	   = 1;
	private static final short    METRIC_COUNT    	   = 2;
	private static final short    ID_NAME_FIELD   	   = 3;
	private static final short    ID_HASH_FIELD   	   = 4;
	private static final short    VALUE_FIELD     	   = 5;
	private static final short    CURRENCY_FIELD  	   = 6;
	private static final short    SOURCE_FIELD    	   = 7;
	private static final short    SOURCES_FIELD   	   = 8;
	private static final short    TRIGGERED_ALERTS_FIELD   = 9;
	private static final short    VALUES_FIELD    		   = 10;
	
	////////////////////////////////////////////////////////////////////////
	//  Constructors
	////////////////////////////////////////////////////////////////////////

	/** Java Serialization required default constructor */
	public MetricsData()
		{ }

	/**
	 * Constructor with fields.
	 * @param _metrics    an array of metrics to be managed by this instance
	 * @param _timestamp  timestamp in milliseconds since 1970
	 */
	public MetricsData(
			IMetric[] _metrics,
			long      _timestamp)
	{
		if (_metrics == null)
			throw new IllegalArgumentException("Metrics array cannot be null.");
	
		// The kind is taken from the array's runtime type, not from its elements; a plain
		// IMetric[] holding historical metrics stays NORMAL_TYPES.
		if (_metrics instanceof IHistoricalMetric[])
			m_metricTypes = HISTORICAL_TYPES;
		else if (_metrics instanceof IAggregateMetric[])
				m_metricTypes = AGGREGATE_TYPES;

		m_timestamp = _timestamp;
		// The array is kept as given, so getMetrics returns this same array, while the historical
		// and aggregate getters return copies.
		m_metrics   = _metrics;
	}

	/**
	 * Constructor with fields.
	 * @param aggregateMetrics    an array of aggregate metrics to be managed by this instance
	 * @param _timestamp  timestamp in milliseconds since 1970 
	 */
	public MetricsData(
			IAggregateMetric[] aggregateMetrics,
			long      _timestamp)
	{
		if (aggregateMetrics == null)
			throw new IllegalArgumentException("Metrics array cannot be null.");
	
		m_metricTypes = AGGREGATE_TYPES;

		m_timestamp = _timestamp;
		m_metrics   = aggregateMetrics;
	}

	////////////////////////////////////////////////////////////////////////
	//  IMetricsData Implementation
	////////////////////////////////////////////////////////////////////////

	public long
	getCurrencyTimestamp()
	{
		// Only historical data refuses this; normal and aggregate data both return m_timestamp.
		if (m_metricTypes == HISTORICAL_TYPES)
			throw new IllegalStateException("Not supported for historic metrics.");

		return (m_timestamp);
	}


	public IMetric[]
	getMetrics()
	{
		if (m_metricTypes != NORMAL_TYPES)
			throw new IllegalStateException("Not supported for other than normal metrics.");

		return ((IMetric[])m_metrics);
	}

	////////////////////////////////////////////////////////////////////////
	//  IHistoricalMetrics Implementation
	////////////////////////////////////////////////////////////////////////

	public IHistoricalMetric[]
	getHistoricalMetrics()
	{
		if (m_metricTypes != HISTORICAL_TYPES)
			throw new IllegalStateException("Not supported for non-historic metrics.");

		// The copy gives the caller an array typed as IHistoricalMetric[] and keeps the stored
		// array from being changed through the result.
		IHistoricalMetric[] metrics = new IHistoricalMetric[m_metrics.length];
		System.arraycopy(m_metrics, 0, metrics, 0, m_metrics.length);
		
		return (metrics);
	}
	
	////////////////////////////////////////////////////////////////////////
	//  IAggregateMetrics Implementation
	////////////////////////////////////////////////////////////////////////

	public IAggregateMetric[] getAggregateMetrics()
	{
		if (m_metricTypes != AGGREGATE_TYPES)
			throw new IllegalStateException("Not supported for non-aggregate metrics.");
		
		IAggregateMetric[] metrics = new IAggregateMetric[m_metrics.length];
		System.arraycopy(m_metrics, 0, metrics, 0, m_metrics.length);
		
		return (metrics);
	}

	////////////////////////////////////////////////////////////////////////
	//  Java Serialization for efficiency
	////////////////////////////////////////////////////////////////////////
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		// readObject uses this count as its loop bound over header pairs, so it must match the
		// pairs written below (types, timestamp, metric count); the version short that follows is
		// not counted as a pair.
		oos.writeShort(3);   // Number of field ID:value pairs
		oos.writeShort(m_serialVersion);
		oos.writeShort(TYPES_FIELD);
		oos.writeShort(m_metricTypes);
		oos.writeShort(TIMESTAMP_FIELD);
		oos.writeLong(m_timestamp);

		// Write metric values
		oos.writeShort(METRIC_COUNT);
		oos.writeInt(m_metrics.length);
		for (int i=0; i<m_metrics.length; i++)
		{
			// Write metric details
			IMetricIdentity identity;
			if (m_metricTypes == AGGREGATE_TYPES)
			{
				identity = ((IAggregateMetric)m_metrics[i]).getMetricIdentity();
			}
			else
			{
				identity = ((IMetric)m_metrics[i]).getMetricIdentity();
			}
			// A hash of 0 is not written at all, and readObject then leaves hash at its default of
			// 0.
			long hash = ((MetricIdentity)identity).getHash(); 

			IAlert[] alerts = null;
			// The count must equal the pairs written for this metric: name, value(s) and currency
			// make 3, plus 1 for a non-zero hash, plus 1 for source or sources, plus 1 for alerts.
			// A historical metric with a hash and alerts gives 6; an aggregate metric with hash 0
			// gives 4.
			short    count = (hash == 0) ? (short)3 : (short)4;
			if (m_metricTypes > NORMAL_TYPES)
				++count;
			
			//handle presence of alerts on the this metrics
			if (m_metricTypes != AGGREGATE_TYPES)
			{
				alerts = ( ( IMetric ) m_metrics[ i ] ).getTriggeredAlerts();
				// A null alert array writes no field, while an empty array writes the field with
				// length 0.
				if ( alerts != null )
					++count;
			}
			oos.writeShort(count);

			// Metric ID components
			oos.writeShort(ID_NAME_FIELD);
			oos.writeObject(identity.getNameComponents());
			if (hash != 0)
			{
				oos.writeShort(ID_HASH_FIELD);
				oos.writeLong(hash);
			}

			// Metric value 
			if (m_metricTypes == AGGREGATE_TYPES)
			{
				// Aggregate values
				oos.writeShort(VALUES_FIELD);
				long[] values = ((IAggregateMetric) m_metrics[i]).getValues();
				// The length is written as a short because readObject sizes the values array with
				// readShort.
				oos.writeShort((short)values.length);
				for (int arrayIndex = 0; arrayIndex < values.length; arrayIndex++)
				{
					oos.writeLong(values[arrayIndex]);
				}
			}
			else
			{
				// Simple value
				oos.writeShort(VALUE_FIELD);
				oos.writeLong(((IMetric)m_metrics[i]).getValue());
			}
			
			// Metric currency timestamp
			oos.writeShort(CURRENCY_FIELD);
			if (m_metricTypes == AGGREGATE_TYPES)
				oos.writeLong(((IAggregateMetric)m_metrics[i]).getCurrencyTimestamp());
			else
				oos.writeLong(((IMetric)m_metrics[i]).getCurrencyTimestamp());
			
			if ( alerts != null )
			{
				// Metric triggered alerts detials
				oos.writeShort( TRIGGERED_ALERTS_FIELD );
				/*write triggered alerts length*/
				oos.writeInt( alerts.length );
				/*write the triggered alerts*/
				for ( int j=0; j < alerts.length ; j++)
				{
					// Each alert is written as its threshold followed by its high flag, the order
					// readObject reads them in.
					oos.writeLong( alerts[ j ].getThresholdValue());
					oos.writeBoolean(alerts[ j ].isHighThreshold());
				}//end for
			}/*if ( alerts != null )*/
			
			// Historical metric details
			if (m_metricTypes == HISTORICAL_TYPES)
			{
				oos.writeShort(SOURCE_FIELD);
				oos.writeUTF(((IHistoricalMetric)m_metrics[i]).getSource());
			}

			// Aggregate metric details
			if (m_metricTypes == AGGREGATE_TYPES)
			{
				// Aggregated sources
				oos.writeShort(SOURCES_FIELD);
				oos.writeObject(((IAggregateMetric)m_metrics[i]).getSources());
			}
		}//end for
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// The version only selects the switch below, which has just a default case, so every
		// version is parsed the same way.
		short fieldCount = ois.readShort();   // Number of field ID:value pairs
		short version    = ois.readShort();
		
		for (int i=0; i<fieldCount; i++)
		{
			short fieldId = ois.readShort();   // Read header field ID
			switch (version)
			{
				default:
					// Timestamp is tested on its own, outside the else-if chain; for that ID, the
					// TYPES and METRIC_COUNT tests fail, so nothing more is read.
					if (fieldId == TIMESTAMP_FIELD)
						m_timestamp = ois.readLong();
					if (fieldId == TYPES_FIELD)
						m_metricTypes = ois.readShort();
					else if (fieldId == METRIC_COUNT)
					{
						// Read metric values
						int metricCount = ois.readInt();
						// writeObject sends TYPES_FIELD before METRIC_COUNT, so m_metricTypes is
						// already set when it decides below how each metric is rebuilt.
						if (metricCount < 0)
							throw new InvalidObjectException("Invalid metric count: " + metricCount);
						if (m_metricTypes == AGGREGATE_TYPES)
						{
							// Aggregate metrics
						}
						ArrayList metrics = new ArrayList();
						for (int j=0; j<metricCount; j++)
						{
							// Read metric details
							String[] nameComponents = null;
							long     hash   = 0;
							long     value  = 0;
							long[]	 values = null;
							long     currencyTimestamp = 0;
							long[]	 tiggeredAlertThresholds = null;
							boolean[]	 tiggeredAlertIsHighThresholds = null;
							String   source = null;
							String[] sources = null;
							
							// Fields of a metric may come in any order. A field that is absent
							// keeps its default: hash 0, value 0, timestamp 0 and null arrays or
							// source.
							short    count  = ois.readShort();
							
							for (int arrayIndex = 0; arrayIndex < count; arrayIndex++)
							{
								fieldId = ois.readShort();   // Read value field ID
								if (fieldId == ID_NAME_FIELD)
								{
									// Metric ID components
									nameComponents = (String[])ois.readObject();
								}
								else if (fieldId == ID_HASH_FIELD)
									hash = ois.readLong();
								else if (fieldId == VALUE_FIELD)
									value = ois.readLong();
								else if (fieldId == VALUES_FIELD)
								{
									// Aggregate metric values
									values = new long[ois.readShort()];  
									for (int k=0; k<values.length; k++)
										values[k] = ois.readLong();
								}
								else if (fieldId == CURRENCY_FIELD)
									currencyTimestamp = ois.readLong();
								else if (fieldId == TRIGGERED_ALERTS_FIELD)
								{
									int nrAlerts = ois.readInt();
									// Thresholds and flags are read in pairs into two parallel
									// lists and then unboxed into arrays of equal length, indexed
									// together when the alerts are built.
									if (nrAlerts < 0)
										throw new InvalidObjectException("Invalid alert count: " + nrAlerts);
									ArrayList thresholds = new ArrayList();
									ArrayList isHighThresholds = new ArrayList();
									for (int k=0; k<nrAlerts; k++)
									{
										thresholds.add(Long.valueOf(ois.readLong()));
										isHighThresholds.add(Boolean.valueOf(ois.readBoolean()));
									}
									tiggeredAlertThresholds = new long[ thresholds.size() ];
									tiggeredAlertIsHighThresholds = new boolean[ isHighThresholds.size() ];
									for (int k=0; k<tiggeredAlertThresholds.length; k++)
									{
										tiggeredAlertThresholds[ k ]  = ((Long)thresholds.get(k)).longValue();
										tiggeredAlertIsHighThresholds[ k ] = ((Boolean)isHighThresholds.get(k)).booleanValue();
									}
								}
								else if (fieldId == SOURCE_FIELD)
									// Historical metric source
									source = ois.readUTF();
								else if (fieldId == SOURCES_FIELD)
									// Aggregate metric sources
									sources = (String[])ois.readObject();
							}
							
							// setHash is called even when no hash field was read, which sets it to
							// 0.
							IMetricIdentity identity = MetricsFactory.createMetricIdentity(nameComponents);
							((MetricIdentity)identity).setHash(hash);

							// Calculate desired metric type
							Object metric;
							// Aggregate metrics are built from sources and values. Others become a
							// plain metric that gets its alerts first and, when historical, is
							// then wrapped with its source.
							if (m_metricTypes == AGGREGATE_TYPES)
							{
								metric = MetricsFactory.createMetric(sources, identity, values, currencyTimestamp);
							}
							else
							{
								metric = MetricsFactory.createMetric(identity, value, currencyTimestamp);
								//set triggered alerts
								if (tiggeredAlertThresholds!= null )
								{
									IAlert [] alerts = new IAlert[tiggeredAlertThresholds.length];
									for (int k=0; k<tiggeredAlertThresholds.length; k++)
									{
										boolean isHAlert = tiggeredAlertIsHighThresholds[ k ];
										long thresholdVal = tiggeredAlertThresholds[ k ];

										alerts[ k ] = MetricsFactory.createAlert(identity, isHAlert, thresholdVal);
									}//end for									
									((Metric)metric).setTriggeredAlerts( alerts );
								}
								if (m_metricTypes == HISTORICAL_TYPES)
									metric = MetricsFactory.createMetric(source, (IMetric)metric);
							}
							metrics.add(metric);
						}
						// The stored array's runtime type is AggregateMetric[] or Metric[],
						// depending on the kind read from the stream.
						if (m_metricTypes == AGGREGATE_TYPES)
						{
							// Aggregate metrics
							m_metrics = metrics.toArray(new AggregateMetric[metrics.size()]);
						}
						else
							m_metrics = metrics.toArray(new Metric[metrics.size()]);
					}
					// Ends the default case for this header field; the outer loop then reads the
					// next header field ID.
					break;
			}//end switch
		}//end for
	}
}//end class
