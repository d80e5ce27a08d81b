package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.GregorianCalendar;

/**
 * 
 * This is a private implementation of the IAlert interface.
 * While this class is public, it is private to the metrics framework.
 * End client should only use the IAlert interface.
 * 
 */
public class Alert implements IAlert, Serializable 
{
	private IMetricIdentity m_metricId;
	private long m_threshold = 0;
	private boolean m_hiLo = true;
	/**
	 * A negative value means no metric value has been checked yet; setThresholdValue then triggers
	 * nothing.
	 */
	private long m_lastValue = -1;
	private GregorianCalendar m_initialAlertTime = null;
	private boolean m_isRepeat = false;
	private boolean m_isExceeded = false;
	private IAlert m_parent = null;
	
	/*
	 * Default constructor -- needed for serialization framework.
	 */
    public Alert(){}
    
    /**
     * @param metricId Uniquely identifies a metric being monitored for the Alert.
     * @param hiLoThreshold Indicates whether a high or low value should be used as the threshold.
     * @param threshold A numeric value that determines the boundary for the alert. 
     * If the value of the metric crosses this boundary (higher or lower as configured), 
     * then an alert message is sent to the container's JMX namespace.
     */
    public Alert(IMetricIdentity metricId, boolean hiLoThreshold, long threshold)
	{
		this.m_metricId = metricId;
		this.m_threshold = threshold;
		this.m_hiLo = hiLoThreshold;
	}

    /**
     * @return Uniquely identifies a metric being monitored for the Alert.
     */
    /**
     * @param metricId Identifies the metric instance being monitored.
     * @param parent The alert, enabled on the instance pattern, that this instance alert follows.
     */
    public Alert(IMetricIdentity metricId, IAlert parent)
    {
        this(metricId, parent.isHighThreshold(), parent.getThresholdValue());
        this.m_parent = parent;
    }

    /**
     * @return The alert this instance alert was created for, or null.
     */
    public IAlert getParent()
    {
        return m_parent;
    }

    public boolean sameMetricIdentity(IMetricIdentity metricId)
    {
        return m_metricId.equals(metricId);
    }

    public IMetricIdentity getMetricIdentity()
	{
		return m_metricId;
	}

    /**
     * @return boolean indicating if this should be a high threshold (true), else it's a low threshold.
     */
    public boolean isHighThreshold()
	{
		return m_hiLo;
	}
    
    /**
     * @return A numeric value that determines the boundary for the alert. 
     * If the value of the metric crosses this boundary (higher or lower as configured), 
     * then an alert message is sent to the container's JMX namespace.
     */
    public long getThresholdValue()
	{
		return m_threshold;
	}
	
    /**
     * @return True if the metric's value has exceeded the threshold.
     * check() returns if the threshold is exceeded.
     */
	public boolean isExceeded()
	{
		return m_isExceeded;
	}
	
	/**
	 * @return GregorianCalendar associated with InitialAlertTime if the threshold
	 * is exceeded (check() returned true) or null if it wasn't exceeded.
	 */
	public GregorianCalendar getInitialAlertTime()
	{
		return m_initialAlertTime;
	}
	
	/**
	 * @return true if isExceeded() and another check has returned true
	 */
	public boolean isRepeat()
	{
		return m_isRepeat;
	}

    /**
     * 
     * @param newVal
     * @return True if new threshold is exceeded, false otherwise.
     */
    public boolean setThresholdValue(long newVal)
    {
    	boolean triggered = false;
    	this.m_threshold = newVal;
    	
    	// check to see if the update would cause an alert to be generated
    	if( m_lastValue >= 0 )
    	{
    		// Moving the threshold past the last value marks the alert exceeded, but moving it
    		// back never clears the flag here; only the next check() does.
    		if( (m_hiLo && newVal < m_lastValue ) ||
    			(!m_hiLo && newVal > m_lastValue ))
    		{
    			m_isExceeded = true;
    			triggered = true;
    		}
    	}
    	
    	return triggered;
    }
    
