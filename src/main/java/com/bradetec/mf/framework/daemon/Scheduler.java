/*
 * A background daemon thread wakes about once a minute, walks the shared child-container map and
 * acts on every schedule whose fire time has come. A due start schedule hands the container to the
 * context's scheduleTask unless its state is 3. A due stop schedule deactivates the container only
 * when its state is 3. Every due schedule is then advanced one period by updateSchedule. changed()
 * wakes the thread early so schedule edits are seen before the minute ends.
 */
package com.bradetec.mf.framework.daemon;

import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.framework.IFrameworkComponentContext;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

class Scheduler extends Thread
{
    private IFrameworkComponentContext m_context;
    /**
     * This map is shared with the owner, and its values are ChildContainer objects; a snapshot
     * array of them is taken on each pass.
     */
    private HashMap m_childContainers;
    private Object m_schedulerLockObj = new Object();

    /**
     * These are period lengths in milliseconds: 3,600,000, 86,400,000 and 604,800,000. MONTHLY and
     * YEARLY are negative markers because their lengths vary, and they are only compared for
     * equality.
     */
    public static final long HOURLY =   60*60*1000;
    public static final long DAILY  =   24*HOURLY;
    public static final long WEEKLY =   7*DAILY;
    public static final long MONTHLY = -1L;
    public static final long YEARLY =  -2L;

    Scheduler( IFrameworkComponentContext context, HashMap childContainers )
    {
       super(context.getComponentName().getComponentName() + " - Child Container Activation Scheduler");
       m_context = context;
       m_childContainers = childContainers;
       // As a daemon thread it does not keep the JVM alive.
       setDaemon(true);
    }

    private void runSchedules()
    {
        // One timestamp is taken per pass, so every schedule is compared against the same instant.
        long currentTime = System.currentTimeMillis();
        // goes through the list of child containers obtains the schedules;
        // activate or deactivate child containers based on the schedules and
        // the present time
        Object[] childContainers = m_childContainers.values().toArray();
        for (int i = 0; i < childContainers.length; i++)
        {
            ChildContainer child = (ChildContainer)childContainers[i];
            if (child.isClosing())
            {
                continue;
            }

            IChildContainerState childContainerState = child.getContainerState();
            // State 2 skips the container entirely, so its due schedules are neither acted on nor
            // advanced until the state changes.
            if (childContainerState != null && childContainerState.getState() == 2)
            {
                continue;
            }

            Object[] schedules = child.getSchedules().toArray();
            for (int j = 0; j < schedules.length; j++)
            {
                ScheduleInfo info = (ScheduleInfo)schedules[j];
                if ((info.getPerformActionAtDate().getTime() <= currentTime))
                {
                    boolean start = (info.getScheduleType() == ScheduleInfo.START_TYPE);
                    // If the child container is null - that means that this is the first
                    // time it is being run; so we treat it as stopped
                    // Otherwise get the state to see if it currently is stopped or started
                    short currentState = childContainerState == null
                                        ? (short) 0
                                        : childContainerState.getState();
                    // Starting is delegated to the context along with the fire time, while
                    // stopping happens right here through deactivate.
                    if (start && currentState != 3)
                    {
                        m_context.scheduleTask(child, info.getPerformActionAtDate());
                    }
                    else
                        if (!start && currentState == 3)
                            child.deactivate((short) 1);
                    // The schedule is advanced whether or not an action was taken, so a start that
                    // falls due while the container is in state 3 is consumed. Each pass moves a
                    // due schedule on by one period only.
                    updateSchedule( info );
                }
            }
        }
    }

    /**
     * Updates the schedule for the next occurrence
     */
    private void updateSchedule( final ScheduleInfo info )
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime( info.getPerformActionAtDate() );
        if (info.getOccursType() == Scheduler.MONTHLY)
        {
            Date nextDate = getCorrectDOM( info );
            info.setPerformActionAtDate( nextDate );
        }
        else if (info.getOccursType() == Scheduler.YEARLY)
        {
            cal.add( Calendar.YEAR, 1 );
            info.setPerformActionAtDate( cal.getTime() );
        }
        else
        {
            if (info.getOccursType() == Scheduler.WEEKLY)
                cal.add( Calendar.WEEK_OF_YEAR, 1 );
            else
                cal.add( Calendar.DAY_OF_YEAR, 1 );
            info.setPerformActionAtDate( new Date(cal.getTimeInMillis()) );
        }
        // Re-pins the hour of day after the date arithmetic above.
        info.getBackToDesiredHour();
    }

    /**
     * Get the correct date of month for monthly schedules - acounts for months with different days
     */
    private Date getCorrectDOM( final ScheduleInfo info )
    {
        // Worked example with origDate 31: from January 31, February's maximum of 28 is smaller,
        // so the day becomes 28 and adding a month gives February 28. From February 28, March
        // allows 31, so the day goes to 1, the month to March and the day back to 31.
        GregorianCalendar cal = new GregorianCalendar();
        int origDate = info.getOriginalSchDate();
        int maxForNextMonth = info.getMaxForNextMonth();
        cal.setTime( info.getPerformActionAtDate() );
        if (maxForNextMonth < origDate)
        {
            cal.set( Calendar.DATE, maxForNextMonth );
            cal.add( Calendar.MONTH, 1 );
        }
        else
        {
            cal.set( Calendar.DATE, 1 );
            cal.add( Calendar.MONTH, 1 );
            cal.set( Calendar.DATE, origDate );
        }
        return cal.getTime();
    }

    public void changed()
    {
        synchronized( m_schedulerLockObj )
        {
            m_schedulerLockObj.notifyAll();
        }
    }

    @Override
    public void run()
    {
        // The lock is held for the whole loop, and wait releases it. changed() can therefore only
        // notify while this thread is waiting, which cuts that wait short.
        synchronized( m_schedulerLockObj )
        {
            while (!this.isInterrupted( ))
            {
                 runSchedules();
                 Calendar date = new GregorianCalendar();
                 date.set( Calendar.MILLISECOND, 0 );
                 // Milliseconds until the next whole minute: at 12:00:45 the wait is 15,000.
                 // Because SECOND ranges from 0 to 59, delta lies between 1,000 and 60,000.
                 long delta = (60 - date.get( Calendar.SECOND )) * 1000;
                 try
                 {
                     if (delta > 0)
                         m_schedulerLockObj.wait( delta );
                 }
                 catch( java.lang.InterruptedException ie )
                 {
                    // Exit!
                    break;
                 }
            }
        }
    }
}
