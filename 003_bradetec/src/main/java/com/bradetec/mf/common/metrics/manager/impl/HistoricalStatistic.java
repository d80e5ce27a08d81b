package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;

/**
 * Statistic that keeps the last values, one per refresh cycle, in a ring buffer whose size
 * is set by <code>setNumValues</code>.
 */
public class HistoricalStatistic extends Statistic implements IHistoricalStatistic
{
	////////////////////////////////////////////////////////////////////////
	//  Fields
	////////////////////////////////////////////////////////////////////////
	
	protected long[]   m_historyValues; 
	/**
	 * Ring-buffer bounds. The newest value sits at m_beginIndex and the oldest at m_endIndex;
	 * writing moves downwards, and -1 means empty.
	 */
	protected int      m_beginIndex;
	protected int      m_endIndex;
	/**
	 * While true, the next refresh only establishes a baseline and records nothing, so interval
	 * deltas never span a reset.
	 */
	protected boolean  m_newHistory = true;
	protected IHistoricalStatistic m_updateCountsStatistic; // If non-null, based on Statistic
	private boolean DEBUG = false;


	////////////////////////////////////////////////////////////////////////
	//  Constructors
	////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor with all fields for the statistic. The value is updated as dictated by the
	 * <code>_updateMode</code>.
	 *
	 * @param _updateMode          how updates should be combined into the current value
	 * @param _intervalMode        if true, history values are deltas over each refresh cycle,
	 *                             otherwise the values at each refresh
	 * @param _withUpdateCounts    if true, the update counts are also kept as history values and
	 *                             available through <code>getLastUpdateCounts</code>
	 */
	public HistoricalStatistic(short _updateMode, boolean _intervalMode, boolean _withUpdateCounts)
	{
		super(_updateMode, _intervalMode);
		m_beginIndex = -1;
		// The counts statistic uses update mode 0 (absolute), so each refresh stores the running
		// update count given to it.
		if (_withUpdateCounts)
			m_updateCountsStatistic = (IHistoricalStatistic)StatisticsFactory.createStatistic((short)0, true, null, (short)1);
	}

	/**
	 * Returns the history values, oldest first.
	 * 
	 *  @return history values (oldest first), or null if none have been recorded yet
	 */
	public synchronized long[] getLastValues()
	{
		if (m_historyValues == null)
			throw new IllegalStateException("Number of values not yet set.");
		
		if (m_beginIndex < 0)
			return null;
		else
		{
			long[] lastValues = null;
			// Wrapped state: e.g. length 4, begin 2, end 1 gives indices 2,3 then 0,1.
			if (m_beginIndex > m_endIndex)
			{
				// The values wrap around the end of the buffer
				int numBeginValues = m_historyValues.length - m_beginIndex;
				int numEndValues   = m_endIndex + 1;
				lastValues  = new long[numBeginValues + numEndValues];
				System.arraycopy(m_historyValues, m_beginIndex, lastValues, 0, numBeginValues);
				System.arraycopy(m_historyValues, 0, lastValues, numBeginValues, numEndValues);
			}
			else if (m_beginIndex < m_endIndex)
			{
				// Return all available history values
				int numValues = m_endIndex - m_beginIndex + 1;
				lastValues = new long[numValues];
				System.arraycopy(m_historyValues, m_beginIndex, lastValues, 0, numValues);
			}
			else
			{
				// Only one value
				lastValues = new long[] {m_historyValues[m_beginIndex]};
			}
			return (lastValues);
		}
	}

	/**
	 * Returns the update counts per refresh cycle.
	 * 
	 * @return the history of update counts, or null if update counts are not tracked, as requested
	 *         at construction time.  
	 */
	public long[] getLastUpdateCounts()
	{
		if (m_updateCountsStatistic == null)
			return null;
		else
			return (m_updateCountsStatistic.getLastValues());
	}
	
	/**
	 * Sets the history depth as the number of refresh cycles. All current values of this
	 * instance are reset.
	 *
	 * @param _numValues   number of history values to record, must be greater than 1
	 */
	public void setNumValues(int _numValues)
	{
		// Depth must be at least 2; the wrap logic in refresh relies on begin and end being able
		// to differ.
		if (_numValues < 2)
			throw new IllegalArgumentException("Number of values must be > 1.");
		if (DEBUG) System.out.println(System.currentTimeMillis() + " (" +  m_name + ") HistoricalStatistic: setNumValues = " + _numValues);
		synchronized (this)
		{
			m_endIndex     = -1;
			m_beginIndex   = -1;
			m_historyValues = new long[_numValues];
			if (m_updateCountsStatistic != null)
				m_updateCountsStatistic.setNumValues(_numValues);

			// Starts the interval baseline from the initial value so the first recorded delta is
			// relative to it.
			m_currentIntervalValue = m_lastIntervalValue = m_initialValue;
			m_currencyTimestamp    = m_lastCurrencyTimestamp = -1;
			m_newHistory	       = true;
		}
	}
	

