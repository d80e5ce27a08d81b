package com.bradetec.mtstorage.impl;

/**
 * 
 * Represent a note that handling actions on data stored in fixed slots page. 
 */
interface IObjectsBufferNote extends IContentBufferNote
{
	/**
	 * Get the Slot number of the object.
     * 
     * @return the slot number of the object.
	 */
	byte getSlotNum();
}
