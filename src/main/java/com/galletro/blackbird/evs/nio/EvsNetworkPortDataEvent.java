package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.IEvsNetworkPortDataEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;

/**
 * network port data event placed on the event queue
 *
 */
final class EvsNetworkPortDataEvent extends EvsPortEvent 
    implements IEvsNetworkPortDataEvent {

    /**
     * Data object
     */
    private Object object;

    /**
     * Status code
     */
    private EEvsIOException status;

    /**
     * Bytes transferred
     */
    private int bytesTransferred;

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
     * @param	object
     *		Consumer data object
     * @param	eventHandler
     *		Consumer supplied event handler
     * @param	data
     *		Consumer supplied event handler data
     */
    private EvsNetworkPortDataEvent(int type, EvsPort port,
        EvsDispatcher source, byte priority, Object object,
        IEvsPortEventHandler eventHandler, Object data) {
	// Data events always use the user class, so the dispatcher routes them as user events rather
	// than timer or I/O readiness events.
	super(DISPATCHER_EVENT_CLASS_USER, type, port, source, priority,
	    eventHandler, data);
	this.object = object;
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
     * @param	object
     *		Consumer data object
     * @param	eventHandler
     *		Consumer supplied event handler
     * @param	data
     *		Consumer supplied event handler data
     */
    static EvsNetworkPortDataEvent create(int type, EvsPort port, 
	EvsDispatcher source, byte priority, Object object,
        IEvsPortEventHandler eventHandler, Object data) {
	// The status and byte count are left at null and 0 until setStatus and setBytesTransferred are
	// called.
	return new EvsNetworkPortDataEvent(type, port, source, priority,
	    object, eventHandler, data);
    }

    /**
     * Set event status
     * 
     * @param	code
     *		Exception code
     */
    final void setStatus(EEvsIOException code) {
	this.status = code;
    }

    /**
     * Set bytes transferred
     * 
     * @param	bytes
     *		Bytes transferred
     */
    final void setBytesTransferred(int bytes) {
	this.bytesTransferred = bytes;
    }

    /**
     * Get the event status
     * 
     * @return	we
     *		Exception code, null if successful
     */
    public final EEvsIOException getStatus() {
	return status;
    }

    /**
     * Get bytes transferred
     * 
     * @return	we
     *		Bytes actually transferred
     */
    public final int getBytesTransferred() {
	// This reads 0 until the transfer result is recorded.
	return bytesTransferred;
    }

    /**
     * Get the data object
     * 
     * @return The data object
     */
    public final Object getDataObject() {
	return object;
    }
}
