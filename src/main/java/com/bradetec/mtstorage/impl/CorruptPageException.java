package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 *	Page related exception.
 *	will be thrown when found data corruption while reading from page.
 */
final class CorruptPageException extends IOException
{
	/**
	 *	Constructor
     *  
	 *	@param	msg
	 *				Exception message.
	 */
	CorruptPageException(String msg)
	{
		// Being an IOException, a corrupt page travels along the same paths as ordinary read
		// failures.
		super(msg);
	}

}
