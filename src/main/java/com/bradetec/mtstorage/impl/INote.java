package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 *	A note is an element that can be stored on the log file.
 *
 */
interface INote 
{
	 /**
	 * Set a note ID.
     * 
     * @param noteID    The NoteId.
	 */
	void setNoteID(long noteID);
	
	/**
	 * Get the note ID.
     * 
     * @return the note ID.
	 */
	long getNoteID();
	
	/**
	 * implement INote.getPageNum(), used to determine the state of the page. it must be updated before the note is logged, so 
	 * the page state will be restored from log to this certain point. 
     * 
     * @return  the page that the note is related to or -1 if not related.
	 */
	long getPageNum();

	/**
	 *	write note to a stream.
     * 
     * @param  writer  Stream to store note to.
     * 
     * @return  wrote bytes number.
     * @throws IOException  fail writing to a stream.
	 */
	int writeNote(INoteWriter writer) throws IOException;

	/**
	 *	initiate note object from byte array.
     * 
     * @param  buffer  byte array to read note from.
     * @param  off  offset of note data in buffer.
	 */
	 void initNote(byte[] buffer, int off);

}
