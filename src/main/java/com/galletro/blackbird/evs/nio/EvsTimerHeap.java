package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysListElement;

/**
 * An heap implementation to store timer events
 * 
 */

final class EvsTimerHeap extends EvsObject {

    /**
     * Represents a timer.
     */
    private class Timer extends EvsListElement {
	/**
	 * Timer duration as set by the application
	 */
	int interval;
	/**
	 * Time value in millis for the next dispatch
	 */
	long nextDispatchTime;
	/**
	 * Event to be dispatched on timer expiry
	 */
	EvsDispatcherEvent event;
	/**
	 * Time at which the timer was added to the heap
	 */
	long addTime;

	/**
	 * Constructor
	 * 
	 * @param	i
	 *		Timer duration
	 * @param	t
	 *		Time in millis at which timer must expire
	 * @param	e
	 *		Event to be associated
	 */
	Timer(int i, long t, EvsDispatcherEvent e) {
	    // The interval is kept so that a reset can recompute the expiry from a new reference time.
	    interval = i;
	    nextDispatchTime = t;
	    event = e;
	}
    }

    /**
     * List that represents the heap
     */
    private EvsListHead timerList;

    /** 
     * Constructor
     */
    private EvsTimerHeap() {
	timerList = EvsListHead.create();
    }

    /**
     * add a timer to the heap. This helper method works as addTimer except
     * that here the start time is supplied and it does not set the schedule
     * time in the event
     *
     * @param	timer
     *		Timer to be added to the heap
     * @param	timeMillis
     *		Time at which the timer is being added to the list
     */
    private void addInternal(Timer timer, long timeMillis) {
	// Zero means "now". A caller cannot use 0 as a real reference time.
	if (timeMillis == 0)
	    timeMillis = System.currentTimeMillis();
	
	/*
	 * traverse the list to find the correct place to insert
	 */
	SysListElement t = timerList;
	boolean found = false;

	// The list stays sorted by expiry time. Using <= places the timer before equal times, so ties
	// are not handled first-in, first-out. Insertion is linear in the number of timers.
	while ((t = t.getNext()) != null)
	    if (timer.nextDispatchTime <= ((Timer)t).nextDispatchTime) {
		t.insertBefore(timer);
		found = true;
		break;
	    }

	/*
	 * insert at tail if not already found
	 */
	if (!found)
	    timerList.append(timer);

	// The add time later becomes the event's schedule time when the timer is removed.
	timer.addTime = timeMillis;
    }

    /**
     * remove a timer from the heap. This helper method does not set the
     * schedule time in the event since it is internal
     *
     * @param   timer
     *		   The timer to be removed from the heap
     */
    private void removeInternal(Timer timer) {
	timer.remove();
    }

    /**
     * remove a timer from the heap. This helper method does set the
     * schedule time in the event since it is external
     *
     * @param   timerEvent
     *		   The event associated with timer to be removed from the heap
     */
    private Timer removeInternal(EvsDispatcherEvent timerEvent) {
	// The event's attachment links it to its timer. Null means no timer is bound.
	Timer timer = (Timer) timerEvent.getAttachment();

	if (timer != null) {
	    removeInternal(timer);
	    // The schedule time is the add time, so the event's elapsed time covers the wait in the
	    // heap.
	    timerEvent.setScheduleTime(timer.addTime);
	}
	return timer;
    }

    /** 
     * Factory method
     *
     * @return	The newly created instance
     */
    static EvsTimerHeap create() {
	return new EvsTimerHeap();
    }

