package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPort;

/**
 * a timer port
 *
 */
public final class EvsTimerPort extends EvsPort implements IEvsTimerPort {

    /**
     * Event to be handled
     */
    private EvsDispatcherEvent event;

    /**
     * private constructor
     * 
     * @param	threaded
     *		Thread safe
     */
    private EvsTimerPort(boolean threaded) {
	// Timer ports are created with type 0.
	super(0, threaded);
    }

    /**
     * start helper
     */
    private void startInternal(EvsDispatcher source, byte priority,
	int interval, IEvsPortEventHandler eventHandler, Object data)
	throws EEvsObjectHotException {

	// A non-null event means the port is already started. Starting it again throws
	// EEvsObjectHotException.
	if (event == null) {
	    if (!isHot()) {
		// The port is made hot before scheduling, so the heat level is raised even if scheduling
		// throws.
		setHot();
		event = EvsTimerPortEvent.create(this, source, priority,
		    eventHandler, data);
		source.scheduleTimerEvent(interval, event);
	    } else
		throw new InternalError(
		    "Internal error - Port shows to be hot when it should not be!");
	} else
	    throw new EEvsObjectHotException();
    }

    /**
     * reset helper
     */
    private void resetInternal(long timeMillis) {
	// A reset on a port that is not started does nothing.
	if (event != null) {
	    if (isHot()) {
		if (checked) {
		    if (event.getSource().getOwner() != 
			Thread.currentThread())
			throw new RuntimeException(
			    "calling thread is not dispatcher owner");
		}
		event.getSource().resetTimerEvent(event, timeMillis);
	    } else
		throw new InternalError(
		    "Internal error - Port shows to be cold when it should not be!");
	}
    }

    /**
     * stop helper
     */
    private void stopInternal() {
	if (event != null) {
	    if (isHot()) {

		if (checked) {
		    if (event.getSource().getOwner() != 
			Thread.currentThread())
			throw new RuntimeException(
			    "calling thread is not dispatcher owner");
		}
		event.getSource().unscheduleTimerEvent(event);
		// The reference is cleared before cooling, so the port can be started again afterwards.
		event = null;
		setCold();
	    } else
		throw new InternalError(
		    "Internal error - Port shows to be cold when it should not be!");
	}
    }

    /**
     * Factory method
     * 
     * @param	threaded
     *		Thread safe
     */
    public static IEvsTimerPort create(boolean threaded) {
	return new EvsTimerPort(threaded);
    }

    /**
     * handle port event. Extracted event is passed to the consumer.
     */
    final void handleEvent(EvsDispatcherEvent event) {
	// The cast holds because the only event this port schedules is an EvsTimerPortEvent.
	dispatch((EvsPortEvent) event);
    }

    /**
     * Start the timer port with specified parameters
     * 
     * @param	dispatcher
     * 		The event dispatcher
     * @param	priority
     *		The event priority
     * @param	interval
     *		In millis
     * @param	eventHandler
     * 		The object consumer
     * @param	data
     *		Consumer data
     */
    public final void start(IEvsDispatcher dispatcher, byte priority, 
	int interval, IEvsPortEventHandler eventHandler, Object data)
	throws EEvsObjectHotException {
	if (checked) {
	    if (dispatcher == null)
		throw new IllegalArgumentException("null dispatcher");

	    if (interval < 0)
		throw new IllegalArgumentException(
		    "interval cannot be less than zero");
		
	    if (priority < EvsDispatcherEvent.MINIMUM_EVENT_PRIORITY
		|| priority > EvsDispatcherEvent.MAXIMUM_EVENT_PRIORITY)
		throw new IllegalArgumentException("Invalid priority");

	    if (eventHandler == null)
		throw new IllegalArgumentException("null event handler");

	    //
	    //	check for dispatcher owner
	    //
	    if (dispatcher.getOwner() != Thread.currentThread())
		throw new IllegalArgumentException(
		    "calling thread is not dispatcher owner");
	}

	//
	//	monitor the following section if the object is threaded
	//
	if (isThreaded())
	    synchronized(this) {
		startInternal((EvsDispatcher) dispatcher, priority, interval,
		    eventHandler, data);
	    }
	else
	    startInternal((EvsDispatcher) dispatcher, priority, interval, 
		eventHandler, data);
    }

    /**
     * Reset timer from a time reference
     *
     * @param	timeMillis
     *		Time from a reference
     */
    public final void reset(long timeMillis) {
	if (isThreaded())
	    synchronized(this) {
		resetInternal(timeMillis);
	    }
	else
	    resetInternal(timeMillis);
    }

    /**
     * Stop the timer port, unscheduling its pending timer event. The test
     * for hotness is made within the monitor when the object is threaded.
     */
    public final void stop() {
	if (isThreaded())
	    synchronized(this) {
		stopInternal();
	    }
	else
	    stopInternal();
    }
}
