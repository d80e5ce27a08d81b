// Stand-in for the event service's dispatcher (com.galletro.blackbird.evs.nio.EvsDispatcher), on a
// java.nio Selector: the ports' completions wait in the EvsScheduler by priority, the timers in the
// EvsTimerHeap (a timer rearms itself each time it fires, until its port stops it), and dispatch()
// hands the ready events of the highest priority to their ports on the owner thread. Other threads
// may post operations and timers; the selector is woken up for them.
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.EEvsNotOwnerException;
import com.galletro.blackbird.evs.EEvsObjectBusyException;
import com.galletro.blackbird.evs.EEvsTimeoutException;
import com.galletro.blackbird.evs.IEvsDispatcher;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;

public final class EvsDispatcher extends EvsObject implements IEvsDispatcher {

    private final String name;
    private final Selector selector;
    private final EvsScheduler scheduler = EvsScheduler.create();
    private final EvsTimerHeap timers = EvsTimerHeap.create();
    private Thread owner;
    private Thread dispatching;
    private boolean closed;

    private EvsDispatcher(String name, boolean threaded) throws EEvsIOException {
	super(threaded);
	this.name = name;
	try {
	    selector = Selector.open();
	} catch (IOException e) {
	    throw new EEvsIOException(e);
	}
	owner = Thread.currentThread();
    }

    /**
     * @param affinity not used
     * @return a dispatcher owned by the calling thread
     */
    public static IEvsDispatcher create(String name, boolean threaded, Object affinity) throws EEvsIOException {
	return new EvsDispatcher(name, threaded);
    }

    public synchronized void acquire() throws EEvsObjectBusyException {
	Thread me = Thread.currentThread();
	if (dispatching != null && dispatching != me)
	    throw new EEvsObjectBusyException("dispatcher " + name + " is dispatching on " + dispatching.getName());
	owner = me;
    }

    public synchronized Thread getOwner() {
	return owner;
    }

    public void dispatch(int timeout) throws EEvsTimeoutException, EEvsNotOwnerException {
	Thread me = Thread.currentThread();
	synchronized (this) {
	    if (owner != me)
		throw new EEvsNotOwnerException();
	    if (closed)
		throw new IllegalStateException("dispatcher " + name + " is closed");
	    dispatching = me;
	}
	try {
	    long deadline = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
	    boolean polled = false;
	    while (true) {
		EvsListHead ready;
		long wait;
		synchronized (this) {
		    ArrayList fired = new ArrayList();
		    EvsDispatcherEvent expired;
		    while ((expired = timers.getExpired()) != null)
			fired.add(expired);
		    for (int i = 0; i < fired.size(); i++) {
			expired = (EvsDispatcherEvent) fired.get(i);
			timers.resetTimer(expired, System.currentTimeMillis());
			expired.setScheduleTime();
			scheduler.addEvent(expired);
		    }
		    ready = scheduler.getReadyList(EvsListHead.create());
		    wait = timers.getMinExpiryTime();
		}
		if (ready.getListSize() > 0) {
		    deliver(ready);
		    return;
		}
		long now = System.currentTimeMillis();
		if (polled && timeout >= 0 && now >= deadline)
		    throw new EEvsTimeoutException("dispatch timed out after " + timeout + " ms");
		if (timeout >= 0)
		    wait = Math.min(wait, deadline - now);
		try {
		    if (wait <= 0)
			selector.selectNow();
		    else
			selector.select(wait);
		} catch (IOException e) {
		    throw new InternalError("Selection failed - " + e.getMessage());
		}
		polled = true;
		Iterator keys = selector.selectedKeys().iterator();
		while (keys.hasNext()) {
		    SelectionKey key = (SelectionKey) keys.next();
		    keys.remove();
		    if (key.isValid())
			((EvsNetworkPort) key.attachment()).ready(this, key.readyOps());
		}
	    }
	} finally {
	    synchronized (this) {
		dispatching = null;
	    }
	}
    }

    /**
     * Hands each event to its port; events left when a handler throws go back to the scheduler.
     */
    private void deliver(EvsListHead ready) {
	try {
	    while (true) {
		EvsDispatcherEvent event;
		synchronized (this) {
		    event = (EvsDispatcherEvent) ready.getNext();
		    if (event == null)
			return;
		    event.remove();
		}
		event.setDispatchTime();
		event.getSink().handleEvent(event);
	    }
	} finally {
	    synchronized (this) {
		scheduler.addEvents(ready);
	    }
	}
    }

    public synchronized void close() throws EEvsNotOwnerException, EEvsIOException {
	if (owner != Thread.currentThread())
	    throw new EEvsNotOwnerException();
	if (closed)
	    return;
	closed = true;
	try {
	    selector.close();
	} catch (IOException e) {
	    throw new EEvsIOException(e);
	}
    }

    /**
     * Queues the completion event of a port operation.
     */
    synchronized void postEvent(EvsDispatcherEvent event) {
	event.setScheduleTime();
	scheduler.addEvent(event);
	wakeup();
    }

    synchronized void scheduleTimerEvent(int interval, EvsDispatcherEvent event) {
	timers.addTimer(interval, event);
	wakeup();
    }

    synchronized void resetTimerEvent(EvsDispatcherEvent event, long timeMillis) {
	timers.resetTimer(event, timeMillis);
	wakeup();
    }

    synchronized void unscheduleTimerEvent(EvsDispatcherEvent event) {
	timers.removeTimer(event);
	scheduler.removeEvent(event);
    }

    /**
     * Turns the interest of port in the operations ops on or off for this dispatcher's selector.
     */
    void interest(SelectableChannel channel, int ops, EvsNetworkPort port, boolean on) throws ClosedChannelException {
	synchronized (this) {
	    SelectionKey key = channel.keyFor(selector);
	    if (key == null || !key.isValid()) {
		if (!on)
		    return;
		channel.register(selector, ops, port);
	    } else {
		key.interestOps(on ? (key.interestOps() | ops) : (key.interestOps() & ~ops));
	    }
	    wakeup();
	}
    }

    private void wakeup() {
	if (Thread.currentThread() != dispatching)
	    selector.wakeup();
    }

    public String toString() {
	return "EvsDispatcher[" + name + "]";
    }
}
