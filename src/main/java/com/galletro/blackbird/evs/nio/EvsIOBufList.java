package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsIOBuf;
import com.galletro.blackbird.evs.IEvsIOBufList;

/**
 * wrapper class to implement an IO buffer list
 *
 */

public final class EvsIOBufList extends EvsObject implements IEvsIOBufList {

    /**
     * The reference list
     */
    private EvsListHead iobufList;

    /**
     * Constructor
     */
    private EvsIOBufList() {
	// The head owns the membership links. A buffer can be on only one list at a time, as it is a
	// single list element.
	iobufList = EvsListHead.create();
    }

    /**
     * Factory method
     * @return The new instance
     */
    public static IEvsIOBufList create() {
	return new EvsIOBufList();
    }

    /**
     * Get the IO buffer list wrapped by this instance 
     * 
     * @return The IO buffer list wrapped by this object
     */
    final EvsListHead getBufferList() {
	return iobufList;
    }

    /**
     * Append a buffer to the list
     * 
     * @param	buf
     *		Buffer to be appended to the list
     */
    public final void append(IEvsIOBuf buf) {
	// Only EvsIOBuf instances are accepted. Any other IEvsIOBuf implementation fails the cast.
	iobufList.append((EvsIOBuf) buf);
    }

    /**
     * Get the number of buffers in the list
     * 
     * @return	The number of buffers in the list
     */
    public final int getSize() {
	return iobufList.getListSize();
    }

    /**
     * Get the next buffer
     * 
     * @param	buf
     *		The locator buffer
     * @return	Next buffer, null if no more
     */
    public final IEvsIOBuf getNext(IEvsIOBuf buf) {
	// Passing null starts from the head, so iteration begins with getNext(null).
	return (IEvsIOBuf) (buf== null ? iobufList.getNext() :
	    ((EvsIOBuf)buf).getNext());
    }

    /**
     * Get the previous buffer
     * 
     * @param	buf
     *		The locator buffer
     * @return	Previous buffer, null if no more
     */
    public final IEvsIOBuf getPrevious(IEvsIOBuf buf) {
	// Passing null starts from the tail, for reverse iteration.
	return (IEvsIOBuf) (buf== null ? iobufList.getPrevious() :
	    ((EvsIOBuf)buf).getPrevious());
    }

    /**
     * Remove the specified buffer. Does not deallocate the buffer
     * 
     * @param	buf
     *		Buffer to be removed from the list
     */
    public final void remove(IEvsIOBuf buf) {
	((EvsIOBuf)buf).remove();
    }
}
