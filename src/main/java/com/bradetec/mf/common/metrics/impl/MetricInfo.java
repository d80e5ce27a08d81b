package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This is a private implementation of the IMetricInfo interface.
 * While this class is public, it is private to the metrics framework.
 * End clients should only use the IMetricInfo interface.
 */
public final class MetricInfo implements IMetricInfo, Serializable
{
	private static final long serialVersionUID = 8276049070158537345L;	
	private static final short m_serialVersion = 0;

	private IMetricIdentity m_id;
	private short m_valueType;
	private String m_description;
	private String m_extendedData;
	private boolean m_isInstanceMetric = false;
    private boolean m_isDynamic = false;
    private boolean m_supportsHighAlerts;
    private boolean m_supportsLowAlerts;
    private String m_units;
	private boolean m_isHidden = false;		//A hidden metric info for 'dummy' Metric, 
											//which is part of an aggregate Metric
    
	private static final short ID_NAME_FIELD = 0;
	private static final short ID_HASH_FIELD = 1;
	private static final short VALUE_TYPE_FIELD = 2;
	private static final short DESCRIPTION_FIELD = 3;
	private static final short EXTENDED_DATA_FIELD = 4;
	private static final short IS_INSTANCE_METRIC_FIELD = 5;
    private static final short IS_DYNAMIC_FIELD = 6;
    private static final short SUPPORTS_HIGH_ALERTS_FIELD = 7;
    private static final short SUPPORTS_LOW_ALERTS_FIELD = 8;
    private static final short UNITS_FIELD = 9;
	
	/**
	 * Default constructor for serialization purposes.
	 */
	public MetricInfo(){}

    /**
     * @param id A Metric's identifier/unique name.
     * @param valueType An integer representing the type of value returned by the metric.
     * @param description A brief description of the metric.
     * @param extendedData Additional MetricInfo attributes can be saved here.
     * The data is opaque to the Metrics Framework. It is up to the caller to
     * deal with this info.
     * @param isInstancePrivate Indicates whether the metric is hierarchically under an instance name.
     * @param dynamic Indicates whether the metric supports dynamic creation/configuration of threshold alerts, 
     * or dynamic attachment/detachment from various listeners.
     * @param supportHiAlerts Indicates whether HIGH_ALERT can be associated with this MetricInfo.
     * @param supportLoAlerts Indicates whether LOW_ALERT can be associated with this MetricInfo.
     * @param units Short text inidicator of units in which the metric gathers measurements.
     */
	public MetricInfo(IMetricIdentity id,
						short valueType, String description,
						String extendedData, boolean isInstancePrivate,
						boolean dynamic, boolean supportHiAlerts,
						boolean supportLoAlerts, String units )
	{
		this.m_id = id;
		this.m_valueType = valueType;
		this.m_description = description;
		this.m_extendedData = extendedData;
		this.m_isInstanceMetric = isInstancePrivate;
        this.m_isDynamic = dynamic;
        this.m_supportsHighAlerts = supportHiAlerts;
        this.m_supportsLowAlerts = supportLoAlerts;
        this.m_units = units;
	}

    /**
     *@return A Metric's identifier/unique name.
     */
	public IMetricIdentity getMetricIdentity()
	{
		return m_id;
	}

    /**
     * @return An integer representing the type of value returned by the metric.
     */
    public short getValueType()
	{
		return m_valueType;
	}

	/**
	 *@return Returns a brief description of this MetricInfo
	 */
	public String getDescription()
	{
		return m_description;
	}

	/**
	 * @return Returns extendedData of this MetricInfo,
	 * which can be used by users of metrics framework to save additional
	 * info such as notification email address etc.
	 * This data is opaque to metrics framework.
	 */
	public String getExtendedData()
	{
		return m_extendedData;
	}

	/**
	 * @return Returns whether this metric is private under an instance
	 * and not available for general like other regular family members (aka
	 * instance identity MBeans.
	 */
	public boolean isInstanceMetric()
	{
		return m_isInstanceMetric;
	}

    /**
     * @return Indicates whether the metric supports dynamic creation/configuration of threshold alerts, 
     * or dynamic attachment/detachment from various listeners.
     */
    public boolean isDynamic()
    {
        return m_isDynamic;
    }

    /**
     * @return Indicates whether HIGH_ALERT can be associated with this MetricInfo.
     */
    public boolean supportsHighThresholdAlerts()
    {
        return m_supportsHighAlerts;
    }
    
    /**
     * @return Indicates whether LOW_ALERT can be associated with this MetricInfo.
     */
    public boolean supportsLowThresholdAlerts()
    {
        return m_supportsLowAlerts;
    }
    
    /**
     * @return Short text inidicator of units in which the metric gathers measurements.
     */
    public String getUnits()
    {
        return m_units;
    }

	/**
	 * Set the 'hidden' attribue for this metric info
	 */
	public void setHidden(boolean h){
		m_isHidden = h;
	}
	/**
	 * @return True if this represents a hidden metric.
	 * The use of this is to designate metricsInfos which are merely defined to create
	 * a hierarchy of metrics, but themselves do not correspond to real Metrics Objects.
	 * For example, in Aggregate metric, the metrics contained in the aggregate are full metrics.
	 * Some may also, optionally, be separate metrics themselves. However, in order to provide a consistent
	 * naming scheme, each Full Metric must be named relative to the aggregate's base name.
	 */
	public boolean isHidden(){
		return m_isHidden;
	}
	/**
	 * @return A string representation of this object.
	 */
	public String toString()
	{
		return 	"MetricInfo for " + m_id + "\n"+
				" desc = " +m_description +"\n" +
				" type = " + m_valueType + " instance = "+m_isInstanceMetric+" dyn = " + m_isDynamic +"\n"+
                " hiA = " + m_supportsHighAlerts + " lowA = " + m_supportsLowAlerts +
                " Units = " + m_units;
	}

