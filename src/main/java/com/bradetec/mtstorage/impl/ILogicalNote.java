package com.bradetec.mtstorage.impl;

/**
 *	A logical note operation has no effect on pages, but on other logical values.
 */
interface ILogicalNote extends INote
{
	/**
	 *	get the note transaction.
     * 
     * @return  note stored in.
	 */
	long getTransactionNum();

	/**
	 *	is it start transaction note.
     * 
     * @return Wheater it start transaction note. .
	 */
	boolean noteStart();
}
