package com.galletro.blackbird.evs.nio;

/**
 * Object can be associated with a dispatcher to service timers and IO
 * operations in a unified event model.
 *
 */

class EvsDispatcherEvent extends EvsListElement {

    /**
     * Private and final class specific event class
     */
    final static int DISPATCHER_EVENT_CLASS_USER = 0;

    /**
     * Private and final class specific event class
     */
    final static int DISPATCHER_EVENT_CLASS_TIMER = 1;

    /**
     * Private and final class specific event class
     */
    final static int DISPATCHER_EVENT_CLASS_ACCEPT_READY = 2;
    
    /**
     * Private and final class specific event class
     */
    final static int DISPATCHER_EVENT_CLASS_CONNECT_READY = 3;
    
    /**
     * Private and final class specific event class
     */
    final static int DISPATCHER_EVENT_CLASS_READ_READY = 4;


    /**
     * Private and final class specific event class
     */
    final static int DISPATCHER_EVENT_CLASS_WRITE_READY = 5;

    /**
     * The minimum priority allowed for an event, 0.
     */
    final static byte MINIMUM_EVENT_PRIORITY = 0;
    
    /**
     * The maximum priority allowed for an event, 31.
     */
    final static byte MAXIMUM_EVENT_PRIORITY = 31;
    
    /**
     * The normal priority for an event.
     */
    final static byte NORMAL_EVENT_PRIORITY = MAXIMUM_EVENT_PRIORITY / 2;
    
    /**
     * The class specific type for an event
     */
    private int clazz;

    /**
     * The dispatcher with which the event is associated
     */
    private EvsDispatcher source;

    /**
     * The I/O port associated with the event
     */
    private EvsPort sink;

    /**
     * Priority of this event
     */
    private byte priority;

    /**
     * Event state
     */
    private Object attachment;

    /**
     * Schedule time in millis
     */
    private long scheduleTime;
    
    /**
     * Dispatch time in millis
     */
    private long dispatchTime;

    /**
     * Critical event
     */
    private boolean isCritical;

    /**
     * Constructor
     * 
     * @param	clazz
     *		Private and final class specific type
     * @param	source
     * 		Dispatcher with which the event is associated
     * @param	sink
     *		Event port
     * @param	priority
     *		Event priority
     */

    EvsDispatcherEvent(int clazz, EvsDispatcher source, EvsPort sink, byte priority) {
	// The attachment starts null. The timer heap reads a null attachment as "no timer bound to
	// this event yet".
	init(clazz, source, sink, priority, null);	// no attachment yet
    }

    /**
     * Factory method
     * 
     * @param	clazz
     *		Private and final class specific type.
     * @param	source
     * 		Dispatcher with which the event is associated
     * @param	sink
     *		Event port
     * @param	priority
     *		Event priority
     * @return  New instance
     */
    static EvsDispatcherEvent create(int clazz, EvsDispatcher source, EvsPort sink, byte priority) {
	// Returns a new instance each call. Nothing is pooled or reused here.
	return new EvsDispatcherEvent(clazz, source, sink, priority);
    }

    /**
     * Initialize with specified parameters
     * 
     * @param	clazz
     *		Private and final class specific type.
     * @param	source
     * 		Dispatcher with which the event is associated
     * @param	sink
     *		Event port
     * @param	priority
     *		Event priority
     * @param	attachment
     *		Opaque attachment
     */
    final void init(int clazz, EvsDispatcher source, EvsPort sink, byte priority, Object attachment) {
	// Reusing an event through init clears its attachment. A timer bound to it is then no longer
	// reachable through the event.
	setClazz(clazz);
	setSource(source);
	setSink(sink);
	setPriority(priority);
	setAttachment(attachment);
	// Both times are zeroed, so getElapsedTime returns 0 until they are stamped again.
	setScheduleTime(0);
	setDispatchTime(0);
    }
    
    /**
     * Set the event class
     * 
     * @param	value
     *		Event class
     */

    final void setClazz(int value) {
	this.clazz = value;
    }

    /**
     * Get the event class
     * 
     * @return	we
     *		Event class
     */

    final int getClazz() {
	return clazz;
    }

    /**
     * Set the event source
     * 
     * @param	value
     *		Source of the event
     */
    final void setSource(EvsDispatcher value) {
	this.source = value;
    }

    /**
     * Get the event source
     * 
     * @return	we
     *		Source of this event
     */

    final EvsDispatcher getSource() {
	return source;
    }

    /**
     * Set the event port
     * 
     * @param	value
     *		Event port
     */

    final void setSink(EvsPort value) {
	this.sink = value;
    }

    /**
     * Get the event port
     * 
     * @return	we
     *		Event port
     */

    final EvsPort getSink() {
	return sink;
    }

    /**
     * Set the event priority
     * 
     * @param	value
     *		Event priority
     */

    final void setPriority(byte value) {
	this.priority = value;
    }

    /**
     * Get the event priority
     * 
     * @return	we
     *		Event priority
     */

    byte getPriority() {
	// Not final, because EvsPortEvent overrides it to make it public for the port event interface.
	return priority;
    }

    /**
     * Set schedule time
     */
    final void setScheduleTime() {
	// Wall-clock time, so a system clock change shifts the elapsed times computed later.
	scheduleTime = System.currentTimeMillis();
    }

    /**
     * Set schedule time
     * 
     * @param value
     *		Schedule time value
     */
    final void setScheduleTime(long value) {
	// The timer heap passes the time the timer was added, so the elapsed time covers the whole
	// wait until expiry.
	scheduleTime = value;
    }

    /**
     * Set dispatch time
     */
    final void setDispatchTime() {
	dispatchTime = System.currentTimeMillis();
    }

    /**
     * Set dispatch time
     * 
     * @param value
     *		Dispatch time value
     */
    final void setDispatchTime(long value) {
	dispatchTime = value;
    }

    /**
     * Set event attachment
     */
    final void setAttachment(Object attachment) {
	this.attachment = attachment;
    }

    /**
     * Get event attachment
     */
    final Object getAttachment() {
	return attachment;
    }

    /**
     * Set critical
     */
    final void setCritical(boolean value) {
	isCritical = value;
    }

    /**
     * Get critical
     */
    final boolean getCritical() {
	return isCritical;
    }

    /**
     * Get elapsed time for servicing in millis
     * 
     * @return Elapsed time.
     */
    int getElapsedTime() {
	// The long difference is narrowed to int. Example: schedule 1000, dispatch 1250 gives 250. If
	// dispatch was never stamped after a schedule time was set, the result is negative.
	return (int) (dispatchTime - scheduleTime);
    }
}
