package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsIOBuf;

import java.nio.ByteBuffer;

/**
 * wrapper class to emulate java.nio.ByteBuffer
 *
 */

public final class EvsIOBuf extends EvsListElement implements IEvsIOBuf {

    /**
     * The ByteBuffer object
     */
    private ByteBuffer buf;

    /**
     * Consumer settable mark  
     */
    private int mark;

    /**
     * Create the buffer of specified size
     * 
     * @param	size
     *		Size of the ByteBuffer
     */
    private EvsIOBuf(int size) {
	// Each instance owns a direct ByteBuffer, which is allocated outside the Java heap.
	init(size);
    }

    /**
     * Initialize the object with specified size
     * 
     * @param	size
     *		Size of the ByteBuffer
     */
    private void init(int size) {
	// The new buffer has position 0, limit equal to size and no mark, so the mark is set at 0
	// straight away.
	buf = ByteBuffer.allocateDirect(size);
	buf.mark();
	// The field mirrors the ByteBuffer's mark, because ByteBuffer does not expose its mark
	// position.
	mark = getPos();
    }

    /**
     * Factory method
     * 
     * @param	size
     *		Size of the ByteBuffer
     */

    public static IEvsIOBuf create(int size) {
	return new EvsIOBuf(size);
    }

    /**
     * Get the ByteBuffer wrapped by this object
     * 
     * @return	we
     * 		ByteBuffer wrapped by this object
     */
    final ByteBuffer getBuffer() {
	return buf;
    }

    /**
     * Write into underlying buffer
     * 
     * @param  	buf
     *		Source byte array
     * @param 	off
     * 		Offset to start at
     * @param 	len
     *		length of bytes to write
     *
     * @return	we
     * 		Bytes actually written
     */
    public final int write(byte buf[], int off, int len) {
	// Writes stop at the limit and never overflow the buffer. Example: len 100 with 40 remaining
	// writes 40 and returns 40.
	int l = Math.min(len, this.buf.remaining()) ;
	// The array bounds are still checked by ByteBuffer, so a bad off or len throws.
	this.buf.put(buf, off, l);
	return l;
    }

    /**
     * Read underlying buffer
     * 
     * @param  	buf
     *		Destination byte array
     * @param 	off
     * 		Offset to start at
     * @param 	len
     *		length of bytes to read
     *
     * @return	we
     * 		Bytes actually read
     */
    public final int read(byte buf[], int off, int len) {
	// Reads stop at the limit. When nothing remains, 0 is returned and nothing is copied.
	int l = Math.min(len, this.buf.remaining()) ;
	this.buf.get(buf, off, l);
	return l;
    }
 
    /**
     * Set the current position
     * 
     * @param 	value
     *		Position from start in bytes
     * @return	we
     * 		The object, for chained operations
     */
    public final IEvsIOBuf setPos(int value) {
	// ByteBuffer discards its mark when the position moves below it. The mirror field is then
	// re-marked at the new position to stay consistent.
	buf.position(value);
	if (getPos() < mark) {
	    buf.mark();
	    mark = getPos();
	}
	return this;
    }

    /**
     * Set the limit
     * 
     * @param 	value
     *		Maximum upper bound in bytes
     * @return	we
     * 		The object, for chained operations
     */
    public final IEvsIOBuf setLimit(int value) {
	// Lowering the limit below the position also moves the position. The mark is re-synced the
	// same way as in setPos.
	buf.limit(value);
	if (getPos() < mark) {
	    buf.mark();
	    mark = getPos();
	}
	return this;
    }

    /**
     * Reallocate the buffer with the specified size
     * 
     * @param 	value
     *		Number of bytes
     * @return	we
     * 		The object, for chained operations
     *
     * Note:	position, limit and mark are not preserved - use with care
     */
    public final IEvsIOBuf setSize(int value) {
	// A new direct buffer replaces the old one, and the old contents are lost.
	init(value);
	return this;
    }

    /**
     * Get the current position
     * 
     * @return	we
     * 		The position from start in bytes
     */
    public final int getPos() {
	return  buf.position();
    }

    /**
     * Get the current limit
     * 
     * @return	we
     * 		The maximum upper bound in bytes
     */
    public final int getLimit() {
	return buf.limit();
    }

    /**
     * Get the total size
     * 
     * @return	we
     * 		Total size in bytes
     */
    public final int getSize() {
	return buf.capacity();
    }

    /**
     * Mark current position
     *
     * @return	we
     * 		The object, for chained operations
     */
    public final IEvsIOBuf mark() {
	buf.mark();
	mark = getPos();
	return this;
    }

    /**
     * Reset position to zero
     *
     * @return	we
     * 		The object, for chained operations
     */
    public final IEvsIOBuf reset() {
	// clear leaves position 0 and limit equal to capacity. The contents are not zeroed.
	buf.clear();
	buf.mark();
	mark = getPos();
	return this;
    }

    /**
     * Set limit = pos; pos = 0
     *
     * @return	we
     * 		The object, for chained operations
     */
    public final IEvsIOBuf flip() {
	// flip discards the ByteBuffer mark, so the mirror is reset to the new position 0.
	buf.flip();
	buf.mark();
	mark = getPos();
	return this;
    }

    /**
     * Reset position to zero
     *
     * @return	we
     * 		The object, for chained operations
     */
    public final IEvsIOBuf rewind() {
	buf.rewind();
	buf.mark();
	mark = getPos();
	return this;
    }

    /**
     * Rewind to mark position
     *
     * @return	we
     * 		The object, for chained operations
     */
    public final IEvsIOBuf rewindMark() {
	// buf.reset throws InvalidMarkException if the mark was discarded, which the mirror syncs in
	// setPos and setLimit prevent.
	buf.reset();
	return this;
    }

    /**
     * Compact - copy (limit - pos) bytes to index 0
     *
     * @return	we
     * 		The object, for chained operations
     */
    public final IEvsIOBuf compact() {
	// After compaction the position equals the number of bytes carried over, ready for more
	// writes.
	buf.compact();
	buf.mark();
	mark = getPos();
	return this;
    }

    /**
     * Compact - copy remaining bytes to another, reset position to start
     *
     * @param 	dst
     * 		The destination buffer
     *
     * @return	we
     * 		The object, compacted if possible
     */
    public final IEvsIOBuf compact(IEvsIOBuf dst) {
	// The destination is cleared first, so anything it held is overwritten.
	dst.reset();
	// direct buffers have no accessible backing array
	byte[] bytes = new byte[buf.remaining()];
	// A duplicate is read, so this buffer's position is unchanged. The copy goes through a
	// temporary heap array.
	buf.duplicate().get(bytes);
	// If the destination is smaller, the excess is dropped silently. The return value of write is
	// ignored.
	dst.write(bytes, 0, bytes.length);
	return dst;
    }
}
