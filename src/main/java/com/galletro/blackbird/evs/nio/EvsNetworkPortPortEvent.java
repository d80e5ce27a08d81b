package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.IEvsNetworkPort;
import com.galletro.blackbird.evs.IEvsNetworkPortPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;

/**
 * network port event carrying a network port, placed on the event queue
 *
 */
final class EvsNetworkPortPortEvent extends EvsPortEvent 
    implements IEvsNetworkPortPortEvent {

    /**
     * The status code
     */
    private EEvsIOException status;

    /**
     * The Network port
     */
    private IEvsNetworkPort port;

    /**
     * Constructor
     * 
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
    private EvsNetworkPortPortEvent(int type, EvsPort port,
        EvsDispatcher source, byte priority, IEvsPortEventHandler eventHandler,
	Object data) {
	// The port argument becomes the event sink. The network port field carried by the event stays
	// null until setNetworkPort is called.
	super(DISPATCHER_EVENT_CLASS_USER, type, port, source, priority,
	    eventHandler, data);
    }

    /**
     * Factory method
     * 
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
    static EvsNetworkPortPortEvent create(int type, EvsPort port, 
	EvsDispatcher source, byte priority, IEvsPortEventHandler eventHandler,
	Object data) {
	return new EvsNetworkPortPortEvent(type, port, source, priority,
	    eventHandler, data);
    }

    /**
     * Set the event status code to exception
     * 
     * @param	code
     *		New value for exception code
     */
    final void setStatus(EEvsIOException code) {
	this.status = code;
    }

    /**
     * Set the Network port
     * 
     * @param	port
     *		Network port
     */
    final void setNetworkPort(IEvsNetworkPort port) {
	this.port = port;
    }

    /**
     * Get the event status code
     * 
     * @return	we
     *		Exception code
     */
    public final EEvsIOException getStatus() {
	return status;
    }

    /**
     * Get the network port
     * 
     * @return	we
     *		Network port
     */
    public final IEvsNetworkPort getNetworkPort() {
	// This may be a different port from getPort, which returns the sink the event was raised on.
	return port;
    }
}
