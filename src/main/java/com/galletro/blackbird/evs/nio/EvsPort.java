package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsPort;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.sys.SysAtomicInteger;

/**
 * abstract class implementing events sinks
 *
 */

abstract class EvsPort extends EvsObject implements IEvsPort  {

    /** 
     * Port type
     */
    private int type;

    /**
     * The Heat level
     */
    private SysAtomicInteger heatLevel;

    /**
     * Constructor
     * 
     * @param	type
     *		Private and final port type
     * @param	threaded
     *		Thread safe
     */
    EvsPort(int type, boolean threaded) {
	super(threaded);
	this.type = type;
	// The counter is only atomic when the port is threaded, matching the port's locking mode.
	heatLevel = SysAtomicInteger.create(threaded, 0);
    }

    /**
     * Raise the heat level
     */
    final void setHot() {
	heatLevel.increment();
    }

    /**
     * Lower the heat level
     */
    final void setCold() {
	// In checked mode an underflow throws. Unchecked, the heat level can go negative, and isHot
	// then reports cold.
	if (checked && heatLevel.value == 0)
	    throw new InternalError(
		"Internal error - Heat level being set to negative");
	heatLevel.decrement();
    }

    /**
     * Dispatch the event to the consumer
     * 
     * @param 	event
     *		Port event to be dispatched to the client
     */
    final void dispatch(EvsPortEvent event) {
	if (event.getEventHandler() != null)
	    event.getEventHandler().handleEvent(event);
    }

    /**
     * Cold and dispatch the event to the consumer
     * 
     * @param 	event
     *		Port event to be dispatched to the client
     */
    final void setColdAndDispatch(EvsPortEvent event) {
	// The handler is read before cooling the port, so the event is still delivered if cooling
	// triggers a reuse of the port.
	IEvsPortEventHandler h = event.getEventHandler();
	setCold();
	if (h != null)
	    h.handleEvent(event);
    }

    /**
     * Handle port event
     * 
     * @param	event
     *		Event to be handled.
     */
    abstract void handleEvent(EvsDispatcherEvent event);

    /**
     * Check if the object is hot
     * 
     * @return	true 	- Object is hot
     */
    public final boolean isHot() {
	// The port counts as hot while any start is outstanding, that is, while the level is above 0.
	return heatLevel.value > 0;
    }
    
    /**
     * Check if the object is thread safe
     * 
     * @return	true	- object threaded
     */

    public final boolean isThreaded() {
	return threaded;
    }

    /**
     * Get port type of the port
     * 
     * @return Type of the event port
     */
    public final int getType() {
	return type;
    }
}
