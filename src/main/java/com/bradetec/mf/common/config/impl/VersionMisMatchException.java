/*
 * Checked exception carrying one boolean flag, fixed at construction and read through isOldDelta.
 */
package com.bradetec.mf.common.config.impl;

public class VersionMisMatchException extends Exception {

	private boolean m_oldDelta;
	
	public VersionMisMatchException(boolean oldDelta)
	{
		m_oldDelta = oldDelta;

	}
	public boolean isOldDelta()
	{
		return m_oldDelta;
	}

}
