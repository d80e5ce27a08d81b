package com.bradetec.mtstorage.impl;

/**
 * Notes that implement this expose the dbk they refer to.
 */
interface IVisibleDbkLogicalNote
{

	/**
	 * Get the dbk.
	 * 
	 * @return the dbk.
	 */
	public long getDbk();

}
