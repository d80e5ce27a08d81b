package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsPort;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;

/**
 * abstract class for service requests placed on the event queue
 *
 */
abstract class EvsPortEvent extends EvsDispatcherEvent 
    implements IEvsPortEvent {

    /**
     * The event type
     */
    private int type;

    /**
     * The sink data to be given back to the consumer
     */
    private Object data;

    /**
     * User supplied port handler
     */
    private IEvsPortEventHandler eventHandler;

    /**
     * Constructor
     * 
     * @param	clazz
     *		Generic port event class
     * @param	type
     *		Event type
     * @param	port
     *		Event port
     * @param	source
     *		Event source
     * @param	priority
     *		Event priority
     * @param	eventHandler
     *		Consumer supplied event handler
     * @param	data
     *		Consumer supplied event handler data
     */
    EvsPortEvent(int clazz, int type, EvsPort port, EvsDispatcher source,
	byte priority, IEvsPortEventHandler eventHandler, Object data) {
	// The port is stored as the sink and the dispatcher as the source.
	super(clazz, source, port, priority);
	this.type = type;
	this.eventHandler = eventHandler;
	this.data = data;
    }

    /**
     * Get port event handler
     * 
     * @return	we
     *		Event handler
     */
    final IEvsPortEventHandler getEventHandler() {
	return eventHandler;
    }

    /**
     * Gets the port event type
     * 
     * @return	we
     *		Type of event
     */
    public final int getType() {
	return type;
    }

    /**
     * Get port event data
     * 
     * @return	we
     *		Consumer data
     */
    public final Object getData() {
	return data;
    }
    
    /**
     * Get the port the event is associated with
     * 
     * @return	we
     *		Port that the event is associated with
     */
    public final IEvsPort getPort() {
	// Returns the sink, typed as the public port interface.
	return super.getSink();  
    }

    /**
     * Get the event dispatcher
     * 
     * @return	we
     *		Event dispatcher
     */
    public final IEvsDispatcher getDispatcher() {
	return super.getSource();  
    }

    /**
     * Get the priority of the event
     * 
     * @return	we
     *		Priority of the event
     */
    public final byte getPriority() {
	// Widened to public so that IEvsPortEvent consumers can read the priority.
	return super.getPriority();
    }
}
