package com.bradetec.mtstorage.impl;

/**
 * An action is an operation in the storage engine. Every action has an id and contains the information for 
 * undoing the operation (before image). Each action has an undoAction method that perform the undo operation on
 * the storage engine.
 * 
 */
interface IAction extends IBeforeImageObject
{
	/**
	 *	Get the transaction that issued the action.
     *  
     *  @return  The calling transaction id.
     */
	long getTransactionID();
	
}
