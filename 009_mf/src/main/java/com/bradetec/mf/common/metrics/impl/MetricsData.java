/*
 * Wraps an array of metrics of one kind (normal, historical or aggregate) together with a
 * timestamp, and gives it its own binary serialized form. The kind is fixed when the object is
 * built and each getter checks it, throwing IllegalStateException for the wrong kind. writeObject
 * emits a header (top-level field count and serial version), three id/value pairs for kind,
 * timestamp and metric count, then for each metric an attribute count followed by id/value pairs
 * for only the fields present. readObject walks the same layout and rebuilds every metric through
 * MetricsFactory, so the kind must reach it before the count.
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
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds a set of metrics of one kind (normal, historical or aggregate)
 * together with a currency timestamp.
 */
public final class MetricsData implements IMetricsData, IHistoricalMetricsData, IAggregateMetricsData, Serializable
{
	
	private static final long serialVersionUID = 3480759768086297444L;
	/**
	 * Written right after the top-level field count; readObject reads it but sends every value
	 * through the same branch.
	 */
	private static final short m_serialVersion = 0;
	
	/**
	 * Kind codes held in m_metricTypes and written as a short; they decide which getter works and
	 * which per-metric fields are written.
	 */
	private static final short NORMAL_TYPES = 0;
	private static final short HISTORICAL_TYPES = 1;
	private static final short AGGREGATE_TYPES = 2;

    /**
     * Defaults to normal, so the no-argument constructor and arrays of neither subtype give normal
     * data.
     */
    private short m_metricTypes = NORMAL_TYPES;
	private long m_timestamp;
    /**
     * Typed as Object[] because it holds either IMetric-based or IAggregateMetric arrays; the kind
     * code says which cast is valid.
     */
    private Object[] m_metrics;

    public MetricsData()
    {
    }
    
	/**
	 * The kind comes from the runtime type of the array, not of its elements: an IMetric[] that
	 * happens to hold historical metrics is still treated as normal.
	 */
	public MetricsData(IMetric[] metrics, long timestamp)
	{
		if ( metrics == null )
			throw new IllegalArgumentException("Metrics array cannot be null.");
		
		// identify the metrics types
		if ( metrics instanceof IHistoricalMetric[] )
			m_metricTypes = HISTORICAL_TYPES;
		else if ( metrics instanceof IAggregateMetric[] )
			m_metricTypes = AGGREGATE_TYPES;
		
        m_timestamp = timestamp;
        // The caller's array is kept by reference, not copied, so later changes to it show
        // through.
        m_metrics = metrics;
    }
    
	public MetricsData(IAggregateMetric[] metrics, long timestamp)
	{
		if ( metrics == null )
			throw new IllegalArgumentException("Metrics array cannot be null.");
		
		// Always aggregate, whatever the runtime type of the array.
		m_metricTypes = AGGREGATE_TYPES;
        m_timestamp = timestamp;
        m_metrics = metrics;
    }
    
    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.IMetricsData#getCurrencyTimestamp()
     */
    public long getCurrencyTimestamp()
    {
		// Normal and aggregate data return the stored timestamp; historical data refuses it.
		if ( m_metricTypes == HISTORICAL_TYPES )
			throw new IllegalStateException("Not supported for historic metrics.");
		
        return m_timestamp;
    }
    
    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.IMetricsData#getMetrics()
     */
    public IMetric[] getMetrics()
    {
		if ( m_metricTypes != NORMAL_TYPES )
			throw new IllegalStateException("Not supported for other than normal metrics.");
		
        // Unlike the other two getters, this hands back the stored array itself, so a caller's
        // edits change this object.
        return (IMetric[])m_metrics;
    }

    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.IHistoricalMetricsData#getHistoricalMetrics()
     */
    public IHistoricalMetric[] getHistoricalMetrics()
    {
		if ( m_metricTypes != HISTORICAL_TYPES )
			throw new IllegalStateException("Not supported for non-historic metrics.");
		
        // getting a copy of the array in order to allow caller to trim entries
		IHistoricalMetric[] hmetrics = new IHistoricalMetric[m_metrics.length];
		// Copying into a fresh array gives a result whose runtime type is IHistoricalMetric[] even
		// when the stored array has another element class, as after deserialization.
		System.arraycopy(m_metrics, 0, hmetrics, 0, m_metrics.length);
        
        return hmetrics;
    }

    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.IAggregateMetricsData#getAggregateMetrics()
     */
    public IAggregateMetric[] getAggregateMetrics()
    {
		if ( m_metricTypes != AGGREGATE_TYPES )
			throw new IllegalStateException("Not supported for non-aggregate metrics.");
		
        // getting a copy of the array in order to allow caller to trim entries
        IAggregateMetric[] ametrics = new IAggregateMetric[m_metrics.length];
        System.arraycopy(m_metrics, 0, ametrics, 0, m_metrics.length);
        
        return ametrics;
    }

    /**
     * Ids written before each value: 0 to 2 tag top-level fields and 3 to 10 tag per-metric
     * fields; readObject dispatches on these numbers, so changing them breaks reading of existing
     * streams.
     */
    private static final short TIMESTAMP_FIELD = 0;
    private static final short TYPES_FIELD = 1;
    private static final short METRIC_COUNT = 2;
    