    /**
     * add a new timer or update timer
     * 
     * @param	interval
     *		Interval between successive signals in milliseconds
     * @param	timerEvent
     *		Event to be queued after timer expiry
     */
    final void addTimer(int interval, EvsDispatcherEvent timerEvent) {
	if (checked) {
	    if (timerEvent == null)
		throw new IllegalArgumentException("Null event");

	    if (EvsDispatcherEvent.DISPATCHER_EVENT_CLASS_TIMER != 
		timerEvent.getClazz())
		throw new IllegalArgumentException("Invalid event class");

	    if (interval < 0)
		throw new IllegalArgumentException(
		    "Interval cannot be negative");
	}
	
	long nowTime = System.currentTimeMillis();
	Timer timer = (Timer) timerEvent.getAttachment();

	if (timer == null) {
	    // Example: with now 5000 and interval 200, the timer expires at 5200.
	    timer = new Timer(interval, nowTime + interval, timerEvent);
	    // The timer stays bound to the event until removeTimer clears it. Expiry alone does not
	    // unbind it.
	    timer.event.setAttachment(timer);
	    addInternal(timer, nowTime);
	}
	else {
	    timer.interval = interval;
	    resetTimer(timerEvent, nowTime);
	}
    }

    /**
     * reset a timer with reference to a specified time
     *
     * @param	timerEvent
     * 		Timer event that indicates the timer to be reset
     * @param	timeMillis
     *		Time from reference
     */
    final boolean resetTimer(EvsDispatcherEvent timerEvent, long timeMillis) {
	if (checked) {
	    if (timerEvent == null)
		throw new IllegalArgumentException("Invalid event");

	    if (EvsDispatcherEvent.DISPATCHER_EVENT_CLASS_TIMER 
		!= timerEvent.getClazz())
		throw new IllegalArgumentException("Invalid event class");
	}

	// Returns false if the event has no timer bound. A timer that has expired but is still bound
	// is re-inserted.
	Timer timer = removeInternal(timerEvent);

	if (timer != null) {
	    // The new expiry is the reference time plus the stored interval. A past reference time can
	    // make the timer due at once.
	    timer.nextDispatchTime = timeMillis + timer.interval;
	    addInternal(timer, timeMillis);
	}
	return timer != null;
    }

    /**
     * Get the time remaining for the timer with minimum expiry
     *
     * @return	we
     *		Time remaining for minimum of minimum of timers
     */
    final int getMinExpiryTime() {
	SysListElement t;

	// With no timers, the maximum int is returned, so a waiting caller waits as long as possible.
	if ((t = timerList.getNext()) == null)
	    return Integer.MAX_VALUE;

	// Never negative: an overdue timer reports 0.
	return (int) Math.max(
	    ((Timer)t).nextDispatchTime - System.currentTimeMillis(), 0);
    }

    /**
     * Get the number of timers in the heap
     *
     * @return	we
     *		Number of timers in the heap
     */
    final int getSize() {
	return timerList.getListSize();
    }

    /**
     * Provide for iterative access to the expired timers in the heap
     *
     * @return	we
     *		Expired event
     *		null if no more expired timers
     */
    final EvsDispatcherEvent getExpired() {
	Timer timer;
	// Only the head can be expired, as the list is sorted. Callers loop until null is returned.
	if ((timer = (Timer) timerList.getNext())!= null) {
	    if (System.currentTimeMillis() >= timer.nextDispatchTime) {
		if (checked) {
		    // The checked path also stamps the event's schedule time. The unchecked path does not,
		    // so elapsed times differ between the two modes.
		    if (timer != removeInternal(timer.event)) {
			throw new InternalError(
			    "Internal error : Invalid timer bound to event");
		    }
		} else
		    removeInternal(timer);
	    }
	    else
		timer = null;
	}
	// The timer stays attached to the event, so addTimer or resetTimer can re-arm it.
	return timer != null ? timer.event : null;
    }

    /**
     * remove a timer from the heap
     * 
     * @param	timerEvent
     *		Event associated with timer to be removed
     */
    final boolean removeTimer(EvsDispatcherEvent timerEvent) {
	if (checked) {
	    if (timerEvent == null)
		throw new IllegalArgumentException("Invalid event");
	    if (EvsDispatcherEvent.DISPATCHER_EVENT_CLASS_TIMER 
		!= timerEvent.getClazz())
		throw new IllegalArgumentException("Invalid event class");
	}

	Timer timer = removeInternal(timerEvent);
	if (timer != null)
	    timerEvent.setAttachment(null);
	return timer != null;
    }
}
