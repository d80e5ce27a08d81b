package com.bradetec.mf.common.metrics;

import com.bradetec.mf.common.metrics.impl.AggregateMetric;
import com.bradetec.mf.common.metrics.impl.Alert;
import com.bradetec.mf.common.metrics.impl.HistoricalMetric;
import com.bradetec.mf.common.metrics.impl.Metric;
import com.bradetec.mf.common.metrics.impl.MetricIdentity;
import com.bradetec.mf.common.metrics.impl.MetricInfo;
import com.bradetec.mf.common.metrics.impl.MetricsData;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Provides methods for creating IMetricIdentity, IMetric and several other classes
 * that represent metrics or metric data.
 * 
 */
public final class MetricsFactory
{	
	/**
	 * @param nameComponents Array of strings denoting the individual components (dot-delimited) of a metric's name.
	 * @return An object that represents the metric's identity -- its hierarchical name composed of separate components.
	 */
	public static IMetricIdentity createMetricIdentity(String [] nameComponents)
	{
		return new MetricIdentity(nameComponents);
	}
	
	/**
	 * @param parentId A metric identifier that represents the current metric's parent's identifier.
	 * @param childName A String representing the individual name component (dot-delimited) of the current metric.
	 * @return An object that represents the _child_ metric's identity -- its hierarchical name composed of its parent's components and the added _current_ child.
	 */
	public static IMetricIdentity createMetricIdentity(IMetricIdentity parentId, String childName)
	{
		// The parent's components are copied into a new array one longer, so the parent identity's
		// array is left untouched. For example, parent {"a","b"} plus child "c" gives
		// {"a","b","c"}.
		String [] parts = parentId.getNameComponents();
		String [] totals = new String[parts.length+1];
		System.arraycopy(parts, 0, totals, 0, parts.length);
		totals[totals.length-1] = childName;
		return createMetricIdentity(totals);
	}

    /**
     * <b>NOTE:</b> Avoid creating metric identities from a string -- splitting at the period is
     * expensive.
     * 
     * @param dottedName String representation of a metric's absolute, hierarchical name -- the individual components of the name are delimited by a period (.).
     * @return An object that represents the metric's identity -- its hierarchical name composed of separate components.
     */
    public static IMetricIdentity createMetricIdentity(String dottedName)
    {
        ArrayList names = new ArrayList();
        // Delimiters are returned as tokens so that "." and "%" can be told apart from name text;
        // "%" escapes the token that follows it.
        StringTokenizer tokenizer = new StringTokenizer(dottedName, ".%", true);
        String nextName = null;
        while( tokenizer.hasMoreTokens() )
        {
            String next = tokenizer.nextToken();
            if( next.equals(".") )
            {
                // A dot with no pending name adds an empty component, so "a..b" yields
                // {"a","","b"} and a leading dot yields a leading "".
                if( null == nextName )
                {
                    names.add("");
                }
                else
                {
                    names.add(nextName);
                    nextName = null;
                }
            }
            else if( next.equals("%") )
            {
                // escape character: the following token is taken literally
                if( null == nextName )
                {
                    // A trailing "%" with nothing after it makes nextToken throw
                    // NoSuchElementException.
                    nextName = tokenizer.nextToken(); 
                }
                else
                {
                    // Escaped text is appended to the pending component, so "a%.b.c" yields
                    // {"a.b","c"}.
                    nextName = nextName + tokenizer.nextToken(); 
                }
            }
            else
            {
                if( null == nextName )
                {
                    nextName = next;
                }
                else
                {
                    nextName = nextName + next;
                }
            }
        }
        // A trailing dot adds no empty last component, since nextName is null by then; "a.b."
        // yields {"a","b"}.
        if( null != nextName )
        {
            names.add(nextName);
        }            
        // An empty or all-dot-free empty string gives an identity with zero components.
        return createMetricIdentity((String[])names.toArray(IEmptyArray.EMPTY_STRING_ARRAY));
    }

	/**
	 * @param metricId The metric's unique name -- its hierarchical name broken down into separate components (delimited by .).
	 * @param value The current value of the metric.
	 * @param currencyTimestamp The time when the measurement of the metric was taken.
	 * @return A representation of a metric that contains the metric's identifier, value, and measurement's time.
	 */
	public static IMetric createMetric(IMetricIdentity metricId, long value, long currencyTimestamp)
	{
		return new Metric(metricId, value, currencyTimestamp);
	}

	/**
	 * @param source The name of the source agent of the metric. The managed container is not included in the name.
	 * @param metric An instance of a metric.
	 * @return An object that represents a metric's value and a System.currentTimeMillis currency time composite.
	 */
	public static IHistoricalMetric createMetric(String source, IMetric metric)
	{
		// Only the identity, value and timestamp are taken from the metric; the source is added
		// alongside them.
		return new HistoricalMetric(source, metric.getMetricIdentity(), metric.getValue(), metric.getCurrencyTimestamp());
	}

	/**
	 * @param histMetricValues An array of individual metric values,<br>
	 * such as minima, maxima, and averages.<br>
	 * Each index of the array represents a different type of statistical value.<br>
	 * See <code>{@link com.bradetec.mf.common.metrics.IAggregateMetric}.VALUE_INDEX_*</code>.
	 * @param histMetricInfo The aggregate metric's identity.
	 * @param histMetricSnapshot A snapshot of the metric's value within the aggregation period.
	 * @param currencyTimestamp The time when the measurement of the metric was taken.
	 * @return An object that represents a metric's aggregation - 1 to many statistical values
	 * gathered over a period of time.
	 */
	public static IAggregateMetric createMetric(String[] histMetricValues, IMetricIdentity histMetricInfo, long[] histMetricSnapshot, long currencyTimestamp)
	{
		return new AggregateMetric(histMetricValues, histMetricInfo, histMetricSnapshot, currencyTimestamp);
	}