    private static final short ID_NAME_FIELD = 3;
    private static final short ID_HASH_FIELD = 4;
    private static final short VALUE_FIELD = 5;
    private static final short CURRENCY_FIELD = 6;
    private static final short SOURCE_FIELD = 7;
    private static final short SOURCES_FIELD = 8;
    private static final short TRIGGERED_ALERTS_FIELD = 9;
    private static final short VALUES_FIELD = 10;

    /**
     * Serialize out the metrics data
     * 
     * @param out
     * 		The stream to write to
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out)
    throws IOException
    {
        // number of top-level fields, followed by the serial version
        short attrCount = 3;
        // Header: the top-level field count (three), then the serial version, both as shorts.
        out.writeShort(attrCount);
        out.writeShort(m_serialVersion);
        
        // Kind is written before the count because readObject chooses the array class from
        // m_metricTypes when it reaches METRIC_COUNT.
        out.writeShort(TYPES_FIELD);
        out.writeShort(m_metricTypes);
        out.writeShort(TIMESTAMP_FIELD);
        out.writeLong(m_timestamp);
        out.writeShort(METRIC_COUNT);
        out.writeInt(m_metrics.length);

        // serialize each metric
        for ( int i=0; i < m_metrics.length; ++i)
        {
        	// Aggregate metrics are not read as IMetric, so the identity is fetched through the
        	// interface that matches the kind.
        	IMetricIdentity id = ((m_metricTypes == AGGREGATE_TYPES) ? 
                    	((IAggregateMetric)m_metrics[i]).getMetricIdentity() :
                    	((IMetric)m_metrics[i]).getMetricIdentity());
            // The cast needs the identity to be the concrete MetricIdentity; a hash of zero counts
            // as unset and is not written.
            long hash = ((MetricIdentity)id).getHash();
            
        	// serialize the metrics properties as field ID - value pairs
            attrCount = (short)((hash == 0) ? 3 : 4);
            
            // Count is name, value or values, and currency, plus the hash when non-zero, plus
            // source or sources for historical and aggregate kinds; e.g. a historical metric with
            // a hash and alerts gives 3+1+1+1 = 6.
            if ( m_metricTypes > NORMAL_TYPES )
                ++attrCount;
        	
        	// Only non-aggregate metrics carry triggered alerts; a null alert array adds no field,
        	// while an empty one still writes a count of zero.
        	IAlert[] alerts = null;
        	if ( m_metricTypes != AGGREGATE_TYPES )
        	{
        		alerts = ((IMetric)m_metrics[i]).getTriggeredAlerts();
        		if (alerts != null)
        			++attrCount;
        	}
    	
        	// Must equal the number of id/value pairs written below, since readObject loops
        	// exactly this many times for the metric.
        	out.writeShort(attrCount);
        	
        	// the name is always written, the hash only when it is set
        	out.writeShort(ID_NAME_FIELD);
        	out.writeObject(id.getNameComponents());
        	if ( hash != 0 )
        	{
        		out.writeShort(ID_HASH_FIELD);
        		out.writeLong(hash);
        	}
            
            if ( m_metricTypes == AGGREGATE_TYPES )
            {
                out.writeShort(VALUES_FIELD);
                long values[] = ((IAggregateMetric)m_metrics[i]).getValues();
                // Value count goes out as a short, then each value as a long.
                out.writeShort(values.length);
                for (int vi=0; vi < values.length; ++vi)
                    out.writeLong(values[vi]);
            }
            else
            {
                out.writeShort(VALUE_FIELD);
                out.writeLong(((IMetric)m_metrics[i]).getValue());
            }
        	
            out.writeShort(CURRENCY_FIELD);
        	out.writeLong( (m_metricTypes == AGGREGATE_TYPES) ? 
        			((IAggregateMetric)m_metrics[i]).getCurrencyTimestamp() :
        			((IMetric)m_metrics[i]).getCurrencyTimestamp());
        	
        	if ( alerts != null )
        	{
        		out.writeShort(TRIGGERED_ALERTS_FIELD);
        		// Alerts go as an int count, then for each a threshold long followed by a
        		// high-threshold boolean.
        		out.writeInt(alerts.length);
				for ( int j=0; j < alerts.length; ++j)
				{
                    out.writeLong(alerts[j].getThresholdValue());
                    out.writeBoolean(alerts[j].isHighThreshold());
				}
        	}
        	
			// A historical source is written with writeUTF; aggregate sources go as one serialized
			// object.
			if ( m_metricTypes == HISTORICAL_TYPES ) 
			{
                out.writeShort(SOURCE_FIELD);
				out.writeUTF(((IHistoricalMetric)m_metrics[i]).getSource());
			} 
			if ( m_metricTypes == AGGREGATE_TYPES ) 
			{
                out.writeShort(SOURCES_FIELD);
				out.writeObject(((IAggregateMetric)m_metrics[i]).getSources());
			}
        }
    }

    /**
     * De-serialize the metrics data
     * 
     * @param in
     * 		The stream to read from
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
        // the serial version is read but every version is handled the same way

        short attrCount = in.readShort();

        // deserialize only known classes' fields
        switch (in.readShort())
        {
            // Only a default branch exists, so every serial version is read with this layout.
            default:
            
                for ( int i=0; i < attrCount; ++i)
                {
                    short fieldID = in.readShort();
                    
                    // This test sits outside the else chain below, but id 0 matches none of those
                    // ids, so a timestamp field consumes exactly one long.
                    if (fieldID == TIMESTAMP_FIELD )
                        m_timestamp = in.readLong();
                    
                    if (fieldID == TYPES_FIELD )
                        m_metricTypes = in.readShort();
                    else
                    if (fieldID == METRIC_COUNT )
                    {
            	        // Element class follows m_metricTypes as read so far: AggregateMetric for
            	        // aggregate data, Metric for the other two kinds.
            	        int mcount = in.readInt();
                        
                        // Create the metrics array and populate it
                        if ( m_metricTypes == AGGREGATE_TYPES )
                            m_metrics = new AggregateMetric[mcount];
                        else
                            m_metrics = new Metric[mcount];

                        for ( int j=0; j < mcount; ++j )
                        {
                            
                            // Defaults stand when a field is absent; a missing hash stays zero,
                            // matching the writer's rule of omitting a zero hash.
                            String[] components = null;
                            long hash = 0L;
                            long value = 0L;
                            long values[] = null;
                            long currency = 0L;
                            long[] alertvals = null;
                            boolean[] alertlvls = null;
                            String source = null;
                            String[] sources = null;
                            
                            short metricAttrCount = in.readShort();

                            for ( int ai=0; ai < metricAttrCount; ++ai)
                            {
                                // Fields are accepted in any order; each branch must read the same
                                // value format the writer used for that id.
                                fieldID = in.readShort();
                                if (fieldID == ID_NAME_FIELD )
                                    components = (String[]) in.readObject();
                                else
                                if (fieldID == ID_HASH_FIELD )
                                    hash = in.readLong();
                                else
                                if (fieldID == VALUE_FIELD )
                                    value = in.readLong();
                                else
                                if (fieldID == VALUES_FIELD )
                                {
                                    // Value count is read as a short, mirroring the writer.
                                    values = new long[in.readShort()];
                                    for (int vi=0; vi < values.length; ++vi)
                                        values[vi] = in.readLong();
                                }
                                else
                                if (fieldID == CURRENCY_FIELD )
                                    currency = in.readLong();
                                else
                                if (fieldID == TRIGGERED_ALERTS_FIELD )
                                {
                                    int alertcount = in.readInt();
                                    alertvals = new long[alertcount];
                                    // Thresholds and high/low flags are kept in parallel arrays
                                    // indexed by alert position.
                                    alertlvls = new boolean[alertcount];
                                    for ( int aj=0; aj < alertcount; ++aj)
                                    {
                                        alertvals[aj] = in.readLong();
                                        alertlvls[aj] = in.readBoolean();
                                    }
                                }
                                else
                                if (fieldID == SOURCE_FIELD )
                                    source = in.readUTF();
                                else
                                if (fieldID == SOURCES_FIELD )
                                    sources = (String[]) in.readObject();

                            }

                            // Identity is rebuilt from the name components and its hash restored,
                            // zero when none was written.
                            IMetricIdentity mid = MetricsFactory.createMetricIdentity(components);
                            ((MetricIdentity)mid).setHash(hash);
                            
                            // Aggregate metrics are built from sources, identity, values and
                            // currency; the other kinds from identity, value and currency.
                            if ( m_metricTypes == AGGREGATE_TYPES )
                            {
                                // aggregate metric (sources, identity, values, currency)
                                m_metrics[j] = MetricsFactory.createMetric(
                                        sources, 
                                        mid,
                                        values, 
                                        currency
                                        );                                
                            } 
                            else 
                            {
                                // base metric (identity, value, currency) plus any triggered alerts
                                m_metrics[j] = MetricsFactory.createMetric(
                                        mid,
                                        value, 
                                        currency
                                        ); 

                                // Alerts are attached to the base Metric before any historical
                                // wrapping; createAlert takes the high-threshold flag before the
                                // threshold, the reverse of the stream order.
                                if ( alertvals != null )
                                {
                                    IAlert[] alerts = new IAlert[alertvals.length];        
									for ( int k=0; k < alertvals.length; ++k)
									{
										alerts[k] = MetricsFactory.createAlert(
												mid,
												alertlvls[k],
												alertvals[k]
												);        										
									}
									((Metric)m_metrics[j]).setTriggeredAlerts(alerts);
                                }

                                // For historical data the base metric is replaced by one that
                                // wraps it with its source.
                                if (m_metricTypes == HISTORICAL_TYPES)
                                {   
                                    // historical metric wraps the source and the base metric
                                    m_metrics[j] = MetricsFactory.createMetric(
                                            source,
                                            (IMetric)m_metrics[j]
                                            );
                                }
                            }
                            
                        }
                    }
                }
        }        
    }
    
}
