package com.bradetec.mf.framework.daemon;

import static org.junit.Assert.assertEquals;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.config.impl.IChangeRegistration;
import com.bradetec.mf.framework.IFrameworkComponentContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * The activation daemon's schedules: the first activation time of each kind of schedule, the
 * schedule text of a child container's activation settings, and the next time the scheduler sets
 * once a schedule has fired.
 */
public class ScheduleTest
{
    /**
     * The second argument of each scheduleTask call, added from the scheduler's thread. Access is
     * synchronized on the list, which the test also waits on.
     */
    private final List m_scheduled = new ArrayList();

    // a component context that reads no configuration and records the tasks it is given
    private final IFrameworkComponentContext m_context = (IFrameworkComponentContext)Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class[] { IFrameworkComponentContext.class, IChangeRegistration.class },
        (proxy, method, args) -> {
            if (method.getName().equals("getComponentName")) {
                return new CanonicalName("Domain1", "ADC", "AD");
            }
            if (method.getName().equals("scheduleTask")) {
                synchronized (m_scheduled) {
                    m_scheduled.add(args[1]);
                    m_scheduled.notifyAll();
                }
            }
            return null;
        });

    private static Date date(int year, int month, int day, int hour, int minute)
    {
        // Months here count from 1, GregorianCalendar's from 0: date(2024, 4, 10, ...) is 10 April
        // 2024.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTime();
    }

    private static Date firstTime(String occursType, Integer[] values, Date now)
    {
        ScheduleInfo info = new ScheduleInfo("start", occursType, new ArrayList(Arrays.asList(values)));
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(now);
        info.setScheduledDate(cal);
        return info.getPerformActionAtDate();
    }

    @Test
    public void firstActivationTimeComesAfterTheGivenTime()
    {
        Date wed1430 = date(2024, 4, 10, 14, 30);
        // 09:00 has passed on the 10th, so the next day. 18:05 is still ahead, so the same day.
        // "daily" and "DAILY" are both accepted.
        assertEquals(date(2024, 4, 11, 9, 0), firstTime("daily", new Integer[] {9, 0}, wed1430));
        assertEquals(date(2024, 4, 10, 18, 5), firstTime("DAILY", new Integer[] {18, 5}, wed1430));
        // Monday (2) is behind in this week: the next week's Monday
        assertEquals(date(2024, 4, 15, 9, 0), firstTime("weekly", new Integer[] {9, 0, 2}, wed1430));
        // the 31st in April falls on the 30th; once passed, May keeps the 31st
        assertEquals(date(2024, 4, 30, 9, 0), firstTime("monthly", new Integer[] {9, 0, 31}, wed1430));
        // 09:00 on the 30th has passed at 10:00, so the next month's 31st.
        assertEquals(date(2024, 5, 31, 9, 0), firstTime("monthly", new Integer[] {9, 0, 31}, date(2024, 4, 30, 10, 0)));
        // months are zero based: 0 is January, passed this year
        assertEquals(date(2025, 1, 2, 9, 0), firstTime("yearly", new Integer[] {9, 0, 2, 0}, wed1430));
    }

    private ChildContainer child(String actionType, String occursType, String occursValue) throws Exception
    {
        IAttributeSet attrs = ElementFactory.createElement("/ad", "MF_ACTIVATION_DAEMON", "105").getAttributes()
            .createAttributeSet("CONTAINERS").createAttributeSet("C1");
        IAttributeSet schedule = attrs.createAttributeSet("SCHEDULES").createAttributeSet("s1");
        schedule.setStringAttribute("ACTION_TYPE", actionType);
        schedule.setStringAttribute("OCCURS_TYPE", occursType);
        schedule.setStringAttribute("OCCURS_VALUE", occursValue);
        return new ChildContainer(null, m_context, "/containers/C1", attrs);
    }

    @Test
    public void activationSettingsGiveTheSchedule() throws Exception
    {
        // Yearly text is time;day;month, with the month counted from 1: 12 gives calendar MONTH
        // 11, December.
        ChildContainer child = child("stop", "yearly", "08:15;24;12");
        ScheduleInfo info = (ScheduleInfo)child.getSchedules().get(0);
        child.close();
        assertEquals(ScheduleInfo.STOP_TYPE, info.getScheduleType());
        GregorianCalendar next = new GregorianCalendar();
        next.setTime(info.getPerformActionAtDate());
        assertEquals(11, next.get(GregorianCalendar.MONTH));
        assertEquals(24, next.get(GregorianCalendar.DAY_OF_MONTH));
        assertEquals(8, next.get(GregorianCalendar.HOUR_OF_DAY));
        assertEquals(15, next.get(GregorianCalendar.MINUTE));
    }

    @Test
    public void aFiredMonthlyScheduleMovesToTheSameDayNextMonth() throws Exception
    {
        ChildContainer child = child("start", "monthly", "09:00;31");
        ScheduleInfo info = (ScheduleInfo)child.getSchedules().get(0);
        // A time already passed, so the scheduler fires the child straight away.
        info.setPerformActionAtDate(date(2024, 1, 31, 9, 0));
        HashMap children = new HashMap();
        children.put("C1", child);
        Scheduler scheduler = new Scheduler(m_context, children);
        scheduler.start();
        synchronized (m_scheduled) {
            while (m_scheduled.isEmpty()) {
                m_scheduled.wait(5000);
            }
        }
        // Interrupting ends the scheduler's loop, and the bounded join keeps a stuck thread from
        // holding up the test.
        scheduler.interrupt();
        scheduler.join(5000);
        child.close();
        // the child was started at its time, and the next time is the last day of February
        assertEquals(date(2024, 1, 31, 9, 0), m_scheduled.get(0));
        // 31 January plus a month has no 31st, so it falls on the last day, 29 February in leap
        // year 2024.
        assertEquals(date(2024, 2, 29, 9, 0), info.getPerformActionAtDate());
    }
}
