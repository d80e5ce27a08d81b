package com.bradetec.mtstorage.impl;

/**
 * 
 * A note that contains the id of a transaction.
 *
 */
interface ITransactionControl extends INote
{
	/**
	 *	get the note transaction.
     * 
     * @return the note transaction.
	 */
	long getTransactionNum();

}
