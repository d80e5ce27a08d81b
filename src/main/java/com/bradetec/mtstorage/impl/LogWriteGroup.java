package com.bradetec.mtstorage.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

final class LogWriteGroup
{
    /**
     * Keys are threads. FALSE means waiting and not yet claimed by a group; TRUE means claimed by
     * a group that is being committed.
     */
    private HashMap m_requestorList = new HashMap();

    private long m_waitPeriod;

    //--------------------------------------------------------------------------

    public static void main(String[] args) throws Exception
    {
        LogWriteGroup writeGrp = new LogWriteGroup(50);
        for(int i = 0; i < 10; i++)
        {
           TestRequestor test = new TestRequestor("a" + i,writeGrp, TEST_THREAD_FREQUENCY[i]);
           test.start();
        }
    }

    /**
     * The sleep time in milliseconds for each of the 10 test threads, indexed by thread number.
     */
    private static long[] TEST_THREAD_FREQUENCY = new long[] {70, 8, 9, 3, 11, 5, 88, 33, 16, 5};

    //--------------------------------------------------------------------------

    LogWriteGroup(long waitPeriod)
    {
        m_waitPeriod = waitPeriod;
    }

    //--------------------------------------------------------------------------
     /*
	set current thread to be false in requestor list
	wait for m_waitPeriod
	    if time out and m_requestorList.get(Thread.currentThread()) == false
                get thread list not commited (create new set, iterate via the keyset)
                  (rather than copying the requestor list)
                    set each requestor to TRUE in requestor list
                return set
	else
            wait until the request is removed from the requestor list
            return null

        outside, callers commit a non-null set, and call notifyAndRemoveFromGroup
	*/
    synchronized HashSet postRequest() throws InterruptedException
    {
        long timeLeftToWait;
        long startWaitTime;
        Thread me = Thread.currentThread();

        // Incoming requestors are false, all threads in a commit group are true
        m_requestorList.put(me, Boolean.FALSE);

        startWaitTime = System.currentTimeMillis();
        timeLeftToWait = m_waitPeriod;
        // Waits until the period has passed or this thread has been claimed or removed. A spurious
        // wakeup just recomputes the remaining time.
        while (timeLeftToWait > 0)
        {
            this.wait(timeLeftToWait);

            // 4 valid states for the list are:
            // thread not in the list (i.e. already committed and removed),
            // thread in new list (i.e. thread not null and must empty most recent set of requestors),
            // thread still in old list and timeout (i.e. thread not null and must send to disk)
            // thread still in old list and not timeout (i.e. continue waiting)
            Boolean myListStatus = (Boolean) m_requestorList.get(me);
            if (myListStatus == null || myListStatus.booleanValue() == true)
                break;
            timeLeftToWait = m_waitPeriod - (System.currentTimeMillis() - startWaitTime);
        }

        Boolean myListStatus = (Boolean) m_requestorList.get(me);
        if (myListStatus != null)     // Don't commit if already removed from the group.
        {
            // Write group still valid after timeout.
            // Commit all calls that have gotten to this point.
            if (myListStatus.booleanValue() == false)
            {
                // This thread becomes the group owner and must commit the group, then call
                // notifyAndRemoveFromGroup. Otherwise its members keep waiting forever.
                return getCommitGroup();
            }
            else
            {
                // Otherwise, owner of the write group will notify us.
                // Don't continue until we were in the group
                // and then removed from it.
		while (m_requestorList.containsKey(me))
                {
                    // Waits until the owner removes this thread. notifyAndRemoveFromGroup wakes
                    // every waiter.
                    this.wait();
                }
            }
        }

        // Returns null when another thread committed this request.
        return null;
    }

    //--------------------------------------------------------------------------

    private HashSet getCommitGroup()
    {
        Iterator threadIter = m_requestorList.keySet().iterator();

        HashSet threadSet = new HashSet();

        // Collected into a separate set first, because changing map values while iterating its key
        // set is avoided.
        while (threadIter.hasNext())
        {
            Object thread = threadIter.next();
            Boolean threadStatus = (Boolean) m_requestorList.get(thread);

            // Put to true any false thread, but only add threads
            // wth a false status to the returned set.
            if (threadStatus.booleanValue() == false)
                threadSet.add(thread);
        }

        threadIter = threadSet.iterator();
        while (threadIter.hasNext())
        {
            // Marking threads TRUE keeps a later timeout from putting the same thread in a second
            // group.
            m_requestorList.put(threadIter.next(), Boolean.TRUE);
        }

        return threadSet;
    }

    //--------------------------------------------------------------------------

    synchronized void notifyAndRemoveFromGroup(HashSet threadSet)
    {
        Iterator threadIter = threadSet.iterator();
        while (threadIter.hasNext())
        {
            m_requestorList.remove(threadIter.next());
        }
        // notifyAll is needed because both claimed and unclaimed requestors wait on this same
        // monitor.
        this.notifyAll();
    }

    //--------------------------------------------------------------------------

    static class TestRequestor extends Thread
    {
        private String m_name;
        private LogWriteGroup m_logWriteGroup;
        private long m_sleepTime;
        private static long startWaitTime = System.currentTimeMillis();
        private static int m_total = 0;
        private static Integer m_lock = new Integer(0);

        TestRequestor(String name, LogWriteGroup logWriteGroup, long sleepTime)
        {
            super(name);
            m_name = name;
            m_logWriteGroup = logWriteGroup;
            m_sleepTime = sleepTime;
        }

        @Override
        public void run()
        {
            try
            {
                for(int i = 0; i <100;i++)
                {
                    Thread.sleep(m_sleepTime);
                    HashSet set = m_logWriteGroup.postRequest();
                    if (set != null)
                    {
                        // Simulate IO time and logging.
                        synchronized(m_lock)
                        {
                            Thread.sleep(50);
                            m_total += set.size();
                            System.out.println(m_name + " Wrote to log for set size " + set.size() + " total " + m_total);
                            // 10 threads each make 100 requests, so the total reaches 1000 only
                            // when every request has been committed.
                            if (m_total == 1000)
                            {
                                System.out.println("total time " + (System.currentTimeMillis() - startWaitTime)/1000);
                                System.exit(0);
                            }
                        }
                        m_logWriteGroup.notifyAndRemoveFromGroup(set);
                    }
                }
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
        }
    }
}
