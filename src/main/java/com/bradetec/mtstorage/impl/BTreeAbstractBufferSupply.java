/*
 * Abstract source of byte ranges for B-tree nodes keyed by dbk. Subclasses allocate buffers, fetch
 * them for reading or update, finish updates, release them and may attach cached state.
 * AllocatedBuffer pairs a range with its key and data page.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

abstract class BTreeAbstractBufferSupply
{
	abstract AllocatedBuffer allocateBuffer(long dbk, long size) throws IOException;
	abstract AllocatedBuffer getBuffer(long dbk, boolean forUpdate) throws IOException;
	abstract void doneUpdateBuffer(AllocatedBuffer buffer, long dbk) throws IOException;
	abstract void releaseBuffer(AllocatedBuffer buffer, long dbk) throws IOException;

	
	abstract void setCachedState(AllocatedBuffer buffer);
	abstract long getBufferNoteID(long dbk) throws IOException;
	
	
	static class AllocatedBuffer extends BTreeBufferRange
	{
		long m_dbk;
		DataPage m_page;
		Object m_cachedState;
		
		AllocatedBuffer()
		{	
		}

		/**
		 * A range of length bytes from offset in buffer, tied to key dbk and the page that holds
		 * it.
		 */
		AllocatedBuffer(byte[] buffer, int offset, int length, long dbk, DataPage page)
		{
			super(buffer, offset, length);
			
			m_dbk = dbk;
			m_page = page;
		}
		
		public String toString()
		{
			return super.toString() + " isNull " + m_dbk;   
		}
	}
}
