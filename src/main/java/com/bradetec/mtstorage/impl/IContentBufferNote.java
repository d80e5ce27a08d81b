package com.bradetec.mtstorage.impl;

/**
 *	Represent a note that handling actions on data stored in data page.
 *
 */
interface IContentBufferNote extends INote
{
	/**
	 *	get the Dbkey of the object that was placed in the page.
     * 
     * @return  The Dbkey of the object that was placed in the page.
	 */
	long getDbkey();
}
