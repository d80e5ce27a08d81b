package com.bradetec.mtstorage.impl;

/**
 * 
 * Version of DeleteLogicalNote for deletes done by an asynchronous thread.
 */
final class DeleteByAsyncThreadLogicalNote extends DeleteLogicalNote
{
	/**
	 * NOTE_TYPE used for the logical note type in marked as deleted by an asynchronous thread state.
	 */
	protected static byte  NOTE_TYPE =  60;

	/**
	 *	Get logical note type.
     * 
     * @return NOTE_TYPE
	 */
	byte getType() { return NOTE_TYPE; }

}