	////////////////////////////////////////////////////////////////////////
	//  IStatistic Implementation
	////////////////////////////////////////////////////////////////////////

	/** Returns the timestamp of the last refresh. */
	public synchronized long 
	getCurrencyTimestamp()
		{ return (m_currencyTimestamp); }

	/**
	 * Ends the current refresh cycle and records its value as the newest history value.
	 * The first refresh after the history has been (re)set records no value.
	 */
	public void
	refresh()
		{
			// Checked outside the lock; setNumValues must have been called before the first
			// refresh.
			if (m_historyValues == null)
				throw new IllegalStateException("Number of values not yet set.");
			
			synchronized (this)
			{
				// We have only one entry per history interval
				super.refresh();		
				// Masked refresh calls on dependent statistics
				if (m_updateCountsStatistic != null)
				{
					// The count passed is the total since reset, which the count statistic stores
					// as its value.
					m_updateCountsStatistic.updateValue(getLastUpdateCount());
					m_updateCountsStatistic.refresh();
				}

				// Highwater (3) or lowwater (4) mode
				if (m_updateMode == 3 || m_updateMode == 4)
				{
					// Reset accumulators for next cycle
					m_currentUpdateValue = m_lastUpdateValue;
				}

				// Record value for lastValue interval
				if (m_newHistory)
				{
					m_newHistory = false;
					return;
				}
				else if (m_beginIndex > m_endIndex)
				{
					// Buffer full: both ends step down together, so the oldest slot is
					// overwritten.
					--m_beginIndex;
					--m_endIndex;
					if (m_endIndex < 0)
						m_endIndex = m_historyValues.length - 1;
				}
				else if (m_beginIndex == -1)
				{
					// First recorded value goes in the last slot; later values fill downwards.
					m_beginIndex = m_endIndex = m_historyValues.length - 1;
				}
				else
				{
					--m_beginIndex;
					if (m_beginIndex < 0)
					{   
						// Wrapping to the top: the buffer is now full, so end steps back to drop
						// the oldest entry.
						m_beginIndex = m_historyValues.length - 1;
						m_endIndex--;
						if (DEBUG) 
						{
							System.out.println(" HistoricalStatistic.refresh *** Collection interval complete!! " + m_name);
							printValues();
						}
					}
				}
				// Interval mode stores the delta since the previous refresh, otherwise the current
				// value.
				m_historyValues[m_beginIndex] = getLastValue();
			}
		}
	

	/**
	 * Resets the statistic's current values and timestamps and, once the history depth has been
	 * set, clears the history values.
	 */
	public synchronized void
	reset()
		{
			super.reset();
			// Keeps the interval baseline aligned with the reset update value.
			m_currentIntervalValue = m_lastIntervalValue = m_currentUpdateValue;
			if (m_historyValues != null)
				setNumValues(m_historyValues.length);
		}

	synchronized void printValues()
	{
		System.out.println(System.currentTimeMillis() + " (" +  m_name + ") History values: begin = " + m_beginIndex + " end = " + m_endIndex);
		String line = " ";
		for (int i = 0; i < m_historyValues.length; i++)
		{
			line += " " + m_historyValues[i];
			if (line.length() > 72)
			{
				System.out.println(line);
				line = " ";
			}
		}
		System.out.println(line);
	}


	/**
	 * Sets the statistic name. If update counts are tracked, the update counts statistic is
	 * named "Count for " plus this name.
	 */
	public void setName(String _name)
		{
			// Name first, so the counts statistic derives its name from the new value.
			super.setName(_name);
			if (m_updateCountsStatistic != null)
				((Statistic)m_updateCountsStatistic).m_name = "Count for " + m_name; 
		}
	/*
	 * Return a string representation of this statistic.
	 */
	public String 
	toString()
		{ return ("HistoricalStatistic@" + Integer.toHexString(hashCode()) + ": name=" + m_name + ", updateMode=" + m_updateMode + ", intervalMode=" +
				m_intervalMode); }
}//end class
