package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents a historical metric value.
 * <p>
 * This class is immutable.
 * 
 */
public final class HistoricalMetric extends Metric implements IHistoricalMetric, Serializable 
{
	// -- custom serialization definition --
	
	private static final long serialVersionUID = -8018080999357982594L;	
	private static final short m_serialVersion = 0;
	private String m_source;
	private static final short SOURCE_FIELD = 0;
	private static final short ID_FIELD = 1;
	private static final short VALUE_FIELD = 2;
	private static final short CURRENCY_FIELD = 3;
    
	/**
	 * @param source Name of the metric's source.
	 * @param metricId The metric's identity.
	 * @param value The value of the metric at a specific moment in time.
	 * @param currencyTimestamp The <i>time</i> when measurements of the metric are valid.
	 */
	public HistoricalMetric(String source, IMetricIdentity metricId, long value, long currencyTimestamp)
	{
		super(metricId, value, currencyTimestamp);
		this.m_source = source;
	}

	/**
	 * Default constructor for serialization purposes.
	 */
	 HistoricalMetric()
	 {
	 }

	/**
	 * @return Name of the metric's source.
	 */
	public String getSource()
	{
		return m_source;
	}

	/**
	 * Special writeObject method used in implementing custom serialization
	 * capability.
	 * 
	 * @param out The stream used in writing a serialized object.
	 * @throws java.io.IOException Indicates a problem writing to the stream.
	 */
	private void writeObject( ObjectOutputStream out ) throws IOException
	{
		// write number of fields, then serial version and each field
		out.writeShort(4);	// number of fields
		// Fields are written as id-value pairs after the count and version; the count must match
		// the number of pairs written.
		out.writeShort(m_serialVersion);

		out.writeShort(SOURCE_FIELD);
		out.writeObject(m_source);
		
		out.writeShort(ID_FIELD);
		// Only name components are written, so the identity is rebuilt with a zero hash on read.
		out.writeObject(super.getMetricIdentity().getNameComponents());

		out.writeShort(VALUE_FIELD);
		out.writeLong(super.getValue());

		out.writeShort(CURRENCY_FIELD);
		out.writeLong(super.getCurrencyTimestamp());		
	}
	
	/**
	 * Special readObject method used in implementing custom serialization
	 * capability.
	 * 
	 * @param in The stream from which to read a serialized object.
	 * @throws java.io.IOException Indicates a problem reading from the stream.
	 */
	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
	{
		// serialized from earlier versions may not have the new fields, just
		// use a default value instead.

		short numFields = in.readShort();	// number of fields saved
		short serialVersion = in.readShort();	// version (not used yet)
		for( int k = 0; k < numFields; k++ )
		{
			short fieldId = in.readShort();
			switch( serialVersion )
			{
				default:
				// every version is handled as default
				if( fieldId == SOURCE_FIELD )
				{
					m_source = (String) in.readObject();
				}
				else if (fieldId == ID_FIELD )
				{
					String [] nameComponents = (String []) in.readObject();
					// The inherited fields are set directly because the no-argument constructor
					// leaves them unset.
					m_id = MetricsFactory.createMetricIdentity(nameComponents);	
				}
				else if (fieldId == VALUE_FIELD)
				{
					m_value = in.readLong();
				}
				else if (fieldId == CURRENCY_FIELD )
				{
					m_currencyTimestamp = in.readLong();
				}
			}
		}
	}
    
}