	// -- Custom serialization definition --


	/**
	 * Special writeObject method used in implementing custom serialization
	 * capability.
	 * 
	 * @param out The ObjectOutputStream customer stream used in writing a serialized object.
	 * @throws java.io.IOException Indicates a problem writing to the stream.
	 */
	private void writeObject( ObjectOutputStream out ) throws IOException
	{
		// Name components and value type are always written; the other fields are counted only
		// when they will be written, so this count must track the conditions below exactly.
		short numFields = 2;
		// Assumes the identity is a MetricIdentity; any other IMetricIdentity causes a
		// ClassCastException here.
		if (((MetricIdentity)m_id).getHash() != 0){
			numFields++;
		}
		if( m_description != null )
		{
			numFields++;
		}
		if( m_extendedData != null )
		{
			numFields++;
		}
		if ( m_isInstanceMetric )
		{
			numFields++;
		}
        if ( m_isDynamic )
        {
            numFields++;
        }
        if ( m_supportsHighAlerts )
        {
            numFields++;
        }
        if ( m_supportsLowAlerts )
        {
            numFields++;
        }
        if ( null!= m_units )
        {
            numFields++;
        }
        
		// write number of fields, then serial version and each field
		out.writeShort(numFields);	// number of fields saved
		out.writeShort(m_serialVersion);

		out.writeShort(ID_NAME_FIELD);
		out.writeObject(m_id.getNameComponents());

		if (((MetricIdentity)m_id).getHash() != 0){
			out.writeShort(ID_HASH_FIELD);
			out.writeLong(((MetricIdentity)m_id).getHash());
		}
		out.writeShort(VALUE_TYPE_FIELD);
		out.writeShort(m_valueType);

		if( m_description != null )
		{
			out.writeShort(DESCRIPTION_FIELD);
			// writeUTF limits each string to 65535 encoded bytes; longer text throws
			// UTFDataFormatException.
			out.writeUTF(m_description);
		}
		if (m_extendedData != null )
		{
			out.writeShort(EXTENDED_DATA_FIELD);
			out.writeUTF(m_extendedData);
		}
		// Booleans are written only when true; readers keep the false default when the field is
		// absent.
		if (m_isInstanceMetric)
		{
			out.writeShort(IS_INSTANCE_METRIC_FIELD);
			out.writeBoolean(m_isInstanceMetric);
		}
        if( m_isDynamic )
        {
            out.writeShort(IS_DYNAMIC_FIELD);
            out.writeBoolean(m_isDynamic);
        }
        if( m_supportsHighAlerts )
        {
            out.writeShort(SUPPORTS_HIGH_ALERTS_FIELD);
            out.writeBoolean(m_supportsHighAlerts);
        }
        if( m_supportsLowAlerts )
        {
            out.writeShort(SUPPORTS_LOW_ALERTS_FIELD);
            out.writeBoolean(m_supportsLowAlerts);
        }
        if( null != m_units )
        {
            out.writeShort(UNITS_FIELD);
            out.writeUTF(m_units);
        }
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
		// set up 'default' values for any fields which are in the current version
		// but don't exist in the serialized version
        String [] nameComponents = null;
		// A missing hash field restores a hash of zero, matching what was skipped on write.
		long hash = 0;

		// read current version
		short numFields = in.readShort();	// number of fields saved
		short serialVersion = in.readShort();	// version (not used yet)

        for( int k = 0; k < numFields; k++ )
		{
			short fieldId = in.readShort();
			switch( serialVersion )
			{
				default:
				// every version is handled as default
				if( fieldId == ID_NAME_FIELD )
				{
					nameComponents = (String []) in.readObject();
				}
				else if (fieldId == ID_HASH_FIELD)
				{
					hash = in.readLong();
				}
				else if( fieldId == VALUE_TYPE_FIELD )
				{
					m_valueType = in.readShort();
				}
				else if( fieldId == DESCRIPTION_FIELD )
				{
					m_description = in.readUTF();
				}
				else if( fieldId == EXTENDED_DATA_FIELD )
				{
					m_extendedData = in.readUTF();
				}
				else if( fieldId == IS_INSTANCE_METRIC_FIELD )
				{
					m_isInstanceMetric = in.readBoolean();
				}
                else if( fieldId == IS_DYNAMIC_FIELD )
                {
                    m_isDynamic = in.readBoolean();
                }
                else if( fieldId == SUPPORTS_HIGH_ALERTS_FIELD )
                {
                    m_supportsHighAlerts = in.readBoolean();
                }
                else if( fieldId == SUPPORTS_LOW_ALERTS_FIELD )
                {
                    m_supportsLowAlerts = in.readBoolean();
                }
                else if( fieldId == UNITS_FIELD )
                {
                    m_units = in.readUTF();
                }
			}
        }
        // The identity is rebuilt after all fields, since name and hash may arrive in either
        // order; without a name field it gets null components.
        m_id = MetricsFactory.createMetricIdentity(nameComponents);
        ((MetricIdentity)m_id).setHash(hash);
	}
}
