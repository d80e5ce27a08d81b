/*
 * Turns historical metrics and notifications into one line of text made of key=value pairs joined
 * by a delimiter chosen per instance. getInstance, the only way to get an instance, caches one
 * formatter per delimiter string in a shared static map. For notifications it adds the JMX source
 * and userData when the object is also a javax.management.Notification, then appends every
 * attribute. Array values are bracketed and joined by a second delimiter that differs from a comma
 * main delimiter.
 */
package com.bradetec.mf.framework.logger;

import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.runtime.INotification;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

import javax.management.Notification;

/**
 * LogFormatter that uses name/value schema separated by a delimiter
 */
class DelimitedTextLogFormatter implements LogFormatter
{
	private static final String ARRAY_DELIMITER = ","; 
	private static final String ARRAY_DELIMITER_ALTERNATIVE = ";"; 

	/**
	 * Cache keyed by delimiter string; it is only read or written inside the synchronized block of
	 * getInstance.
	 */
	private static Map formatters = new HashMap();

	private final String textDelimiter;
	private final String arrayDelimiter;
	
	
	private DelimitedTextLogFormatter(String delimiter)
	{
		textDelimiter = delimiter;
		// Array items get ";" when the main delimiter is ",", so items stay apart from fields; any
		// other delimiter, e.g. "|", gives ",".
		arrayDelimiter = ARRAY_DELIMITER.equals(delimiter)? ARRAY_DELIMITER_ALTERNATIVE : ARRAY_DELIMITER;
	}

	public static DelimitedTextLogFormatter getInstance(String delimiter)
	{
		// Locking the map makes the lookup and the insert one step, so every caller asking for the
		// same delimiter gets the same instance.
		synchronized (formatters)
		{
			DelimitedTextLogFormatter formatter = (DelimitedTextLogFormatter)formatters.get(delimiter);

			if (formatter == null) {
				formatter = new DelimitedTextLogFormatter(delimiter);
				formatters.put(delimiter, formatter);
			}

			return formatter;
		}
	}

	@Override
	public Object formatHistoricalMetric(IHistoricalMetric metric)
	{
		// No delimiter follows the last field; with "|" the result is
		// "source=S|id=N|value=V|timestamp=T|LocalizedTimestamp=L".
		StringBuffer buffer = new StringBuffer();
		buffer.append("source=");
		buffer.append(metric.getSource());
		buffer.append(textDelimiter);
		buffer.append("id=");
		buffer.append(metric.getMetricIdentity().getName());
		buffer.append(textDelimiter);
		buffer.append("value=");
		buffer.append(metric.getValue());
		buffer.append(textDelimiter);
		buffer.append("timestamp=");
		buffer.append(metric.getCurrencyTimestamp ());
		buffer.append(textDelimiter);
		buffer.append("LocalizedTimestamp=");
		buffer.append(metric.getLocalizedTimestamp());
		
		return buffer.toString();
	}

	@Override
	public Object formatNotification(INotification notification)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("type=").append(notification.getType());
		buffer.append(textDelimiter);
		// JMX notifications report their own source object, while the rest use the canonical name
		// of their source identity.
		if (notification instanceof Notification) {
			buffer.append("source=").append(((Notification)notification).getSource());
		} else {
			buffer.append("source=").append(notification.getSourceIdentity().getCanonicalName());
		}
		buffer.append(textDelimiter);

		buffer.append("sequenceNumber=");
		buffer.append(notification.getSequenceNumber());
		buffer.append(textDelimiter);

		if (notification instanceof Notification) {
			buffer.append("userData=");
			buffer.append(((Notification)notification).getUserData());
			buffer.append(textDelimiter);
		}

		buffer.append("timestamp=").append(notification.getTimeStamp());
		buffer.append(textDelimiter);
		buffer.append("LocalizedTimestamp=").append(notification.getLocalizedTimestamp());

		/* print out all the attributes */
		Object[] attributes = notification.getAttributes().entrySet().toArray();
		// Each attribute is preceded by the delimiter because the LocalizedTimestamp field left
		// none; order follows the map's entry iteration.
		for (int i = 0; i < attributes.length; i++)
		{
			buffer.append(textDelimiter);

			Map.Entry entry = (Map.Entry)attributes[i];
			buffer.append(entry.getKey()).append('=');
			Object attr = entry.getValue();
			// Arrays of objects or primitives are read item by item; a null value is written as
			// "null" by the else branch.
			if (attr != null && attr.getClass().isArray())
			{
				// Array.get boxes primitive items, so int[]{1,2} with delimiter "," becomes
				// "[1;2]".
				int length = Array.getLength(attr);
				buffer.append("[");
				for (int j = 0; j < length; j++)
				{
					if (j != 0)
						buffer.append(arrayDelimiter);
					buffer.append(Array.get(attr, j));
				}
				buffer.append("]");
			}
			else
			{
				buffer.append(attr);
			}
		}

		return buffer.toString();
	}
}
