/*
 * Holds one start or stop schedule for a child container and keeps the next moment it should fire.
 * The constructor parses the type and recurrence names, reads the hour, minute and day or month
 * values, then computes the first fire time from the current clock. setScheduledDate picks a
 * per-recurrence routine. That routine moves a calendar to the configured slot and adds one period
 * if the slot is already past. getBackToDesiredHour then re-pins the hour. Scheduler reads the
 * fire time and replaces it after each firing.
 */
package com.bradetec.mf.framework.daemon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class ScheduleInfo
{
    public static final int STOP_TYPE = 0;
    public static final int START_TYPE = 1;
    /**
     * Holds START_TYPE or STOP_TYPE; an unrecognised type name leaves the default 0, which equals
     * STOP_TYPE.
     */
    private int m_type;
    /**
     * Holds one of Scheduler's DAILY, WEEKLY, MONTHLY or YEARLY constants, which this class only
     * compares for equality.
     */
    private long m_occursType;
    // scheduled hour, minute, day of the week, day of the month and month of the year
    int m_schHOD = 0, m_schMin = 0, m_schDOW = 1, m_schDOM = 0, m_schMOY = 1;

    private Date m_performActionAt;

    ScheduleInfo( final String schType, final String occursType, final ArrayList values )
    {
        // Recurrence must be set before the values are read, because setOccursValues uses it to
        // choose which list entries to read. Both must be set before the first fire time is
        // computed.
        setScheduleType( schType );
        setOccursType( occursType );
        setOccursValues( values );
        setScheduledDate( new GregorianCalendar() );
    }

    private void setOccursValues( final ArrayList values )
    {
        // The list must hold Integers: index 0 is the hour and 1 the minute. Index 2 is the day of
        // week for weekly, or the day of month for monthly and yearly, and index 3 is the month
        // for yearly. Daily reads only the first two.
        m_schHOD = ((Integer)values.get( 0 )).intValue();
        m_schMin = ((Integer)values.get( 1 )).intValue();
        if (m_occursType == Scheduler.WEEKLY)
            m_schDOW = ((Integer)values.get( 2 )).intValue();
        else if (m_occursType == Scheduler.MONTHLY)
            m_schDOM = ((Integer)values.get( 2 )).intValue();
        else if (m_occursType == Scheduler.YEARLY) {
            m_schDOM = ((Integer)values.get( 2 )).intValue();
            m_schMOY = ((Integer)values.get( 3 )).intValue();
        }
    }

    /** Sets the actual date (scheduled date) for daily interval schedules
     * @param cal The calendar containing the date to be set
     */
    private void setDateForDailyInterval( final Calendar cal )
    {
        // The current time is read before any field changes, so the slot is compared with now,
        // with seconds already zeroed. At 14:30 a 09:00 slot is past and moves to tomorrow at
        // 09:00; a slot equal to now is kept.
        long currMS = cal.getTimeInMillis();
        cal.set( Calendar.HOUR_OF_DAY, m_schHOD );
        cal.set( Calendar.MINUTE, m_schMin );
        long newMS = cal.getTimeInMillis();
        if (newMS < currMS)
            cal.add( Calendar.DAY_OF_YEAR, 1 );
        m_performActionAt = cal.getTime();
    }

    /** Sets the actual date (scheduled date) for weekly interval schedules
     * @param cal The calendar containing the date to be set
     */
    private void setDateForWeeklyInterval( final Calendar cal )
    {
        long currMS = cal.getTimeInMillis();
        cal.set( Calendar.HOUR_OF_DAY, m_schHOD );
        cal.set( Calendar.MINUTE, m_schMin );
        // DAY_OF_WEEK uses Calendar numbering and moves within the current calendar week, so the
        // result can fall before now and is then pushed one week on.
        cal.set( Calendar.DAY_OF_WEEK, m_schDOW );
        long newMS = cal.getTimeInMillis();
        if (newMS < currMS)
            cal.add( Calendar.WEEK_OF_YEAR, 1 );
        m_performActionAt = cal.getTime();
    }

    /** Sets the actual date (scheduled date) for monthly interval schedules
     * @param cal The calendar containing the date to be set
     */
    private void setDateForMonthlyInterval( final Calendar cal )
    {
        long currMS = cal.getTimeInMillis();
        // A configured day beyond the month's length is clamped to the last day, so 31 becomes 30
        // in April.
        int maxDate = cal.getActualMaximum( Calendar.DAY_OF_MONTH );
        if (m_schDOM > maxDate)
            cal.set( Calendar.DATE, maxDate );
        else
            cal.set( Calendar.DATE, m_schDOM );
        cal.set( Calendar.HOUR_OF_DAY, m_schHOD );
        cal.set( Calendar.MINUTE, m_schMin );
        long newMS = cal.getTimeInMillis();
        if (newMS < currMS)
        {
            cal.add( Calendar.MONTH, 1 );
            // The clamp is redone for the new month, so a 31 that was clamped to April 30 becomes
            // May 31.
            maxDate = cal.getActualMaximum( Calendar.DAY_OF_MONTH );
            if (m_schDOM > maxDate)
                cal.set( Calendar.DATE, maxDate );
            else
                cal.set( Calendar.DATE, m_schDOM );
        }
        m_performActionAt = cal.getTime();
    }

    /** Sets the actual date (scheduled date) for yearly interval schedules
     * @param cal The calendar containing the date to be set
     */
    private void setDateForYearlyInterval( final Calendar cal )
    {
        long currMS = cal.getTimeInMillis();
        // m_schMOY goes unchanged into the zero-based Calendar.MONTH. The month is set before the
        // date so the day applies within the scheduled month.
        cal.set( Calendar.MONTH, m_schMOY );
        cal.set( Calendar.DATE, m_schDOM );
        cal.set( Calendar.HOUR_OF_DAY, m_schHOD );
        cal.set( Calendar.MINUTE, m_schMin );
        long newMS = cal.getTimeInMillis();
        if (newMS < currMS)
            cal.add( Calendar.YEAR, 1 );
        m_performActionAt = cal.getTime();
    }

    final void setScheduledDate( final Calendar date )
    {
        // Zeroing seconds and milliseconds puts fire times on whole minutes, matching Scheduler's
        // once-a-minute checks.
        date.set( Calendar.MILLISECOND, 0 );
        date.set( Calendar.SECOND, 0 );
        if (m_occursType == Scheduler.DAILY)
            setDateForDailyInterval( date );
        else if (m_occursType == Scheduler.WEEKLY)
            setDateForWeeklyInterval( date );
        else if (m_occursType == Scheduler.MONTHLY)
            setDateForMonthlyInterval( date );
        else if (m_occursType == Scheduler.YEARLY)
            setDateForYearlyInterval( date );
        getBackToDesiredHour();
    }

    /**
     * Reads the fire time into a fresh default-zone calendar. If its hour of day differs from the
     * configured hour after the date arithmetic, it resets that hour and stores the result.
     */
    void getBackToDesiredHour()
    {
        long nextTime = m_performActionAt.getTime();
        GregorianCalendar nextCal = new GregorianCalendar();
        nextCal.setTimeInMillis( nextTime );
        int hour = nextCal.get( Calendar.HOUR_OF_DAY );
        if (hour != m_schHOD)
        {
            nextCal.set( Calendar.HOUR_OF_DAY, m_schHOD );
            setPerformActionAtDate( new Date( nextCal.getTimeInMillis() ) );
        }
    }

    /**
     * The day is set to 1 before adding a month so the result stays in the following month; a
     * January 31 fire time gives February's length, 28 or 29.
     */
    int getMaxForNextMonth()
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime( m_performActionAt );
        cal.set( Calendar.DAY_OF_MONTH, 1 );
        cal.add( Calendar.MONTH, 1 );
        return cal.getActualMaximum( Calendar.DAY_OF_MONTH );
    }

    /**
     * Returns the configured day, not the possibly clamped day in the fire time, which lets
     * Scheduler return to 31 after a shorter month.
     */
    int getOriginalSchDate()
    {
        return m_schDOM;
    }

    Date getPerformActionAtDate()
    {
        return m_performActionAt;
    }

    void setPerformActionAtDate( Date date )
    {
        m_performActionAt = date;
    }

    private void setScheduleType( final String schType )
    {
        if (schType.compareToIgnoreCase( "start" ) == 0)
            m_type = START_TYPE;
        else
        if (schType.compareToIgnoreCase( "stop" ) == 0)
            m_type = STOP_TYPE;
    }

    public int getScheduleType()
    {
        return m_type;
    }

    public long getOccursType()
    {
        return m_occursType;
    }

    public final void setOccursType( final String reoccurType )
    {
        if (reoccurType.equalsIgnoreCase( "DAILY" ))
            m_occursType = Scheduler.DAILY;
        else
        if (reoccurType.equalsIgnoreCase( "WEEKLY" ))
            m_occursType = Scheduler.WEEKLY;
        else if (reoccurType.equalsIgnoreCase( "MONTHLY" ))
            m_occursType = Scheduler.MONTHLY;
        else if (reoccurType.equalsIgnoreCase( "YEARLY" ))
            m_occursType = Scheduler.YEARLY;
        else // everything else gets mapped to daily at the present
            m_occursType = Scheduler.DAILY;
    }
}
