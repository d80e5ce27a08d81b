package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

/**
 *	Before image of an object, used to undo an action.
 *
 */
interface IBeforeImageObject
{
	/**
	 *	Get the object.
     *  
     *  @param destArray  The array which will contain the object.
     *  @param destOffset  The offset in the array from where to put the object.
     *  
     *  @return  The info of the object.
     */
	IObjectInfo getObject(byte[] destArray, int destOffset);

	/**
	 *	Get the object info.
     *  
     *  @return  the object info.
     */
	IObjectInfo getObjectInfo();

	/**
     * Undo the changes that were done by the action.
     *   
     * @param storage  Storage engine
     * 
     * @throws IOException  If the operation failed.
     */
	void undoAction(Storage storage) throws IOException;

	
}
