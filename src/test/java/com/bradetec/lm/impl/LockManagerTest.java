package com.bradetec.lm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.lm.DeadlockException;
import com.bradetec.lm.ILockManager;
import com.bradetec.lm.LockTimeoutException;

import org.junit.Test;

/**
 * Conflicting lock requests: shared locks go together, an exclusive one waits until its timeout or
 * until the holder lets go, and a wait that closes a cycle is refused as a deadlock.
 */
public class LockManagerTest {

    private static final int SHARED = 1;
    private static final int EXCLUSIVE = 2;

    @Test
    public void conflictingRequestTimesOutOrWaitsForRelease() throws Exception {
        final ILockManager locks = new LockManager("test");
        final Long a = new Long(1);
        final Long b = new Long(2);
        // Timeout 0: both shared requests are granted at once because shared locks do not
        // conflict.
        locks.lock("x", SHARED, 0, a, -1, null);
        locks.lock("x", SHARED, 0, b, -1, null);
        assertEquals(SHARED, locks.getLockMode("x", b));

        long start = System.currentTimeMillis();
        try {
            locks.lock("x", EXCLUSIVE, 300, a, -1, null);
            fail("exclusive lock granted beside a shared one");
        } catch (LockTimeoutException e) {
            // Checks for 250 rather than 300 to leave some slack in timer accuracy while still
            // proving a wait happened.
            assertTrue(System.currentTimeMillis() - start >= 250);
        }
        // the timed out upgrade leaves the shared lock in place
        assertEquals(SHARED, locks.getLockMode("x", a));

        // Drops b's shared lock after 200 ms, well inside a's 5000 ms timeout, so the upgrade
        // below is granted instead of timing out.
        Thread releaser = new Thread() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                locks.unlockAll(b, false);
            }
        };
        releaser.start();
        locks.lock("x", EXCLUSIVE, 5000, a, -1, null);
        assertEquals(EXCLUSIVE, locks.getLockMode("x", a));
        // 0 is the mode of an owner that holds no lock on "x".
        assertEquals(0, locks.getLockMode("x", b));
        releaser.join();
    }

    @Test
    public void waitClosingACycleIsADeadlock() throws Exception {
        final ILockManager locks = new LockManager("test");
        final Long a = new Long(1);
        final Long b = new Long(2);
        locks.lock("x", EXCLUSIVE, 0, a, -1, null);
        locks.lock("y", EXCLUSIVE, 0, b, -1, null);
        final Exception[] outcome = new Exception[1];
        Thread waiter = new Thread() {
            public void run() {
                try {
                    locks.lock("x", EXCLUSIVE, 10000, b, -1, null);
                } catch (Exception e) {
                    outcome[0] = e;
                }
            }
        };
        waiter.start();
        // Gives the waiter time to block on "x" before a asks for "y"; without that wait there is
        // no cycle to find.
        Thread.sleep(300);
        try {
            locks.lock("y", EXCLUSIVE, 10000, a, -1, null);
            fail("a cycle of waits was not detected");
        } catch (DeadlockException e) {
            // the requester closing the cycle is refused
        }
        // Releasing "x" lets the waiter through, and it must finish with no exception and hold "x"
        // exclusively.
        locks.unlock("x", a);
        waiter.join(5000);
        assertEquals(null, outcome[0]);
        assertEquals(EXCLUSIVE, locks.getLockMode("x", b));
    }
}
