package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 *	Operations that can be undone and redone using notes.
 *
 */
interface IRollbackAble
{
	/**
     * Undo operation on using the note info.
     * 
     * @param  note  Note with the undo info.
     * 
     * @throws IOException  undo failed.
     */
	void undo(INote note) throws IOException;

	/**
     * Re-play logged operation on using the note info.
     * 
     * @param  note  Note with the redo info.
     * 
     * @throws IOException  redo failed.
     */
	void redo(INote note) throws IOException;

	
}
