package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysListElement;

/**
 * A dispatcher queue to hold events
 */
final class EvsScheduler extends EvsObject {
    
    /**
     * Event queues for different priority levels.
     */
    private EvsListHead[] prioQueues;

    /**
     * PrioQueue mask - tells which queues to be checked for non-empty
     */
    private int prioQueuesMask;

    /**
     * Number of elements
     */
    private int size;
    
    /**
     * Constructor
     */
    private EvsScheduler() {
	// There is one queue per priority from 0 to 31, so each queue maps to one bit of the int mask.
	prioQueues = new EvsListHead[32];

	for (int i = 0; i < prioQueues.length; i++)
	    prioQueues[i] = EvsListHead.create();
    }

    /**
     * Factory method
     */
    static EvsScheduler create() {
	return new EvsScheduler();
    }

    /**
     * Add an event to the dispatcher queue
     *
     * @param	dispatcherEvent
     *		event to be added
     */
    final void addEvent(EvsDispatcherEvent dispatcherEvent) {
	if (checked && dispatcherEvent == null)
	    throw new IllegalArgumentException("null event");

	// The priority is an index into prioQueues, so an out-of-range value throws
	// ArrayIndexOutOfBoundsException when checks are off.
	byte priority = dispatcherEvent.getPriority();

	if (checked && (priority > EvsDispatcherEvent.MAXIMUM_EVENT_PRIORITY
	    || priority < EvsDispatcherEvent.MINIMUM_EVENT_PRIORITY))
	    throw new IllegalArgumentException("Invalid priority");

	/*
	 * if the event list already has the event attached to a list,
	 * remove from the list first
	 */ 
	int s = prioQueues[priority].getListSize();
	dispatcherEvent.remove();
	size -= s - prioQueues[priority].getListSize();

	// A removed event is re-added at the tail of its queue, behind events already queued there.
	prioQueues[priority].append(dispatcherEvent);

	prioQueuesMask |= (1 << priority);

	// Any event taken from this priority's queue above was already subtracted, so re-adding a
	// queued event counts it once.
	size++;
    }

    /**
     * Add all events from the specified list to the dispatcher queue
     *
     * @param	dispatcherEventList
     *		Event list from which events are to be added to the 
     *		dispatcher queue
     */
    final void addEvents(EvsListHead dispatcherEventList) {
	if (checked && dispatcherEventList == null)
	    throw new IllegalArgumentException("null event list head");

	SysListElement ev;

	// Each element is unlinked before it is appended elsewhere, until the source list is empty.
	while ((ev = dispatcherEventList.getNext()) != null) {
	    ev.remove();
	    addEvent((EvsDispatcherEvent) ev);
	}
    }

    /**
     * Remove an event from the dispatcher queue
     * 
     * @param	dispatcherEvent
     *		Event to be removed from queue
     */
    final void removeEvent(EvsDispatcherEvent dispatcherEvent) {
	if (checked && dispatcherEvent == null)
	    throw new IllegalArgumentException("null event");

	byte priority = dispatcherEvent.getPriority();

	if (checked && (priority > EvsDispatcherEvent.MAXIMUM_EVENT_PRIORITY
	    || priority < EvsDispatcherEvent.MINIMUM_EVENT_PRIORITY))
	    throw new IllegalArgumentException("Invalid priority");

	/*
	 * remove the event and recompute size.
	 */
	int s = prioQueues[priority].getListSize();
	// The size is adjusted by the change in list length, so removing an event that is not queued
	// here leaves the size unchanged.
	dispatcherEvent.remove();
	// The mask bit is cleared only when the queue becomes empty, so a set bit always means the
	// queue is non-empty.
	if (prioQueues[priority].getListSize() == 0)
	    prioQueuesMask &= ~(1 << priority);
	size -= s;
	size += prioQueues[priority].getListSize();
    }

    /**
     * Get the highest priority queue with events. This call also resets the
     * queue that is removed
     * 
     * @param	dispatcherEventList
     * 		Zeroed list to receive the prioritized items. Resets appropriate
     *		queue
     *
     * @return	we
     *		Prioritized events list, the supplied empty list if no events
     */
    final EvsListHead getReadyList(EvsListHead dispatcherEventList) {
	EvsListHead e = dispatcherEventList;

	if (checked) {
	    if (dispatcherEventList == null)
		throw new IllegalArgumentException("null event list head");
	    if (dispatcherEventList.getListSize() != 0)
		throw new IllegalArgumentException("non-empty event list head");
	}

	// The scan runs from 31 down to 0, so the highest non-empty priority wins and only that one
	// queue is taken per call.
	if (prioQueuesMask != 0) {
	    for (int i = EvsDispatcherEvent.MAXIMUM_EVENT_PRIORITY;
		i >= EvsDispatcherEvent.MINIMUM_EVENT_PRIORITY; i--) {
		if ((prioQueuesMask & (1 << i)) != 0) {
		    e = prioQueues[i];
		    // The caller's empty head becomes the new queue for this priority. The caller must
		    // supply a fresh empty head on each call.
		    prioQueues[i] = dispatcherEventList;
		    prioQueuesMask &= ~(1 << i);
		    break;
		}
	    }
	}
	// With no events, the supplied empty list is returned and the size is unchanged.
	size -= e.getListSize();
	return e;
    }

    /**
     * Get the number of events in the scheduler
     * 
     * @return	we
     * 		Number of events in the scheduler
     */
    final int getSize() {
	return size;
    }
}
