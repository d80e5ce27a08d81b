package com.bradetec.mf.framework.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The container's task scheduler hands out the higher-priority tasks before the normal ones and
 * drops a task whose expiration time has passed.
 */
public class TaskSchedulerTest
{
    @Test
    public void higherPriorityFirstExpiredDropped() throws Exception
    {
        final Map ran = Collections.synchronizedMap(new HashMap());
        final CountDownLatch done = new CountDownLatch(2);
        TaskScheduler scheduler = new TaskScheduler(null);
        scheduler.scheduleTask(task("normal", ran, done), false);
        // Its expiration time is a millisecond in the past, so it must be dropped without running.
        scheduler.scheduleTask(task("expired", ran, done), false, System.currentTimeMillis() - 1);
        // This task is scheduled last, but with the priority flag set it must run before "normal".
        scheduler.scheduleTask(task("higher", ran, done), true);
        scheduler.start();

        // The latch counts only two tasks. The sleep gives a wrongly run expired task time to show
        // up in ran.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Thread.sleep(200);
        assertEquals(2, ran.size());
        // each task holds its thread until both have started, so neither thread is reused and
        // the ids of the new execution threads follow the dispatch order
        assertTrue(((Long)ran.get("higher")).longValue() < ((Long)ran.get("normal")).longValue());
    }

    private static Runnable task(final String name, final Map ran, final CountDownLatch done)
    {
        return new Runnable()
        {
            public void run()
            {
                ran.put(name, new Long(Thread.currentThread().getId()));
                done.countDown();
                try
                {
                    // An interrupt just ends the wait early.
                    done.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                }
            }
        };
    }
}