	/**
	 * @param id The metric's unique, hierarchical identifier.
	 * @param type An integer representing the type of value returned by the metric.
	 * @param description Textual information describing the metric.
	 * @param extendedData A place for extended metric attributes -- the format of this attribute is opaque to the metrics framework, it simply makes it available.
	 * @param isInstancePrivate Indicates whether the metric is hierarchically under an instance name.
	 * @param dynamic Indicates whether the metric supports dynamic creation/configuration of threshold alerts, or dynamic attachment/detachment from various listeners.
         * @param supportHiAlerts Indicates whether HIGH_ALERTs can be created for this Metric.
         * @param supportLoAlerts Indicates whether LOW_ALERTs can be created for this Metric.
         * @param units Textual measurement information (e.g. "ms").
         * @return An instance of a metric's meta data -- its identity, type, description, and additional properties.
	 */
	
	public static IMetricInfo createMetricInfo(IMetricIdentity id,
									short type, String description, String extendedData, 
									boolean isInstancePrivate, boolean dynamic,
                                    boolean supportHiAlerts, boolean supportLoAlerts, String units )
	{
		return new MetricInfo(id, type, description,
							extendedData, isInstancePrivate, dynamic, 
                            supportHiAlerts, supportLoAlerts, units );
	}
     

	/**
	 * @param id The metric's unique, hierarchical identifier.
	 * @param type An integer representing the type of value returned by the metric.
	 * @param description Textual information describing the metric.
	 * @param extendedData A place for extended metric attributes -- the format of this attribute is opaque to the metrics framework, it simply makes it available.
	 * @param isInstancePrivate Indicates whether the metric is hierarchically under an instance name.
	 * @param dynamic Indicates whether the metric supports dynamic creation/configuration of threshold alerts, or dynamic attachment/detachment from various listeners.
     * @return An instance of a metric's meta data -- its identity, type, description, and additional properties.
	 */
	
	public static IMetricInfo createMetricInfo(IMetricIdentity id,
									short type, String description, String extendedData, 
									boolean isInstancePrivate, boolean dynamic )
	{
            return createMetricInfo(id,type,description,extendedData,isInstancePrivate, dynamic, false, false, null );
	}

	/**
	 * @param metricValues The set of metric values to be associated together.
	 * @param timestamp A timestamp representing when values were acquired.
     * @return  An object representing a set of Metric objects that have the same timestamp.
     * This object is immutable and is used, for example, to represent a snapshot of values
	 * being requested from an MBean's attributes.
	 */
	public static IMetricsData createMetricsData(IMetric[] metricValues, long timestamp)
	{
		return new MetricsData(metricValues, timestamp);
	}

	/**
	 * @param metricValues The set of metric values to be associated together.
	 * @param timestamp A timestamp representing when values were acquired.
     * @return an object representing a set of histograms
     * objects that have the same timestamp.
     * This object is immutable and is used, for example, to represent a snapshot of values
	 * being requested from an MBean's attributes.
	 */
	public static IAggregateMetricsData createMetricsData(IAggregateMetric[] metricValues, long timestamp)
	{
		return new MetricsData(metricValues, timestamp);
	}

	/**
	 *  This method creates a new instance of <code>Alert</code>s.
	 * @param hiLoThreshold represents HIGH/LOW AT which this event is triggered.
	 */
	public static IAlert createAlert(IMetricIdentity metricId, boolean hiLoThreshold, long threshold)
	{
        // Null is rejected here so that an Alert always has an identity; its toString, equals and
        // serialization dereference it.
        if( metricId == null )
        {
            throw new IllegalArgumentException( "Metric identity cannot be null" );
        }
		return new Alert(metricId, hiLoThreshold, threshold);
	}

	/**
	 *  This method creates the alert of a metric instance for an alert enabled on its pattern.
	 */
	public static IAlert createAlertWithParent(IMetricIdentity metricId, IAlert parent)
	{
		return new Alert(metricId, parent);
	}

	/**
	 *  This method creates a new instance of <code>Alert</code>s.
	 * @param thresholdTxt A comma-separated list of threshold values; values that cannot be decoded are skipped.
	 */
	public static IAlert[] createAlerts(IMetricIdentity metricId, boolean hiLoThreshold, String thresholdTxt)
	{
        if( metricId == null )
        {
            throw new IllegalArgumentException( "Metric identity cannot be null" );
        }

		ArrayList alerts = new ArrayList();
		// A null text yields an empty array rather than null.
		if (thresholdTxt != null)
		{
			// Each piece is parsed with Long.decode, so "0x10" and "#10" are accepted as hex and
			// "010" as octal; surrounding spaces make a piece fail to parse and it is dropped.
			String[] alertValues = thresholdTxt.split(",");
			for (int s = 0; s < alertValues.length; s++)
			{
				try
				{
					Long threshold = Long.decode(alertValues[s]);
					IAlert alert = createAlert(metricId, hiLoThreshold, threshold.longValue());
					alerts.add(alert);
				}
				catch (NumberFormatException e)
				{
					// just skip this one
				}
			}
		}
		// The result keeps the order of the input values and may be empty when none decoded.
		IAlert as[] = new IAlert[alerts.size()];
		as = (IAlert[])alerts.toArray(as);
		return as;
	}
}