	/**
	 * @param newVal A metric's current value.
	 * @param ignoreAlertIntervals If set to true then the method
	 * will return true each time the newVal transitions to exceeded.
	 * @return Returns true if the metric's value currently exceeds the defined threshold -- Higher/lower than the threshold.
	 * Note: Alert frequency settings are not taken into account for this check.
	 */
    public boolean check(long newVal, boolean ignoreAlertIntervals)
	{
        // The value is recorded before any comparison so setThresholdValue can later compare
        // against it.
        this.m_lastValue = newVal;
        // Comparison is strict: a value equal to the threshold is not exceeded for either
        // direction.
        if (this.m_hiLo && newVal > m_threshold )
		{
        	// While the alert stays exceeded, repeated checks return false unless
        	// ignoreAlertIntervals is set.
        	if( m_isExceeded && !ignoreAlertIntervals ) 	// if previously exceeded,
			{												// and not ignoring intervals--just return false
				return false;								// will not be sending an alert
			}
		} 
        else if ( !(this.m_hiLo) && newVal < m_threshold )
		{
        	if( m_isExceeded && !ignoreAlertIntervals ) 	// if previously exceeded,
			{												// and not ignoring intervals--just return false
				return false;								// will not be sending an alert
			}
		}
		else // If Threshold was not exceeded or it was but is not anymore >>
		{
            // threshold wasn't exceeded
			m_isExceeded = false;
			// Dropping back under the threshold resets the start time and repeat flag, so the next
			// crossing counts as a new alert.
			m_initialAlertTime = null;
			m_isRepeat = false;
			return false;
        } 
		// If we got here, threshold is exceeded and it was not exceeded before (or
		// we are ignoring alert intervals)
		m_isExceeded = true;
		// The start time is kept from the first crossing; later true results within the same
		// exceeded period only set the repeat flag.
		if( m_initialAlertTime == null )
		{
			m_initialAlertTime = new GregorianCalendar();
		}
		else
		{
			m_isRepeat = true;
		}
        
        return true;
	}

    /**
     * Matches when this alert's identity falls under the given alert's identity pattern, with the
     * same direction and threshold.
     */
    public boolean isInstanceOf(IAlert alert)
    {
        if( !(alert instanceof IAlert) )
        {
            return false;
        }
        if( getMetricIdentity().isInstanceOf(alert.getMetricIdentity())
        	&& isHighThreshold() == alert.isHighThreshold()
        	&& getThresholdValue() == alert.getThresholdValue())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Equality uses identity, direction and threshold only; the exceeded state, last value and
     * times are ignored.
     */
    public boolean equals(Object o)
	{
        if( !(o instanceof IAlert) )
        {
            return false;
        }
        IAlert other = (IAlert) o;
        if( getMetricIdentity().equals(other.getMetricIdentity())
        	&& isHighThreshold() == other.isHighThreshold()
        	&& getThresholdValue() == other.getThresholdValue())
        {
            return true;
        }
        else
        {
            return false;
        }
	}
    
	public int hashCode()
	{
		int h = getMetricIdentity().hashCode();
		h = 31 * h + (isHighThreshold() ? 1 : 0);
		long t = getThresholdValue();
		return 31 * h + (int) (t ^ (t >>> 32));
	}

	public String toString()
	{
		return '['+m_metricId.getName()+"]hiLo="+m_hiLo+",threshold="+m_threshold;
	}

	// -- custom serialization definition --
	
	private static final long serialVersionUID = 1589193560369980527L;	
	private static final short m_serialVersion = 0;
	private static final short ID_NAME_FIELD = 0;
	private static final short THRESHOLD_FIELD = 1;
	private static final short IS_HIGH_THRESHOLD_FIELD = 2;

	/**
	 * Special writeObject method used in implementing custom serialization
	 * capability.
	 * 
	 * @param out ObjectOutputStream customer stream used in writing a serialized object.
	 * @throws java.io.IOException Thrown when an error occurs writing to stream.
	 */
	private void writeObject( ObjectOutputStream out ) throws IOException
	{
		// write number of fields, then serial version and each field
		out.writeShort(3);	// number of fields
		// Stream layout is: field count, version, then one short field id before each value;
		// readObject relies on this order per field.
		out.writeShort(m_serialVersion);

		out.writeShort(ID_NAME_FIELD);
		// Only the name components are written, so the identity's hash is lost and the runtime
		// state (last value, exceeded, times) is not serialized.
		out.writeObject(m_metricId.getNameComponents());		

		out.writeShort(THRESHOLD_FIELD);
		out.writeLong(m_threshold);

        out.writeShort(IS_HIGH_THRESHOLD_FIELD);
        out.writeBoolean(m_hiLo);
	}
	
	/**
	 * Special readObject method used in implementing custom serialization
	 * capability.
	 * 
	 * @param in The stream from which to read a serialized object.
	 * @throws java.io.IOException Thrown when an error occurs reading the stream.
	 */
	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
	{
		// serialized from earlier versions may not have the new fields, just
		// use a default value instead.

		m_lastValue = -1;
		short numFields = in.readShort();	// number of fields saved
		short serialVersion = in.readShort();	// version (not used yet)
		for( int k = 0; k < numFields; k++ )
		{
			// Field ids not known here are skipped without reading their value, which would
			// misalign the rest of the stream.
			short fieldId = in.readShort();
			switch( serialVersion )
			{
				default:
				// every version is handled as default
				if( fieldId == ID_NAME_FIELD )
				{
					String [] nameComponents = (String []) in.readObject();
					// A stream without the name field leaves the identity null.
					m_metricId = MetricsFactory.createMetricIdentity(nameComponents);	
				}
				else if( fieldId == THRESHOLD_FIELD )
				{
					m_threshold = in.readLong();
				}
				else if(fieldId == IS_HIGH_THRESHOLD_FIELD)
				{
					m_hiLo = in.readBoolean();
				}
			}
		}
	}
}
