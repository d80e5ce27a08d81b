package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Statistic holding one value that is combined from updates according to an update mode and
 * captured on each refresh cycle. For access to history values, use the historical
 * variant of this class instead.
 *
 */
public class Statistic implements IStatistic
{
	////////////////////////////////////////////////////////////////////////
	//  Fields
	////////////////////////////////////////////////////////////////////////

	public short    m_updateMode;
	public boolean  m_intervalMode;
	private boolean DEBUG = false;
	
	// Stat can be updated in many ways both in simple statistic mode and history mode
	protected long m_currentUpdateValue;           /* value for current update */
	protected long m_lastUpdateValue;              /* last update passed to updateValue used to compute */
	protected long m_numUpdates;                /* number of updates since the last reset */
	
	// History values are independent of update mode
	protected long m_currentIntervalValue;
	protected long m_lastIntervalValue;
	protected long m_currencyTimestamp     = -1; /* timestamp for current interval's published value */
	protected long m_lastCurrencyTimestamp = -1; /* timestamp for previous published value */
    public long m_resetTimestamp     = -1; /* timestamp for the last reset */
	protected long m_initialValue = 0;    /* value the statistic starts with after a reset */
	protected boolean m_isVirgin = true; /* true as long as no refresh or update has been received */
	
	protected static final long INVALID_TIME = -1;
	
	String m_name;
	
	////////////////////////////////////////////////////////////////////////
	//  Constructors
	////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor with all fields for the statistic. Initial value defaults to 0. The value is updated
	 * as dictated by the <code>_updateMode</code>.
	 *
	 * @param _updateMode          how updates should be combined into the current value
	 * @param _intervalMode        if true, the last value is the delta over the last refresh cycle,
	 *                             otherwise the cumulative value
	 */
	public Statistic(short _updateMode, boolean _intervalMode)
	{
		super();
		
		m_updateMode = _updateMode;
		m_intervalMode = _intervalMode;
		reset();
	}
	
	////////////////////////////////////////////////////////////////////////
	//  IStatistic Implementation
	////////////////////////////////////////////////////////////////////////

	/** Get the statistic's value for the current interval. */
	public synchronized long 
	getCurrentValue()
		{ 
			return (m_currentUpdateValue); 
		}
	
	/** Get the statistic's value for the last interval. */
	public synchronized long
	getLastValue()
		{ return (m_intervalMode ? m_currentIntervalValue - m_lastIntervalValue : m_currentIntervalValue); }

	/** Returns the number of updates since the last reset. */
	public long getLastUpdateCount()
	{ return (m_numUpdates); }

	/** Returns the statistic's current timestamp for an update on this statistic. */
	public synchronized long 
	getCurrencyTimestamp()
		{ 
			// Only sampled statistics have a refresh time; others report the current time.
			if (this instanceof ISampledStatistic) 
				return (m_currencyTimestamp);
			else
				return System.currentTimeMillis();  // Wrapping statistics have no refresh time
		}

    public synchronized long
    getLastRefreshCycleDuration()
    {
    	// Needs two refreshes since the last reset; before that it returns INVALID_TIME (-1).
    	if ((m_lastCurrencyTimestamp == INVALID_TIME) || (m_currencyTimestamp == INVALID_TIME))
    	{
    		return INVALID_TIME;
    	}
    	else
    		return m_currencyTimestamp  - m_lastCurrencyTimestamp;
    }
    
	/**
	 * Records an update value and combines it into the current value according to the update mode:
	 * 0 absolute, 1 incremental, 2 accumulated, 3 highwater, 4 lowwater.
	 */
	public synchronized void
	updateValue(long _value)
		{
			++m_numUpdates;
			
			long lastValue     = m_lastUpdateValue;
			m_lastUpdateValue = _value;
			switch (m_updateMode)
			{
				case 0:
					m_currentUpdateValue = m_lastUpdateValue;
					break;

				case 1:
					// Incremental mode reports the difference between consecutive samples, e.g.
					// samples 10 then 15 give 5; the first sample is measured against the initial
					// value.
					m_currentUpdateValue = m_lastUpdateValue - lastValue;
					break;

				case 2:
					m_currentUpdateValue += m_lastUpdateValue;
					break;
				
				case 3:
					if (m_lastUpdateValue > m_currentUpdateValue)
						m_currentUpdateValue = m_lastUpdateValue;
					break;
					
				case 4:
					if (m_lastUpdateValue < m_currentUpdateValue)
						m_currentUpdateValue = m_lastUpdateValue;
					break;
					
				default:
					break;
			}
			m_isVirgin = false;
			
			if (DEBUG) System.out.println(System.currentTimeMillis() + " (" +  this + ") Updated value = " + m_lastUpdateValue + " currentUpdateValue = " + m_currentUpdateValue + " count = " + m_numUpdates);
		}

	/**
	 * Ends the current refresh cycle: the current update value becomes the current interval value
	 * and the currency timestamp is set to the current time.
	 */
	public synchronized void
	refresh()
		{
			if (DEBUG) System.out.println(System.currentTimeMillis() + " (" +  this + ") Refreshing Statistic - current value = " + m_currentUpdateValue);
			// Keeps the previous interval value so getLastValue can return the delta in interval
			// mode.
			m_lastIntervalValue  = m_currentIntervalValue;
			m_currentIntervalValue  = m_currentUpdateValue;
			m_lastCurrencyTimestamp = m_currencyTimestamp;
			m_currencyTimestamp = System.currentTimeMillis();
			m_isVirgin = false;
		}

	/**
	 * Resets the statistic's values to the initial value, clears the update count and the
	 * currency timestamps and records the reset time.
	 */
	public synchronized void
	reset()
		{
			m_currentUpdateValue = m_lastUpdateValue = m_initialValue;
			m_numUpdates        = 0;
			m_currentIntervalValue        = m_lastIntervalValue = m_currentUpdateValue;
			m_currencyTimestamp     = -1;
			m_lastCurrencyTimestamp = -1;
			// Reset time serves as the start of the elapsed window for Rate on non-historical
			// statistics.
			m_resetTimestamp = System.currentTimeMillis();
			m_isVirgin = true;
		}

	/** Sets the initial value (default 0); only allowed before the statistic has been used. */
	public synchronized void
	setInitialValue(long _value)
	{
		// Once a refresh or update has run, the value may no longer be changed; reset itself sets
		// m_isVirgin back to true.
		if (m_isVirgin)
		{
			m_initialValue = _value;
			reset();
		}
		else
		{
			throw new IllegalStateException("Cannot reset initial value after usage.");
		}
	}

	
	
	/**
	 * Sets the name of this statistic, used in its string representation.
	 *
	 * @param _name     name of the statistic
	 */
	 public void setName(String _name)
		 { m_name = _name; }
	
	/** Returns a string representation of this statistic. */
	public String 
	toString()
		{ return ("Statistic@" + Integer.toHexString(hashCode()) + ": name=" + m_name + ", updateMode=" + m_updateMode + ", intervalMode=" + m_intervalMode); }
	
}//end class
