package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPortEvent;

/**
 * wrapper class for timer port events
 *
 */
final class EvsTimerPortEvent extends EvsPortEvent implements 
    IEvsTimerPortEvent {

    /**
     * Constructor
     * 
     * @param	port
     *		Port that this event is associated with
     * @param	source
     *		Event source
     * @param	priority
     *		Priority of the event
     * @param	eventHandler
     *		Handler to dispatch event to
     * @param	data
     *		Extra data to be passed to the event handler
     */
    private EvsTimerPortEvent(EvsPort port, EvsDispatcher source,
	byte priority, IEvsPortEventHandler eventHandler, Object data) {
	// The timer class is required by the timer heap's checks. The event type is always 0.
	super(DISPATCHER_EVENT_CLASS_TIMER, 0, port, source, priority,
	    eventHandler, data);	
    }

    /**
     * Factory method
     * 
     * @param	port
     *		Port that this event is associated with
     * @param	source
     *		Event source
     * @param	priority
     *		Priority of the event
     * @param	eventHandler
     *		Handler to dispatch event to
     * @param	data
     *		Extra data to be passed to the event handler
     */
    static EvsTimerPortEvent create(EvsPort port, EvsDispatcher source,
	byte priority, IEvsPortEventHandler eventHandler, Object data) {
	return new EvsTimerPortEvent(port, source, priority, eventHandler, data);
    }

    /**
     * Get the time in milliseconds between scheduling and dispatch of the
     * event.
     *
     * @return	we	Elapsed time in milliseconds
     */
    public final int getElapsedTime() {
	// Widened to public. The value is only meaningful once both the schedule and dispatch times
	// have been stamped.
	return super.getElapsedTime();
    }
}
